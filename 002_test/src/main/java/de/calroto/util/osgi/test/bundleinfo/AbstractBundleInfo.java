/*
 * Reads a bundle's manifest headers once, in the constructor, into final fields that the
 * BundleInfo getters return, while subclasses supply the location and the Manifest and implement
 * file access. The symbolic name, the fragment host and each exported package keep only the text
 * before the first ';', so attributes and directives are dropped. Equality and hash code use only
 * symbolic name and version, so bundles at different locations with the same name and version are
 * equal.
 */
package de.calroto.util.osgi.test.bundleinfo;

import java.util.jar.Manifest;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;

public abstract class AbstractBundleInfo implements BundleInfo
{
  private final String location;
  
  private final Manifest manifest;
  
  private final String symbolicName;
  
  private final Version version;
  
  private final String hostSymbolicName;
  
  private final String[] exportedPackages;
  
  private final Filter platformFilter;
  
  public AbstractBundleInfo(String location, Manifest manifest)
  {
    this.location = location;
    this.manifest = manifest;
    
    String name = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    // A Bundle-SymbolicName header is required, since a null value cannot be split;
    // "com.x;singleton:=true" yields "com.x".
    String[] parts = name.split(";");
    this.symbolicName = parts[0].trim();
    
    // A missing Bundle-Version header parses to the OSGi empty version 0.0.0.
    this.version = Version.parseVersion(manifest.getMainAttributes().getValue("Bundle-Version"));
    
    String host = manifest.getMainAttributes().getValue("Fragment-Host");
    // A null host marks a bundle that is not a fragment, as the interface promises.
    if(host != null && !host.isEmpty())
    {
      String[] hostParts = host.split(";");
      this.hostSymbolicName = hostParts[0].trim();
    }
    else
    {
      this.hostSymbolicName = null;
    }
    
    String exportedStr = manifest.getMainAttributes().getValue("Export-Package");
    if(exportedStr != null && !exportedStr.isEmpty())
    {
      // Split on the commas outside quotes, so uses:="p,q" stays within its entry.
      String[] entries = exportedStr.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
      // Example: 'a;uses:="p,q", b' splits into 'a;uses:="p,q"' and ' b', giving the names "a" and
      // "b".
      this.exportedPackages = new String[entries.length];
      for(int i=0; i<entries.length; i++)
      {
        int colon = entries[i].indexOf(';');
        if(colon == -1)
        {
          // Trimmed, so names after ", " lose their leading whitespace.
          this.exportedPackages[i] = entries[i].trim();
        }
        else
        {
          this.exportedPackages[i] = entries[i].substring(0, colon).trim();
        }
      }
    }
    else
    {
      // Never null, so callers can iterate without a check.
      this.exportedPackages = new String[0];
    }
    
    // Parse Eclipse-PlatformFilter
	String filterStr = manifest.getMainAttributes().getValue("Eclipse-PlatformFilter");
	if (filterStr != null && !filterStr.isEmpty()) {
		try {
			this.platformFilter = FrameworkUtil.createFilter(filterStr);
		} catch (InvalidSyntaxException e) {
			// An invalid filter makes construction fail with an unchecked exception rather than
			// storing a half-parsed value.
			throw new RuntimeException("Bundle contains invalid platform filter", e);
		}
	} else {
		this.platformFilter = null;
	}
  }
  
  protected  Manifest getManifest()
  {
    return this.manifest;
  }
  
  @Override
  public String getLocation()
  {
    return this.location;
  }
  
  @Override
  public String getSymbolicName()
  {
    return this.symbolicName;
  }

  @Override
  public String getHostSymbolicName()
  {
    return this.hostSymbolicName;
  }
  
  @Override
  public Version getVersion()
  {
    return this.version;
  }
  
  @Override
  public String[] getExportedPackages()
  {
    // The internal array itself is returned, so changes made by a caller alter this bundle's
    // exports.
    return this.exportedPackages;
  }

  @Override
public Filter getPlatformFilter() {
  return this.platformFilter;
}
  
  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Built from the same two fields that equals compares, so equal objects hash alike.
    result = prime * result + ((this.symbolicName == null) ? 0 : this.symbolicName.hashCode());
    result = prime * result + ((this.version == null) ? 0 : this.version.hashCode());
    return result;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Any BundleInfo is accepted and read through its getters, so a JarBundle and a
    // DirectoryBundle with the same name and version are equal.
    if (!(obj instanceof BundleInfo))
    {
      return false;
    }
    BundleInfo other = (BundleInfo)obj;
    if (this.symbolicName == null)
    {
      if (other.getSymbolicName() != null)
      {
        return false;
      }
    }
    else if (!this.symbolicName.equals(other.getSymbolicName()))
    {
      return false;
    }
    if (this.version == null)
    {
      if (other.getVersion() != null)
      {
        return false;
      }
    }
    else if (!this.version.equals(other.getVersion()))
    {
      return false;
    }
    return true;
  }
}

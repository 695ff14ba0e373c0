package de.calroto.util.osgi.test.bundleinfo;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.osgi.framework.Filter;
import org.osgi.framework.Version;

/**
 * Common view of a bundle, whether packed as a jar or unpacked on disk.
 */
public interface BundleInfo
{
  /**
   * @return the symbolic name of the bundle
   */
  public String getSymbolicName();
  
  /**
   * @return if this bundle is a fragment, returns the symbolic name of its host bundle; else <code>null</code>
   */
  public String getHostSymbolicName();
  
  /**
   * @return an identifying location for the bundle. The format is specific for each Bundle type.
   */
  public String getLocation();
  
  /**
   * @return the version of the bundle
   */
  public Version getVersion();
  
  public String[] getExportedPackages();
  
  /**
   * Lists all files found in the bundle a the given path and that are accepted by the
   * given filter
   * @param path path within the bundle (or your empty string)
   * @param filter filter to use
   * @param recursively whether subdirectories are searched too
   * @return a list of all accepted files in the given directory
   */
  public List<String> findFiles(String path, FilenameFilter filter, boolean recursively);
  
  /**
   * Gets an InputStream for the file at the given path within the bundle.
   * @param file path to the file. Note that the delimiter is always <code>/</code>, independent from any operating system specific setting.
   * @return an {@link InputStream} if the file exists; else an {@link IOException}
   * @throws IOException thrown, if the file does not exist or cannot be read.
   */
  public InputStream getInputStream(String file) throws IOException;

  /**
   * Return the platform filter specified in the Eclipse-PlatformFilter manifest header
   * @return The platform filter or null.
   */
public Filter getPlatformFilter();
}

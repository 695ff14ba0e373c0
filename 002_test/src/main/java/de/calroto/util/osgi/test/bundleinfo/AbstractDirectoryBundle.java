/*
 * Treats an unpacked bundle directory as a BundleInfo. The manifest is read from
 * META-INF/MANIFEST.MF under the directory before the superclass parses it, and the location is
 * the directory's URI with percent escapes decoded. Lookups resolve paths relative to the
 * directory, and findFiles joins names with the platform separator.
 */
package de.calroto.util.osgi.test.bundleinfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

public abstract class AbstractDirectoryBundle extends AbstractBundleInfo
{
  protected final File dir;
  
  public AbstractDirectoryBundle(File dir) throws IOException
  {
    // Static helpers run before super because the superclass needs both values at construction; a
    // missing manifest file throws FileNotFoundException here.
    super(getLocation(dir), getManifest(dir));
    this.dir = dir;
  }
  
  private static Manifest getManifest(File dir) throws IOException
  {
    File manifest = new File(dir, "META-INF/MANIFEST.MF");
    try(InputStream in = new FileInputStream(manifest))
    {
      return new Manifest(in);
    }
  }
  
  private static String getLocation(File dir)
  {
    String location = dir.toURI().toString();
    try
    {
      // Example: "file:/a%20b/" becomes "file:/a b/".
      return URLDecoder.decode(location, "UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<String> findFiles(String path, FilenameFilter filter, boolean recursively)
  {
    List<String> result = new ArrayList<>();
    
    File searchDir = new File(this.dir, path);
    // The filter also sees subdirectory names, so accepted directories appear in the result; list
    // gives null when searchDir is not a directory, leaving the result empty.
    String[] files = searchDir.list(filter);
    if(files != null)
    {
      String pathWithSlash = path;
      // Example on Unix: path "a" and file "B.class" give "a/B.class", while an empty path gives
      // "/B.class".
      if(!path.endsWith("/") && !path.endsWith("\\"))
      {
        pathWithSlash += File.separator;
      }
      
      for(String file : files)
      {
        result.add(pathWithSlash + file);
      }
    }
    
    if(recursively)
    {
      File[] subdirs = searchDir.listFiles(new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          return file.isDirectory();
        }
      });
      if(subdirs != null)
      {
        for(File subdir : subdirs)
        {
          // Subdirectory paths are built with the separator, so results read "a/c/D.class".
          result.addAll(findFiles(path + File.separatorChar + subdir.getName(), filter, recursively));
        }
      }
      return result;
    }
    else
    {
    
      return result;
    }
  }

  @Override
  public InputStream getInputStream(String file) throws IOException
  {
    File fileObject = new File(this.dir, file);
    // A missing file throws FileNotFoundException; the caller must close the stream.
    return new FileInputStream(fileObject);
  }
}

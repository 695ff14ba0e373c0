/*
 * Treats a jar file as a BundleInfo, reading its manifest through a short-lived JarFile and then
 * keeping a second JarFile open for listing and reading entries. Paths passed in are turned into
 * '/' form before being compared with jar entry names. isBundle tests, without building an
 * instance, whether a jar has a manifest naming a Bundle-SymbolicName.
 */
package de.calroto.util.osgi.test.bundleinfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarBundle extends AbstractBundleInfo
{
  private final JarFile jar;

  public JarBundle(File jar) throws IOException
  {
    // A jar without a manifest gives null here and cannot be constructed; isBundle tests that case
    // beforehand.
    super(getLocation(jar), getManifest(jar));
    // Opened after super and kept open for the lifetime of this object, since findFiles and
    // getInputStream read from it.
    this.jar = new JarFile(jar);
  }

  private static Manifest getManifest(File file) throws IOException
  {
    try(JarFile jarFile = new JarFile(file))
    {
      return jarFile.getManifest();
    }
  }

  private static String getLocation(File file)
  {
    return file.toURI().toString();
  }

  @Override
  public List<String> findFiles(String path, FilenameFilter filter, boolean recursively)
  {
    List<String> result = new ArrayList<>();
    // Entries are matched against the path with '/' separators, as the jar names them.
    String prefix = path.replace(File.separatorChar, '/');
    // Example: "OSGI-INF" becomes "OSGI-INF/"; an empty path stays empty, so every entry matches.
    if(!prefix.isEmpty() && !prefix.endsWith("/"))
    {
      prefix += "/";
    }
    Enumeration<JarEntry> entryEnum = this.jar.entries();
    while(entryEnum.hasMoreElements())
    {
      JarEntry entry = entryEnum.nextElement();
      String name = entry.getName();
      // Entry names are only wrapped in File to split them into parent and name.
      File file = new File(name);
      // Directory entries are skipped, and so are files outside the path or, unless searching
      // recursively, in its subdirectories.
      if(entry.isDirectory() || !name.startsWith(prefix) || (!recursively && name.indexOf('/', prefix.length()) != -1))
      {
        continue;
      }
      // For "a/B.class" the filter gets parent "a" and name "B.class"; a top-level entry has a
      // null parent.
      if(filter.accept(file.getParentFile(), file.getName()))
      {
        // getPath uses the platform separator, so results use '\' on Windows.
        result.add(file.getPath());
      }
    }
    return result;
  }

  @Override
  public InputStream getInputStream(String file) throws IOException
  {
    JarEntry entry = this.jar.getJarEntry(file.replace(File.separatorChar, '/'));
    if(entry == null)
    {
      // Thrown for an unknown entry, matching the interface contract.
      throw new FileNotFoundException(file);
    }
    return this.jar.getInputStream(entry);
  }

  public static boolean isBundle(File jar)
  {
    Manifest mf;
    try
    {
      mf = getManifest(jar);
    }
    catch(IOException e)
    {
      return false;
    }
    // Any read failure, a missing manifest or a missing symbolic name yields false.
    if(mf == null)
    {
      return false;
    }
    String name = mf.getMainAttributes().getValue("Bundle-SymbolicName");
    if(name != null)
    {
      return true;
    }
    return false;
  }
}

/*
 * Treats a project directory with a .classpath file as a bundle whose compiled files sit in the
 * output folders that ClasspathFile reads from it. findFiles strips an output folder prefix so
 * files appear relative to that folder, and getInputStream falls back to each output folder when a
 * path is absent under the directory. Construction fails when .classpath is missing.
 */
package de.calroto.util.osgi.test.bundleinfo;

import de.calroto.util.osgi.test.internal.classpath.ClasspathFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public class WorkspaceBundle extends AbstractDirectoryBundle
{
  private final Collection<String> _outputPaths;
  
  public WorkspaceBundle(File dir) throws IOException
  {
    // Runs first, so a missing manifest fails with IOException before .classpath is checked.
    super(dir);
    this._outputPaths = getOutputPaths(dir);
    // Null only when .classpath is absent.
    if(this._outputPaths == null)
    {
      throw new IllegalStateException("Directory does not contain a workspace bundle");
    }
  }
  
  @Override
  public List<String> findFiles(String path, FilenameFilter filter, boolean recursively)
  {
    List<String> files = super.findFiles(path, filter, recursively);
    for(int i=0; i<files.size(); i++)
    {
      for(String p : this._outputPaths)
      {
        // Both forms are tested because an empty search path makes the superclass return names
        // with a leading separator.
        if(files.get(i).startsWith(p + File.separator) || files.get(i).startsWith(File.separator + p + File.separator))
        {
          // Strips "p/" or "/p/", e.g. "bin/a/B.class" and "/bin/a/B.class" become "a/B.class".
          files.set(i, files.get(i).substring(files.get(i).indexOf(p + File.separator) + p.length() + 1));
          // The first matching output path wins, so at most one prefix is stripped per name.
          break;
        }
      }
    }
    return files;
  }
  
  @Override
  public InputStream getInputStream(String file) throws IOException
  {
    File fileObject = new File(this.dir, file);
    // The direct path is tried first, then each output path in collection order.
    if(!fileObject.exists())
    {
      // look in output dirs
      for(String p : this._outputPaths)
      {
        fileObject = new File(this.dir, p + File.separator + file);
        if(fileObject.exists())
        {
          break;
        }
      }
    }
    
    // If nothing exists, the last candidate tried is opened and throws FileNotFoundException.
    return new FileInputStream(fileObject);
  }

  public Collection<String> getOutputPaths()
  {
    // Returns the stored collection itself, not a copy.
    return _outputPaths;
  }

  private static Collection<String> getOutputPaths(File dir) throws IOException
  {
    File classpathFile = new File(dir, ".classpath");
    if(classpathFile.exists())
    {
      ClasspathFile cf;
      try
      {
        cf = new ClasspathFile(new FileInputStream(classpathFile));
      }
      catch(IOException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        // Other parse failures are wrapped so callers handle one checked exception type.
        throw new IOException("Could not read .classpath file", e);
      }
      return cf.getClasspathEntry(ClasspathFile.KIND_OUTPUT);
    }
    else
    {
      return null;
    }
  }
  
  public static boolean isWorkspaceBundle(File dir) throws IOException
  {
    // The .classpath file is parsed in full, so a malformed file throws instead of returning
    // false.
    if(getOutputPaths(dir) != null)
    {
      return true;
    }
    return false;
  }
}

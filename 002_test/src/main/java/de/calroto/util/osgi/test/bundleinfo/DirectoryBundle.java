/*
 * A plain bundle directory, using AbstractDirectoryBundle's behavior unchanged.
 */
package de.calroto.util.osgi.test.bundleinfo;

import java.io.File;
import java.io.IOException;

public class DirectoryBundle extends AbstractDirectoryBundle
{
  public DirectoryBundle(File dir) throws IOException
  {
    super(dir);
  }
}

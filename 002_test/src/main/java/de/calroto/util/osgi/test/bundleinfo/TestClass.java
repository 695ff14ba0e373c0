package de.calroto.util.osgi.test.bundleinfo;

/**
 * A test class identified by name together with its bundle.
 */
public interface TestClass
{
  /**
   * @return the fully qualified name of this class
   */
  public String getName();
  
  /**
   * @return the bundle that contains the test class
   */
  public BundleInfo getBundle();
}

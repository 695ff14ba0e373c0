/*
 * Builds TestClass objects as DefaultTestClass instances tied to one bundle, singly or for each
 * name in an array.
 */
package de.calroto.util.osgi.test.bundleinfo;

import de.calroto.util.osgi.test.internal.config.DefaultTestClass;

public class TestClassFactory
{
  private TestClassFactory()
  {
  }
  
  public static TestClass create(String name, BundleInfo bundle)
  {
    return new DefaultTestClass(name, bundle);
  }
  
  public static TestClass[] create(String[] names, BundleInfo bundle)
  {
    // Same length and order as names; an empty array gives an empty result.
    TestClass[] result = new TestClass[names.length];
    for(int i=0; i<names.length; i++)
    {
      result[i] = create(names[i], bundle);
    }
    return result;
  }
}

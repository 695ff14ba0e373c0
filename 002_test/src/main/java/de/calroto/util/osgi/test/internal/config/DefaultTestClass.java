package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.TestClass;

/**
 * A test class named by its fully qualified name, in a bundle that may be null; two are equal
 * when name and bundle are.
 */
public class DefaultTestClass implements TestClass {

  private final String name;
  private final BundleInfo bundle;

  public DefaultTestClass(final String name, final BundleInfo bundle) {
    this.name = name;
    this.bundle = bundle;
  }

  public String getName() {
    return name;
  }

  public BundleInfo getBundle() {
    return bundle;
  }

  @Override
  public int hashCode() {
    // A null bundle adds 0; name is not checked and must not be null.
    return 31 * name.hashCode() + ((bundle == null) ? 0 : bundle.hashCode());
  }

  @Override
  public boolean equals(final Object obj) {
    // Any TestClass with the same name and bundle counts as equal, not only a DefaultTestClass.
    if (!(obj instanceof TestClass)) {
      return false;
    }
    final TestClass other = (TestClass) obj;
    // Bundles are compared null-safely, so two test classes without a bundle are equal by name
    // alone.
    return name.equals(other.getName())
        && ((bundle == null) ? other.getBundle() == null : bundle.equals(other.getBundle()));
  }

  @Override
  public String toString() {
    return name;
  }
}

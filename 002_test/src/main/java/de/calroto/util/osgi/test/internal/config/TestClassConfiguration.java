/*
 * Test configuration that accepts every bundle for install and runs a fixed array of test classes,
 * starting installed bundles only when constructed with startBundles true.
 */
package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.internal.BundleInstall;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class TestClassConfiguration extends AbstractTestConfiguration {

  private final String name;
  private final boolean startBundles;
  private final TestClass[] testClasses;

  public TestClassConfiguration(final String name, final boolean startBundles,
      final TestClass... testClasses) {
    this.name = name;
    this.startBundles = startBundles;
    this.testClasses = testClasses;
  }

  public boolean allowInstall(final String symbolicName) {
    return true;
  }

  public void startBundles(final BundleInstall install) throws BundleException {
    // startBundle skips fragments and bundles already active; no ordering or start level applies
    // here.
    if (startBundles) {
      for (final Bundle bundle : install.getInstalledBundles()) {
        startBundle(bundle);
      }
    }
  }

  public String getName() {
    return name;
  }

  public TestClass[] getTestClasses() {
    return testClasses;
  }

}

package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.internal.BundleInstall;

import java.util.Collection;

import org.eclipse.osgi.service.resolver.ResolverError;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * One test run: which bundles to install and start, and which test classes to execute.
 */
public interface TestConfiguration {

  /**
   * Returns the name of this test configuration.
   * 
   * @return the name
   */
  public String getName();

  /**
   * Returns whether the the bundle with the given symbolic name should be installed.
   * 
   * @param symbolicName the symbolic bundle name
   * @return true if the bundle should be installed, otherwise false
   */
  public boolean allowInstall(String symbolicName);

  /**
   * Starts the bundles in the given bundle install.
   * 
   * @param install the bundle install
   * @throws BundleException if there was an error starting the bundles
   */
  public void startBundles(BundleInstall install) throws BundleException;

  /**
   * Refreshes the packages of the installed bundles.
   * 
   * @param context the bundle context
   * @throws BundleException if there was an error refreshing the bundles
   */
  public void refreshPackages(BundleContext context) throws BundleException;

  /**
   * Validates all bundles and returns a collection of errors
   * 
   * @param context the bundle context
   * @return a collection of errors
   * @throws BundleException if there was an error retrieving the bundle state
   */
  public Collection<ResolverError> validateBundles(BundleContext context) throws BundleException;

  /**
   * Returns the test classes for this configuration.
   * 
   * @return the test classes
   */
  public TestClass[] getTestClasses();
}

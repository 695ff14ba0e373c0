package de.calroto.util.osgi.test.internal;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Bundle installer
 * <p>
 * This class allows to install bundles into a specific bundle context. It does not check or process dependencies!
 * </p>
 */
public  interface BundleInstall {
	
	/**
	 * Installs a list of bundles into a bundle context
	 * <p>
	 * This will install any bundles listed in the bundle index if marked as to be installed.
	 * </p>
	 * <p>
	 * Bundles from workspace projects must already be installed
	 * </p>
	 * @param config launch configuration
	 */
	public void installBundles(TestConfiguration config) throws BundleException;

	/**
	 * Installs a bundle
	 * @param bundleInfo bundle to install
	 */
	public void installBundle(BundleInfo bundleInfo) throws BundleException;

	/**
	 * Resolves a (installed) bundle by its symbolic name
	 * @param name symbolic name
	 * @return bundle or <code>null</code> if there is no bundle with the specified symbolic name
	 */
	public Bundle getBundle(String name);
	
	/**
	 * Retrieves all bundles installed via {@link BundleInstall}
	 * @return bundles installed using this {@link BundleInstall}
	 */
	public Iterable<Bundle> getInstalledBundles();

}

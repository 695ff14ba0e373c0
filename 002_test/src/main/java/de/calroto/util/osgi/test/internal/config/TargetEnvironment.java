/*
 * Decides from a bundle's description whether it may be installed.
 */
package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;

public interface TargetEnvironment {

  public boolean allowInstall(BundleInfo bi);
}

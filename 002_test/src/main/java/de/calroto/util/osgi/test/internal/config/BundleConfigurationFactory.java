/*
 * Declares how a bundle becomes test configurations; the default launch file may be null, and
 * implementations check for that.
 */
package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.internal.config.launch.LaunchFile;

import java.util.Collection;

public interface BundleConfigurationFactory {

  public Collection<TestConfiguration> createConfigurations(BundleInfo bundle, LaunchFile defaultLaunchFile);
}

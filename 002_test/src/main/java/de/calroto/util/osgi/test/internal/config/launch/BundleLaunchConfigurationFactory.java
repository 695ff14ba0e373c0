/*
 * Turns one bundle into test configurations: one for each JUnit launch file found in its
 * META-INF/tests folder, plus a fallback for test classes no launch file claimed. Each launch file
 * is parsed and offered every test class of the bundle, and the classes its configuration ends up
 * with are removed from the remaining list. A file that fails to read or parse is printed and
 * skipped. Leftover classes go into a default launch configuration when a default file is given,
 * or otherwise into a plain class configuration that starts no bundles.
 */
package de.calroto.util.osgi.test.internal.config.launch;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.internal.config.BundleConfigurationFactory;
import de.calroto.util.osgi.test.internal.config.BundleTestFactory;
import de.calroto.util.osgi.test.internal.config.TestClassConfiguration;
import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class BundleLaunchConfigurationFactory implements BundleConfigurationFactory {

	private final Logger log = Logger.getLogger(BundleLaunchConfigurationFactory.class
		.getName());
	
	public Collection<TestConfiguration> createConfigurations(final BundleInfo bundle,
		final LaunchFile defaultLaunchFile) {

		final List<TestClass> testClasses = BundleTestFactory.findTestClasses(bundle);
		final List<TestClass> remainingClasses = new ArrayList<TestClass>(testClasses);
		final List<String> files = findLaunchConfigurations(bundle);
		final List<TestConfiguration> configs = new ArrayList<TestConfiguration>();

		for (final String file : files) {
			try {
				log.info("Reading launch configuration: " + file);
				final InputStream in = bundle.getInputStream(file);
				final LaunchFile launchFile =
					new LaunchFile(file.substring(file.lastIndexOf(File.separatorChar) + 1), in);
				final LaunchConfiguration config =
					LaunchConfiguration.getLaunchConfiguration(launchFile, bundle, testClasses);
				// Null means the file is not of the launch type getLaunchConfiguration accepts, so
				// it is skipped; a file without a main type claims every class, which leaves
				// nothing for a default configuration.
				if (config != null) {
					configs.add(config);
					for (final TestClass testClass : config.getTestClasses()) {
						// Removal relies on TestClass equality; e.g. three classes and one launch
						// file naming FooTest leave two for the default configuration.
						remainingClasses.remove(testClass);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		if (!remainingClasses.isEmpty()) {
			if (defaultLaunchFile == null) {
				configs.add(new TestClassConfiguration(bundle.getSymbolicName()
					+ " (default configuration)", false, remainingClasses
					.toArray(new TestClass[remainingClasses.size()])));
			} else {
				configs.add(new LaunchConfiguration(defaultLaunchFile, bundle.getSymbolicName()
					+ " (default launch configuration)", bundle, remainingClasses, true));
			}
		}

		return configs;
	}

	public static List<String> findLaunchConfigurations(final BundleInfo bundle) {
		return bundle.findFiles("META-INF" + File.separator + "tests",
			new FilenameFilter() {

				public boolean accept(final File dir, final String name) {
					return name.endsWith(".launch");
				}
			}, false);
	}
}

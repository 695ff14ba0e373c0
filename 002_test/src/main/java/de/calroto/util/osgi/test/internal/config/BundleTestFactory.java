/*
 * Builds exactly one test configuration per bundle, covering every test class found in it and
 * ignoring launch files inside the bundle. Without a default launch file it uses a plain class
 * configuration that starts no bundles. Otherwise it wraps the default launch file and forces the
 * found classes over any main type the file names.
 */
package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.bundleinfo.TestClassFactory;
import de.calroto.util.osgi.test.internal.config.launch.LaunchConfiguration;
import de.calroto.util.osgi.test.internal.config.launch.LaunchFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BundleTestFactory implements BundleConfigurationFactory {

	public Collection<TestConfiguration> createConfigurations(BundleInfo bundle,
		LaunchFile defaultLaunchFile) {

		final List<TestClass> classes = findTestClasses(bundle);
		final List<TestConfiguration> configs = new ArrayList<TestConfiguration>();
		if (defaultLaunchFile == null) {
			configs.add(new TestClassConfiguration(bundle.getSymbolicName(), false, classes
				.toArray(new TestClass[classes.size()])));
		} else {
			configs.add(new LaunchConfiguration(defaultLaunchFile, bundle.getSymbolicName(), bundle,
				classes, true));
		}
		return configs;	}

	public static List<TestClass> findTestClasses(final BundleInfo bundle) {
		final List<String> files = bundle.findFiles("", new FilenameFilter() {

			public boolean accept(final File dir, final String name) {
				return name.endsWith("Test.class");
			}
		}, true);
		final List<TestClass> classes = new ArrayList<TestClass>(files.size());

		for (final String file : files) {
			// Turns a relative file path into a class name: e.g. /de/x/FooTest.class becomes
			// .de.x.FooTest.class, loses its leading dots, then drops the six characters of .class
			// to give de.x.FooTest.
			String clazz = file.replace(File.separatorChar, '.');
			while (clazz.charAt(0) == '.') {
				clazz = clazz.substring(1);
			}
			final String name = clazz.substring(0, clazz.length() - 6);
			classes.add(TestClassFactory.create(name, bundle));
		}

		return classes;
	}
}

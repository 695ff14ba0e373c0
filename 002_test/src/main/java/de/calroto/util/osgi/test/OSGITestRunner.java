/*
 * Runs OSGi tests from the command line. main turns flags into a formatter, an optional report
 * directory, bundle directories and an optional default launch file, and treats every other
 * argument as a name. The runner indexes the bundles in those directories and turns each name into
 * test configurations, merging those that share a launch file. For each configuration it starts an
 * Eclipse OSGi framework in a temporary directory, installs and starts bundles, and calls the test
 * executor inside that framework through reflection. When the process exits, its code is 0 only if
 * every configuration reported no errors.
 */
package de.calroto.util.osgi.test;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.DirectoryBundle;
import de.calroto.util.osgi.test.bundleinfo.JarBundle;
import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.bundleinfo.TestClassFactory;
import de.calroto.util.osgi.test.bundleinfo.WorkspaceBundle;
import de.calroto.util.osgi.test.internal.BundleIndex;
import de.calroto.util.osgi.test.internal.BundleInstall;
import de.calroto.util.osgi.test.internal.config.BundleConfigurationFactory;
import de.calroto.util.osgi.test.internal.config.BundleTestFactory;
import de.calroto.util.osgi.test.internal.config.CurrentTargetEnvironment;
import de.calroto.util.osgi.test.internal.config.TargetEnvironment;
import de.calroto.util.osgi.test.internal.config.TestClassConfiguration;
import de.calroto.util.osgi.test.internal.config.TestConfiguration;
import de.calroto.util.osgi.test.internal.config.launch.BundleLaunchConfigurationFactory;
import de.calroto.util.osgi.test.internal.config.launch.LaunchConfiguration;
import de.calroto.util.osgi.test.internal.config.launch.LaunchFile;
import de.calroto.util.osgi.test.internal.report.HashOutputFileFactory;
import de.calroto.util.osgi.test.internal.report.OutputFileFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.osgi.framework.BundleContext;

/**
 * The constructor builds the bundle index and factories once, and runTests may then be called once
 * per configuration. Each call launches its own framework and shuts it down again only while
 * exitWhenDone is true.
 */
public class OSGITestRunner {
	private static final Logger log = Logger.getLogger(OSGITestRunner.class.getName());
	
	protected static final String FORMATTER_PLAIN = "plain";
	protected static final String FORMATTER_XML = "xml";
	
	protected static final String LAUNCH_CONFIGURATION_DIRECTORY = "META-INF/tests";
	
	public static void main(String[] args) {
		List<String> names = new ArrayList<String>();
		// The -noexit flag clears this, but it is honoured only when exactly one configuration is
		// produced.
		boolean exitWhenDone = true;
		String formatter = FORMATTER_PLAIN;
		String outputDir = null;
		Collection<File> bundlePaths = new ArrayList<File>();
		LaunchFile defaultLaunchFile = null;

		// Flags match case-insensitively. A flag with a value checks that another argument follows
		// and consumes it by advancing i. An invalid value logs and returns without running
		// anything and without calling System.exit. For example, "-formatter xml MyTest" sets the
		// xml formatter and adds MyTest to names.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("-noexit")) {
				exitWhenDone = false;
			}
			else if (arg.equalsIgnoreCase("-formatter")) {
				if (i == args.length - 1) {
					log.severe("Please specify a formatter");
					return;
				}
				String t = args[i + 1];
				
				if (t.equalsIgnoreCase(FORMATTER_PLAIN))
					formatter = FORMATTER_PLAIN;
				else if (t.equalsIgnoreCase(FORMATTER_XML))
					formatter = FORMATTER_XML;
				else {
					log.severe("Unknown formatter");
					return;
				}
				
				// Skipping the value keeps it from being read as a test name on the next pass.
				i++;
			}
			else if (arg.equalsIgnoreCase("-todir")) {
				if (i == args.length - 1) {
					log.severe("Please specify an output directory");
					return;
				}
				outputDir = args[i + 1];
				File t = new File(outputDir);
				if (!t.exists()) {
					log.severe("The output directory does not exist. Please create it first.");
					return;
				}
				i++;
			}
			else if (arg.equalsIgnoreCase("-bundlePath")) {
				if (i == args.length - 1) {
					log.severe("Please specify a bundle path");
					return;
				}
				String strPath = args[i + 1];
				File path = new File(strPath);
				if (!path.exists()) {
					log.severe("The bundle path does not exist: " + path);
					return;
				}
				else if (!path.isDirectory()) {
					log.severe("Bundle path is no directory: " + path);
					return;
				}
				bundlePaths.add(path);
				i++;
			}
			else if (arg.equalsIgnoreCase("-targetPlatformPath")) {
				if (i == args.length - 1) {
					log.severe("Please specify a target platform path");
					return;
				}
				String strPath = args[i + 1];
				File path = new File(strPath);
				if (!path.exists()) {
					log.severe("The target platform path does not exist: " + path);
					return;
				}
				else if (!path.isDirectory()) {
					log.severe("Target platform path is no directory: " + path);
					return;
				}
				// Only the direct subdirectories are added as bundle paths, so JARs lying directly
				// in this directory are not scanned unless it is also given with -bundlePath.
				File[] entries = path.listFiles();
				for (File f : entries) {
					if (f.isDirectory())
						bundlePaths.add(f);
				}
				i++;
				continue;
			}
			else if (arg.equalsIgnoreCase("-defaultLaunchFile")) {
				if (i == args.length - 1) {
					log.severe("Please specify a default launch file");
					return;
				}
				String strPath = args[i + 1];
				File path = new File(strPath);
				if (!path.exists()) {
					log.severe("The default launch file does not exist: " + path);
					return;
				}
				else if (!path.isFile()) {
					log.severe("The default launch file is not a file: " + path);
					return;
				}
				// The launch file is named after the part of the path following the last
				// separator, and the stream is closed as soon as the LaunchFile constructor
				// returns.
				try (InputStream in = new FileInputStream(path)) {
					defaultLaunchFile = new LaunchFile(strPath.substring(strPath.lastIndexOf(File.separatorChar) + 1), in);
				} catch (Exception e) {
					log.log(Level.SEVERE, "Could not read default launch file", e);
					return;
				}
				i++;
			}
			else {
				names.add(arg);
			}
		}
		
		if (outputDir != null)
			log.info("Using output directory: " + outputDir);

		boolean success = false;
		try {
			OSGITestRunner runner = new OSGITestRunner(formatter, outputDir, bundlePaths, CurrentTargetEnvironment.get());

			Collection<TestConfiguration> configs = runner.createConfigurations(names, defaultLaunchFile);
			
			// With several configurations exitWhenDone is forced to true. The runner keeps its
			// default of true, so each framework is shut down before the next one starts, and the
			// process exits at the end.
			if (configs.size() == 1)
				runner.setExitWhenDone(exitWhenDone);
			else
				exitWhenDone = true;

			if (!configs.isEmpty()) {
				success = true;
				for (TestConfiguration config : configs) {
					log.info("Deploying test configuration " + config.getName() + "...");
					// Every configuration runs; the run succeeds only when all of them do.
					success = runner.runTests(config) && success;
				}
			}
			else
				// nothing to do
				success = true;
		} catch (Throwable e) {
			// Any throwable, including one raised while starting a framework, counts as failure.
			// The finally block below still exits with code 1 when exiting is enabled.
			success = false;
			log.log(Level.SEVERE, "Error executing test runner", e);
		}
		finally {
			log.info("Done.");
			if (exitWhenDone)
				System.exit(success ? 0 : 1);
		}
	}

	/**
	 * When this is false, runTests leaves the framework running and the report stream open after
	 * the tests.
	 */
	private boolean exitWhenDone = true;
	private final String formatter;
	private final TargetEnvironment targetEnvironment;
	protected final BundleIndex bundles;
	private BundleConfigurationFactory bundleConfigurationFactory;
	/**
	 * This stays null without -todir, and then no output stream is handed to the executor.
	 */
	private OutputFileFactory outputFileFactory;

	protected OSGITestRunner(String formatter, String outputDir, Collection<File> bundlePaths, TargetEnvironment targetEnvironment) {
		this.formatter = formatter;
		this.targetEnvironment = targetEnvironment;
		this.bundles = createBundleIndex(bundlePaths);
		this.bundleConfigurationFactory = new BundleLaunchConfigurationFactory();
		
		if (outputDir != null) {
			String extension;
			// Report files end in ".xml" for the xml formatter and ".log" for any other.
			if (formatter.equals(FORMATTER_XML))
				extension = ".xml";
			else
				extension = ".log";
			this.outputFileFactory = new HashOutputFileFactory(new File(outputDir), extension);
		}
	}

	/**
	 * Scans only the direct children of each path, without recursing. A child becomes a JarBundle
	 * when it is a ".jar" that does not start with "org.eclipse.osgi_" and that JarBundle.isBundle
	 * accepts. A child directory holding META-INF/MANIFEST.MF becomes a WorkspaceBundle or a
	 * DirectoryBundle. A bundle that fails to read is logged and left out, so the index can be
	 * smaller than the directory listing.
	 */
	private BundleIndex createBundleIndex(Collection<File> bundlePaths) {
		// index bundles
		BundleIndex bundles = new BundleIndex(targetEnvironment);
		for (File path : bundlePaths) {
			// add JAR bundles
			File[] jars = path.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// exclude existing core bundles
					if (name.endsWith(".jar") && !name.startsWith("org.eclipse.osgi_"))
						return true;
					else
						return false;
				}
			});
			for (File jar : jars) {
				if (JarBundle.isBundle(jar)) {
					try {
						bundles.add(new JarBundle(jar));
					} catch (IOException e) {
						log.warning("Reading the bundle from " + jar.getAbsolutePath() + " failed.");
					}
				}
			}
			
			// add directory bundles
			File[] dirs = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					File manifest = new File(pathname, "META-INF/MANIFEST.MF");
					if (pathname.isDirectory() && manifest.exists())
						return true;
					else
						return false;
				}
			});
			// WorkspaceBundle.isWorkspaceBundle decides the type. Only WorkspaceBundle entries
			// later contribute output paths to dev.properties.
			for (File dir : dirs) {
				try {
					if (WorkspaceBundle.isWorkspaceBundle(dir))
						bundles.add(new WorkspaceBundle(dir));
					else
						bundles.add(new DirectoryBundle(dir));
				} catch (IOException e) {
					log.warning("Reading the bundle from " + dir.getAbsolutePath() + " failed.");
				}
			}
		}
		return bundles;
	}

	private Collection<TestConfiguration> createConfigurations(List<String> names, LaunchFile defaultLaunchFile) {
		Collection<TestConfiguration> configs = new ArrayList<TestConfiguration>();
		
		// LinkedHashMap preserves the order of insertion
		Map<LaunchFile, LaunchConfiguration> launchConfigs = new LinkedHashMap<LaunchFile, LaunchConfiguration>();
		
		for (String name : names) {
			BundleInfo bundle = bundles.getBundle(name);
			if (bundle != null) {
				// A name that matches an indexed bundle takes this branch even if it ends in
				// ".launch".
				Collection<TestConfiguration> cs = bundleConfigurationFactory.createConfigurations(bundle, defaultLaunchFile);
				for (TestConfiguration tc : cs)
					if (tc instanceof LaunchConfiguration)
						addOrCombine((LaunchConfiguration) tc, launchConfigs);
					else
						configs.add(tc);
			}
			else {
				if (name.endsWith(".launch")) {
					// The name must split into exactly two parts. For example,
					// "my.bundle/all.launch" gives bundle "my.bundle" and file "all.launch", while
					// "a/b/c.launch" gives three parts and is skipped.
					final String[] split = name.split("/");
					if (split.length != 2) {
						log.severe("When testing a .launch file you must specify its bundle like <bundle-name>/<launch-file-name>.");
						continue;
					}
					
					BundleInfo launcherBundle = bundles.getBundle(split[0]);
					if (launcherBundle == null) {
						log.severe("Bundle " + split[0] + " not found. Skipping configuration for the launch file.");
						continue;
					}
					else {
						List<TestClass> testClasses = BundleTestFactory.findTestClasses(launcherBundle);
						// The filter accepts only a file whose name equals the second part
						// exactly.
						List<String> launchFiles = launcherBundle.findFiles(LAUNCH_CONFIGURATION_DIRECTORY, new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								return filename.equals(split[1]);
							}
						}, false);
						if (launchFiles.isEmpty()) {
							log.severe("Launch file " + split[1] + " not found in bundle " + split[0] + ".");
						}
						// Any exception while reading or building this configuration is logged,
						// and the loop moves on to the next name.
						try (InputStream in = launcherBundle.getInputStream(launchFiles.get(0))) {
							LaunchFile launchFile = new LaunchFile(split[1], in);
							addOrCombine(LaunchConfiguration.getLaunchConfiguration(launchFile, launcherBundle, testClasses), launchConfigs);
						} catch (Exception e) {
							log.log(Level.SEVERE, "Error creating configuration for launch file.", e);
							continue;
						}
					}
					
				}
				else {
					// A name that is neither a bundle nor a launch reference is handled as a test
					// class. It runs on its own when no default launch file was given, and
					// otherwise joins the default launch file's configuration.
					TestClass tc = TestClassFactory.create(name, null);
					if (defaultLaunchFile == null)
						// no default launch file was set
						configs.add(new TestClassConfiguration(name, false, tc));
					else
						addOrCombine(new LaunchConfiguration(defaultLaunchFile, name, null, Arrays.asList(new TestClass[]{tc}), true), launchConfigs);
				}
			}
		}
		
		configs.addAll(launchConfigs.values());
		return configs;
	}

	/**
	 * Configurations are keyed by their LaunchFile, so merging depends on LaunchFile equality. A
	 * second configuration for the same launch file is merged with the first through
	 * LaunchConfiguration.combine, and both then share one framework run. Putting to an existing
	 * key keeps the entry's original position in the LinkedHashMap.
	 */
	private void addOrCombine(LaunchConfiguration tc, Map<LaunchFile, LaunchConfiguration> launchConfigs) {
		LaunchConfiguration l2 = launchConfigs.get(tc.getLaunchFile());
		if (l2 == null)
			launchConfigs.put(tc.getLaunchFile(), tc);
		else {
			LaunchConfiguration nl = LaunchConfiguration.combine(tc, l2);
			launchConfigs.put(nl.getLaunchFile(), nl);
		}
	}
	
	/**
	 * Creates a temporary directory, writes dev.properties there when workspace bundles exist, and
	 * launches the framework with bundle validation and the console. It then configures and calls
	 * the executor and shuts down only when exitWhenDone is set. It returns true only when the
	 * executor reports an empty error list.
	 */
	private boolean runTests(TestConfiguration config) throws Exception {
		boolean success = false;
		
		File tempDir = null;
		try {
			// createTempFile reserves a unique name as a file. Deleting that file and creating a
			// directory in its place gives a unique temporary folder.
			tempDir = File.createTempFile("osgitest", "");
			if (!tempDir.delete() || !tempDir.mkdir())
				throw new RuntimeException("Could not create temporary folder");
			
			// create dev.properties
			File devPropertiesFile = null;
			Properties devProperties = new Properties();
			// Each workspace bundle's symbolic name maps to its output paths joined by commas. For
			// example, "bin" and "target/classes" give "bin,target/classes".
			for (BundleInfo bi : bundles.getBundles())
				if (bi instanceof WorkspaceBundle) {
					StringBuilder builder = new StringBuilder();
					for (String p : ((WorkspaceBundle) bi).getOutputPaths()) {
						if (builder.length() > 0)
							builder.append(",");
						builder.append(p);
					}
					devProperties.put(bi.getSymbolicName(), builder.toString());
				}
			// The file is written and passed on with -dev only when at least one workspace bundle
			// is indexed.
			if (!devProperties.isEmpty()) {
				devPropertiesFile = new File(tempDir, "dev.properties");
				FileOutputStream out = new FileOutputStream(devPropertiesFile);
				devProperties.store(out, "");
				out.close();
			}
			
			// launch framework
			BundleContext context = launchFramework(tempDir, config, true, true, devPropertiesFile);
			
			OutputStream out = null;
			try {
				// load the executor from the de.calroto.util.osgi.test bundle
				// inside the framework and call it via reflection
				Class<?> executorClass = OSGITestActivator.loadClass(
						context.getBundles(), OSGITestActivator.BUNDLE_ID,
						OSGITestExecutor.class.getName());
				// The executor class comes from the bundle's class loader inside the framework,
				// not from the loader of this class. The instance is therefore never cast to
				// OSGITestExecutor, and every call goes through Method.invoke.
				Object executor = executorClass.newInstance();
				
				Method setListenerMethod = executorClass.getMethod("setListenerName", String.class);
				if (setListenerMethod != null)
					setListenerMethod.invoke(executor, formatter);
					
				if (outputFileFactory != null) {
					File outputFile = outputFileFactory.createFile(config);
					out = new FileOutputStream(outputFile);
					Method setOutputMethod = executorClass.getMethod("setOutputStream", OutputStream.class);
					if (setOutputMethod != null)
						setOutputMethod.invoke(executor, out);
				}
				
				// execute tests
				log.info("Running tests...");
				Method method = executorClass.getMethod("executeTests", Map.class);
				if (method != null) {
					// Each test class name maps to the symbolic name of the bundle it should be
					// loaded from, or to null when the test class has no bundle.
					Map<String, String> testClassesWithBundles = new HashMap<String, String>();
					for (TestClass testClass : config.getTestClasses()) {
						String preferredBundle = getPreferredBundle(testClass);
						testClassesWithBundles.put(testClass.getName(), preferredBundle);
					}
					// The executor returns a list of error messages, and an empty list means every
					// test passed.
					Object result = method.invoke(executor, testClassesWithBundles);
					@SuppressWarnings("unchecked")
					List<String> errors = (List<String>) result;
					if (errors.isEmpty())
						success = true;
					else {
						for (String error : errors)
							log.severe("Error executing test: " + error);
						log.severe("Perhaps the launch configuration (" + config.getName() + ") is invalid?");
					}
				}
			}
			finally {
				// When not exiting, the framework is left running so it can still be inspected
				// from the console, and the report file stays open for rerun.
				if (exitWhenDone) {
					shutdownFramework();
					if (out != null)
						out.close();
				}
			}
		}
		finally {
			// deleteAll only schedules deletion for JVM exit, so the directory can remain while a
			// framework left running still uses it.
			if (tempDir != null)
				deleteAll(tempDir);
		}
		
		return success;
	}

	/**
	 * If the test class's bundle reports a host symbolic name, that name is used, otherwise the
	 * bundle's own symbolic name. The result is null when the test class has no bundle.
	 */
	private static String getPreferredBundle(TestClass testClass) {
		String preferredBundle = null;
		if (testClass.getBundle() != null) {
			BundleInfo bi = testClass.getBundle();
			if (bi.getHostSymbolicName() != null)
				// use host bundle
				preferredBundle = bi.getHostSymbolicName();
			else
				// use bundle itself
				preferredBundle = bi.getSymbolicName();
		}
		return preferredBundle;
	}

	/**
	 * Starts the framework with the given directory as its configuration, instance and user area,
	 * and passes -clean each time. It then installs the bundles for the configuration and starts
	 * them. With validation on, it refreshes packages, waits 2000 ms, and logs any resolver errors
	 * before returning the system bundle context.
	 */
	protected BundleContext launchFramework(File workspace, TestConfiguration configuration, boolean validateBundles, boolean console, File devPropertiesFile) throws Exception {
		// launch framework
		log.info("Using workspace " + workspace.getAbsolutePath());
		// These are JVM-wide system properties, so each launch overwrites the values of the one
		// before. Configurations run one after another.
		System.setProperty("osgi.configuration.area", workspace.getAbsolutePath());
		System.setProperty("osgi.instance.area", workspace.getAbsolutePath());
		System.setProperty("osgi.user.area", workspace.getAbsolutePath());
		
		List<String> args = new ArrayList<String>();
		if (console)
			args.add("-console");
		args.add("-consolelog");
		args.add("-clean");
		if (devPropertiesFile != null) {
			args.add("-dev");
			args.add(devPropertiesFile.toURI().toURL().toString());
		}
		
		BundleContext context = EclipseStarter.startup(args.toArray(new String[args.size()]), null);

		// install all bundles
		log.info("Installing bundles...");
		// Bundles must be installed before configuration.startBundles can start them from the same
		// BundleInstall.
		BundleInstall install = bundles.createBundleInstall(context);
		install.installBundles(configuration);
		
		// start bundles
		log.info("Starting bundles...");
		configuration.startBundles(install);
		
		if (validateBundles) {
			log.info("Refreshing...");
			configuration.refreshPackages(context);
			
			// wait for the refresh
			Thread.sleep(2000);
			
			log.info("Validating bundles...");
			// Validation runs after the refresh and its pause, so it reports the resolver state
			// that follows the refresh.
			Collection<ResolverError> errors = configuration.validateBundles(context);
			logValidationErrors(errors);
		}
		
		return context;
	}
	
	protected void shutdownFramework() throws Exception {
		log.info("Shutting down framework...");
		
		EclipseStarter.shutdown();
	}

	/**
	 * Groups resolver errors by the bundle they belong to and logs one header per bundle with its
	 * errors indented beneath it. A null or empty collection logs nothing. Because the grouping
	 * uses a HashMap, bundles appear in no fixed order.
	 */
	protected void logValidationErrors(Collection<ResolverError> errors) {
		if (errors != null && !errors.isEmpty()) {
			Map<BundleDescription, List<ResolverError>> sortedErrors = new HashMap<BundleDescription, List<ResolverError>>();
			for (ResolverError e : errors) {
				BundleDescription bd = e.getBundle();
				List<ResolverError> el = sortedErrors.get(bd);
				if (el == null) {
					el = new ArrayList<ResolverError>();
					sortedErrors.put(bd, el);
				}
				el.add(e);
			}
			for (Map.Entry<BundleDescription, List<ResolverError>> e : sortedErrors.entrySet()) {
				log.severe("Could not resolve bundle " + e.getKey().getSymbolicName() + ":");
				for (ResolverError error : e.getValue()) {
					log.severe("    " + error.toString());
				}
			}
		}
	}

	public void setExitWhenDone(boolean exitWhenDone) {
		this.exitWhenDone = exitWhenDone;
	}

	/**
	 * deleteOnExit removes paths in reverse order of registration. Registering a directory before
	 * its entries therefore deletes the entries first, leaving the directory empty when its own
	 * turn comes.
	 */
	protected static void deleteAll(File file) {
		if (file.isDirectory()) {
			// delete directory later on
			file.deleteOnExit();
			
			File[] entries = file.listFiles();
			for (File entry : entries) {
				// Subdirectories recurse, so every nested level is registered parent-first in the
				// same way.
				if (entry.isDirectory())
					deleteAll(entry);
				else
					// delete files later on
					entry.deleteOnExit();
			}
		}
		else {
			// delete file later on
			file.deleteOnExit();
		}
	}

}

/*
 * Reads a JUnit launch file into a test configuration that decides which bundles may be installed,
 * in what order they are started and which test classes run. The constructor reads the install-all
 * flag, the default start level and the default auto-start. Unless all bundles are installed, it
 * parses the selected bundle lists into a name-to-auto-start map and a start-level map sorted
 * ascending. startBundles walks those levels in order. addWorkspaceBundle and addTargetBundle
 * extend both maps and the launch file's own lists, and combine merges the test classes of two
 * configurations over the same file.
 */
package de.calroto.util.osgi.test.internal.config.launch;

import de.calroto.util.osgi.test.OSGITestActivator;
import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.bundleinfo.TestClassFactory;
import de.calroto.util.osgi.test.internal.BundleInstall;
import de.calroto.util.osgi.test.internal.config.AbstractTestConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class LaunchConfiguration extends AbstractTestConfiguration {

	private static final Logger log = Logger.getLogger(LaunchConfiguration.class.getName());

	/**
	 * Launch file keys holding comma-separated bundle lists; addWorkspaceBundle and
	 * addTargetBundle also write to them.
	 */
	private static final String SELECTED_WORKSPACE_PLUGINS = "selected_workspace_plugins";
	private static final String SELECTED_TARGET_PLUGINS = "selected_target_plugins";

	private final String name;
	private final boolean installAll;
	private final int defaultStartLevel;
	private final boolean defaultAutoStart;
	private final TestClass[] testClasses;
	private final LaunchFile launchFile;

	public static LaunchConfiguration getLaunchConfiguration(final LaunchFile file,
		final BundleInfo bundleInfo, final List<TestClass> testClasses) {
		// Any other launch type returns null, which callers take as not a test launch.
		if (file.getTypeName().equals("org.eclipse.pde.ui.JunitLaunchConfig")) {
			return new LaunchConfiguration(file, bundleInfo, testClasses);
		}
		return null;
	}

	public static LaunchConfiguration combine(final LaunchConfiguration l1,
		final LaunchConfiguration l2) {
		// Equality is that of LaunchFile; the merged configuration rereads that single file for
		// its bundle settings.
		if (!l1.getLaunchFile().equals(l2.getLaunchFile())) {
			throw new IllegalArgumentException(
				"Cannot combine launch configurations if launch files are not equal");
		}

		// A LinkedHashSet keeps l1's classes first, then l2's, and drops duplicates; the names are
		// joined as, e.g., a.launch, b.launch.
		final Set<TestClass> testClasses = new LinkedHashSet<TestClass>();
		for (final TestClass c : l1.getTestClasses()) {
			testClasses.add(c);
		}
		for (final TestClass c : l2.getTestClasses()) {
			testClasses.add(c);
		}

		// Forcing the given classes means the main type is ignored, so the null BundleInfo is
		// never used.
		return new LaunchConfiguration(l1.getLaunchFile(), l1.getName() + ", " + l2.getName(),
			null, testClasses, true);
	}

	/**
	 * Instance initializers run before any constructor body, so these maps exist when the
	 * constructor calls addBundles; bundles maps each name to its auto-start flag, and the TreeMap
	 * keeps start levels ascending.
	 */
	private final Map<String, Boolean> bundles = new HashMap<String, Boolean>();
	private final SortedMap<Integer, Set<String>> startLevels =
		new TreeMap<Integer, Set<String>>();

	public LaunchConfiguration(final LaunchFile file, final BundleInfo bundleInfo,
		final List<TestClass> testClasses) {
		this(file, file.getName(), bundleInfo, testClasses, false);
	}

	public LaunchConfiguration(final LaunchFile file, final String name,
		final BundleInfo bundleInfo, final Collection<TestClass> testClasses,
		final boolean forceTestClasses) {
		this.name = name;
		this.launchFile = file;
		// Defaults apply when keys are absent: install-all false, start level 4, auto-start false.
		// With install-all true both maps stay empty and allowInstall admits every name.
		installAll = file.getBoolean("default", false);
		defaultStartLevel = file.getInteger("default_start_level", 4);
		defaultAutoStart = file.getBoolean("default_auto_start", false);
		if (!installAll) {
			// Always add the test framework bundle
			addBundles(OSGITestActivator.BUNDLE_ID);

			final String workspaceBundles = file.getString(SELECTED_WORKSPACE_PLUGINS, null);
			addBundles(workspaceBundles);
			final String platformBundles = file.getString(SELECTED_TARGET_PLUGINS, null);
			addBundles(platformBundles);
		}

		// A non-empty main type narrows the classes to that single class unless forceTestClasses
		// is set; otherwise all given classes are used.
		final String testClass =
			file.getString("org.eclipse.jdt.launching.MAIN_TYPE", null);
		if (forceTestClasses || testClass == null || testClass.isEmpty()) {
			this.testClasses = testClasses.toArray(new TestClass[testClasses.size()]);
		} else {
			this.testClasses = new TestClass[] { TestClassFactory.create(testClass, bundleInfo) };
		}
	}

	private void addBundles(final String bundleList) {
		if (bundleList == null || bundleList.isEmpty()) {
			return;
		}
		// Each spec reads name*version@level:autostart, and the version is dropped. For example,
		// org.foo*1.0.0@2:true gives org.foo at level 2 with auto-start, while
		// org.bar@default:default and a plain org.baz both take the defaults.
		final String[] bundleArray = bundleList.split(",");
		for (final String bundleSpec : bundleArray) {
			final String[] bundleParts = bundleSpec.split("@");
			final String bundleNameAndVersion = bundleParts[0];
			final String[] nameParts = bundleNameAndVersion.split("\\*");
			final String bundleName = nameParts[0];
			boolean autoStart;
			int startLevel;
			if (bundleParts.length > 1) {
				// When an @ part exists it must hold two fields split by a colon; a non-numeric
				// level throws NumberFormatException, and any auto-start text other than true,
				// ignoring case, means false.
				final String[] infoParts = bundleParts[1].split(":");
				if (infoParts[0].equals("default")) {
					startLevel = defaultStartLevel;
				} else {
					startLevel = Integer.parseInt(infoParts[0]);
				}
				if (infoParts[1].equals("default")) {
					autoStart = defaultAutoStart;
				} else {
					autoStart = Boolean.parseBoolean(infoParts[1]);
				}
			} else {
				autoStart = defaultAutoStart;
				startLevel = defaultStartLevel;
			}
			addBundle(bundleName, autoStart, startLevel);
		}
	}

	public boolean allowInstall(final String symbolicName) {
		if (installAll) {
			return true;
		}
		// Only names from the launch file's lists, the test framework bundle, or names added later
		// through addWorkspaceBundle or addTargetBundle are admitted.
		return bundles.containsKey(symbolicName);
	}

	public String getName() {
		return name;
	}

	public LaunchFile getLaunchFile() {
		return launchFile;
	}

	public void addWorkspaceBundle(final BundleInfo bundle) {
		addBundle(bundle.getSymbolicName(), defaultAutoStart, defaultStartLevel);
		// The name is also appended, comma-separated, to the launch file's workspace list, or
		// becomes that list when it is empty.
		String ps = launchFile.getString(SELECTED_WORKSPACE_PLUGINS, null);
		if (ps == null || ps.isEmpty()) {
			ps = bundle.getSymbolicName();
		} else {
			ps += "," + bundle.getSymbolicName();
		}
		launchFile.setString(SELECTED_WORKSPACE_PLUGINS, ps);
	}

	public void addTargetBundle(final BundleInfo bundle) {
		addBundle(bundle.getSymbolicName(), defaultAutoStart, defaultStartLevel);
		// Works like addWorkspaceBundle, but on the target bundle list.
		String ps = launchFile.getString(SELECTED_TARGET_PLUGINS, null);
		if (ps == null || ps.isEmpty()) {
			ps = bundle.getSymbolicName();
		} else {
			ps += "," + bundle.getSymbolicName();
		}
		launchFile.setString(SELECTED_TARGET_PLUGINS, ps);
	}

	private void addBundle(final String bundleName, final boolean autoStart,
		final int startLevel) {
		// A repeated name keeps its last auto-start flag but stays in every start-level set it was
		// added to.
		bundles.put(bundleName, autoStart);
		Set<String> startBundles = startLevels.get(startLevel);
		if (startBundles == null) {
			startBundles = new HashSet<String>();
			startLevels.put(startLevel, startBundles);
		}
		startBundles.add(bundleName);
	}

	public TestClass[] getTestClasses() {
		return testClasses;
	}

	public void startBundles(final BundleInstall install) throws BundleException {
		// With install-all no levels exist, so every installed bundle is started, and only if
		// default auto-start is on; startBundle still skips fragments and active bundles.
		if (installAll) {
			if (defaultAutoStart) {
				for (final Bundle bundle : install.getInstalledBundles()) {
					startBundle(bundle);
				}
			}
			return;
		}

		// Levels only order the start calls, lowest first; no framework start level is set, and
		// the order within one level is that of a HashSet.
		for (final Map.Entry<Integer, Set<String>> startLevel : startLevels.entrySet()) {
			log.info("Start level " + startLevel.getKey());
			for (final String bundleName : startLevel.getValue()) {
				// Every name in startLevels was put into bundles by addBundle, so unboxing never
				// sees null.
				final boolean start = bundles.get(bundleName);
				final Bundle bundle = install.getBundle(bundleName);
				if (bundle != null) {
					if (start) {
						try {
							startBundle(bundle);
						} catch (final Throwable e) {
							log.log(Level.WARNING, "Error starting bundle " + bundleName + ".", e);
						}
					}
				} else {
					// Listed bundles missing from the install are only logged at fine level and
					// skipped.
					log.fine("Bundle " + bundleName + " was not found "
						+ "in current bundle installation.");
				}
			}
		}
	}
}

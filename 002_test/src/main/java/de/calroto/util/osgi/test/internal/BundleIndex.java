package de.calroto.util.osgi.test.internal;

import de.calroto.util.osgi.test.OSGITestActivator;
import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.internal.config.TargetEnvironment;
import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Index of bundles
 * <p>
 * This class catalogs the bundles that are going to be available. It does not catalog the bundles that have been installed into a launch context but rather which bundles are available.
 * </p>
 */
public class BundleIndex {
	/**
	 * The bundle installer
	 * <p>
	 * This class allows to install bundles into a bundle context from the bundle index
	 * </p>
	 */
	public class Installer implements BundleInstall {
		
		/**
		 * A map containing the IDs for a symbolic name of bundles
		 */
		private final Map<String, Long> bundleIDs = new HashMap<String, Long>();
		
		/**
		 * The bundle context bundles are going to be installed to
		 */
		private final BundleContext context;
		
		/**
		 * The bundles that were installed through this installer
		 */
		private final List<Bundle> installed = new ArrayList<Bundle>();
		
		/**
		 * Creates an installer for the specified bundle context
		 * @param context bundle context to install to
		 */
		public Installer(BundleContext context) {
			// The map is filled once here and then kept up to date only by installBundle, so
			// bundles installed into the context by other means afterwards are not seen by
			// getBundle or the duplicate check.
			this.context = context;
			//build the map of bundle IDs
			//! every bundle is added to this list
			for(Bundle b : context.getBundles()) {
				// Symbolic names are the key, so bundles sharing a name in the context keep only
				// the ID of the last one returned by getBundles.
				bundleIDs.put(b.getSymbolicName(), b.getBundleId());
			}
		}
		
		/**
		 * Looks the bundle up by the ID recorded under its symbolic name; returns null when the
		 * name was never seen, or when the context no longer has a bundle with that ID.
		 */
		public Bundle getBundle(String name) {
			Long id = bundleIDs.get(name);
			if(id != null) return context.getBundle(id);
			else return null;
		}
		
		/**
		 * @param config launch configuration
		 */
		public void installBundles(TestConfiguration config) throws BundleException {
			//install other required bundles
			for(BundleInfo info : getBundles()) {
				// Both the target environment and the launch configuration must allow a bundle; a
				// bundle that is already installed makes installBundle throw and stops the
				// remaining installs.
				if(targetEnvironment.allowInstall(info) && config.allowInstall(info.getSymbolicName())) {
					//! the bundle must not already be installed (must not be in the list of available bundles)
					installBundle(info);
				}
			}
		}
		
		/**
		 * Throws before touching the context when the symbolic name is already known, so
		 * installing the same name twice through one installer fails instead of installing a
		 * second copy.
		 */
		public void installBundle(BundleInfo bundleInfo) throws BundleException {
			//! the bundle must not already be installed (must not be in the list of available bundles)
			if(bundleIDs.containsKey(bundleInfo.getSymbolicName())) {
				throw new BundleException("Bundle " + bundleInfo.getSymbolicName() + " already installed");
			}
			Bundle bundle = context.installBundle(bundleInfo.getLocation());
			// Keyed by the name the framework reports for the installed bundle, not the name in
			// the BundleInfo.
			bundleIDs.put(bundle.getSymbolicName(), bundle.getBundleId());
			installed.add(bundle);
		}
		
		/**
		 * Returns the live list, not a copy; callers see later installs and could change it.
		 */
		public Iterable<Bundle> getInstalledBundles() {
			return installed;
		}
	}
	
	private final static Logger log = Logger.getLogger(BundleIndex.class.getName());
	
	/**
	 * A map of bundles by their symbolic names.
	 */
	private final Map<String, BundleInfo> bundles = new HashMap<String, BundleInfo>();
	
	private final TargetEnvironment targetEnvironment;
	
	/**
	 * @param targetEnvironment target environment
	 */
	public BundleIndex(TargetEnvironment targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}
	
	/**
	 * Add a bundle to the index
	 * @param bundle bundle to add
	 */
	public void add(BundleInfo bundle) {
		String name = bundle.getSymbolicName();
		//skip the system bundle
		if(name.equals(OSGITestActivator.EQUINOX_BUNDLE)) {
			log.info("Skipping system bundle " + name);
			return;
		}
		//check for duplicates
		if(bundles.containsKey(name)) {
			BundleInfo current = bundles.get(name);
			//check the version
			if(current.getVersion().equals(bundle.getVersion())) {
				log.warning("Duplicate bundle " + name + ". Using bundle " +
						"located at " + current.getLocation());
				return;
			}
			//keep the newer version
			if(current.getVersion().compareTo(bundle.getVersion()) > 0) {
				return;
			}
		}
		//store bundle
		bundles.put(name, bundle);
	}
	
	/**
	 * Retrieves a bundle from its symbolic name
	 * @param name symbolic name
	 * @return bundle or <code>null</code> if there is no such bundle
	 */
	public BundleInfo getBundle(String name) {
		return bundles.get(name);
	}
	
	/**
	 * Retrieves all the known bundles
	 * @return iterable Object of {@link BundleInfo}
	 */
	public Iterable<BundleInfo> getBundles() {
		return bundles.values();
	}
	
	/**
	 * Creates a bundle installer for this index
	 * @param context bundle context to install bundles into
	 * @return new bundle install
	 */
	public BundleInstall createBundleInstall(BundleContext context) {
		// Each call gives a fresh installer whose name-to-ID map is taken from the context at this
		// moment.
		return new Installer(context);
	}
}

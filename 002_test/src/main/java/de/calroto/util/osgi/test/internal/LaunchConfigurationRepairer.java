package de.calroto.util.osgi.test.internal;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.internal.config.launch.LaunchConfiguration;
import de.calroto.util.osgi.test.internal.repair.AddBundleMessage;
import de.calroto.util.osgi.test.internal.repair.RepairMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Repairs a launch configuration by adding missing dependencies from a {@link BundleIndex}
 * <p>
 * This repairer does not require bundles to be added to a workspace so it can be used either way.
 * </p>
 *
 */
public class LaunchConfigurationRepairer {
	
	private final static Logger log = Logger.getLogger(LaunchConfigurationRepairer.class.getName());
	
	/**
	 * The launch configuration to repair
	 */
	private final LaunchConfiguration config;
	
	/**
	 * The bundle index to resolve missing dependencies from to whatever is repaired
	 */
	private final BundleIndex bundles;

	/**
	 * Index of the workspace bundles
	 */
	private final BundleIndex workspaceBundles;
	
	/**
	 * The launch context of the launch configuration
	 */
	private final BundleContext context;
	
	/**
	 * Creates a launch configuration repairer
	 * <p>
	 * This repairer does not execute the launch configuration so it can be used to repair any launch configuration passed to it.
	 * </p>
	 * @param config launch configuration to repair
	 * @param bundles bundle index to resolve bundles from
	 * @param workspaceBundles bundle index of workspace bundles
	 * @param context bundle context to use for query during the test
	 */
	public LaunchConfigurationRepairer(LaunchConfiguration config, BundleIndex bundles, BundleIndex workspaceBundles, BundleContext context) {
		this.config = config;
		this.bundles = bundles;
		this.workspaceBundles = workspaceBundles;
		this.context = context;
	}
	
	/**
	 * Returns the first indexed bundle exporting the package name; the import's version range is
	 * not checked, and with several exporters the choice follows the index's map order.
	 */
	private BundleInfo resolveImportPackage(ImportPackageSpecification ips) {
		for(BundleInfo bi : bundles.getBundles()) {
			//look for packages exported by this bundle
			Set<String> ep = new HashSet<String>(Arrays.asList(bi.getExportedPackages()));
			if(ep.contains(ips.getName())) { 
				return bi;
			}
		}
		//if the package could not be found
		return null;
	}
	
	/**
	 * Matches by symbolic name only; the required version is not compared.
	 */
	private BundleInfo resolveBundle(BundleSpecification bs) {
		for(BundleInfo bi : bundles.getBundles()) {
			if(bi.getSymbolicName().equals(bs.getName())) {
				return bi;
			}
		}
		//if the bundle could not be found
		return null;
	}

	/**
	 * Adds a bundle to the active context and the launch configuration
	 * @param install installer used to install the bundle
	 * @param bi bundle to add
	 * @throws BundleException if the bundle installation fails
	 */
	private void addMissingBundle(BundleInstall install, BundleInfo bi) throws BundleException {
		//get symbolic name
		String sn = bi.getSymbolicName();
		log.info("Installing bundle " + sn);
		//check whether the bundle is already installed
		if(install.getBundle(sn)==null) {
			// A bundle found in the workspace index is recorded as a workspace bundle, anything
			// else as a target bundle.
			install.installBundle(bi);
			//if the bundle is a workspace bundle, add it to the workspace bundles
			if(workspaceBundles.getBundle(bi.getSymbolicName())!=null) {
				config.addWorkspaceBundle(bi);
			} else {
				//if the bundle is not a workspace bundle, add it to the target bundles
				config.addTargetBundle(bi);
			}
		} else {
			//the bundle is already installed
			log.info("Bundle already installed. Skipping...");
		}
	}
	
	/**
	 * Repairs any problems of the launch configuration
	 * <p>
	 * Note that this method may install additional bundles and it updates the collection of workspace bundles if another workspace bundle is found.
	 * </p>
	 * @return <code>true</code> if the configuration is now valid
	 * @throws BundleException if any bundle installation fails
	 */
	public boolean validateAndRepair() throws BundleException {
		return validateAndRepair(null);
	}
	
	/**
	 * Repairs any problems of the launch configuration
	 * <p>
	 * Note that this method may install additional bundles and it updates the collection of workspace bundles if another workspace bundle is found.
	 * </p>
	 * @param repairMessages Set of RepairMessages to which the messages should be added
	 * @return <code>true</code> if the configuration is now valid
	 * @throws BundleException if any bundle installation fails
	 */
	public boolean validateAndRepair(Set<RepairMessage> repairMessages) throws BundleException{
		return repair(config.validateBundles(context), repairMessages);
	}
	
	/**
	 * Repairs any problems of the launch configuration based on the passed errors
	 * @param errors errors to repair
	 * @param repairMessages list of messages, may be <code>null</code>
	 * @throws BundleException if any bundle installation fails
	 * @throws UnsupportedOperationException if the error type (probably) cannot be solved
	 */
	public boolean repair(Collection<ResolverError> errors, Set<RepairMessage> repairMessages) throws BundleException {
		// A single installer is used for all errors, so a bundle installed for one error counts as
		// already installed for the next.
		BundleInstall install = bundles.createBundleInstall(context);
		//check for errors that need to be removed
		for(ResolverError error : errors) {
			// The first error that cannot be repaired returns false right away; bundles installed
			// for earlier errors stay installed and packages are not refreshed.
			switch(error.getType()) {
			//missing import - find a bundle that exports the package
			case ResolverError.MISSING_IMPORT_PACKAGE: {
				//get the package that is missing
				ImportPackageSpecification ips = (ImportPackageSpecification)error.getUnsatisfiedConstraint();
				//check whether the package could be resolved
				log.info("Resolving missing import package " + ips.getName());
				BundleInfo bi = resolveImportPackage(ips);

				//found bundle
				if(bi!=null) {
					addMissingBundle(install, bi);
					
					if(repairMessages!=null)
						repairMessages.add(new AddBundleMessage(bi.getSymbolicName()));
				} else {
					// No bundle in the index exports the package, so the repair stops here.
					log.severe("No bundle exports " + ips.getName());
					//failed to repair
					return false;
				}
			}
				break;
			//missing required bundle - find missing required bundle
			case ResolverError.MISSING_REQUIRE_BUNDLE: {
				//get the bundle that is missing
				BundleSpecification bs = (BundleSpecification)error.getUnsatisfiedConstraint();
				//check whether the bundle can be resolved
				log.info("Resolving missing required bundle " + bs.getName());
				BundleInfo bi = resolveBundle(bs);
				
				//found bundle
				if(bi!=null) {
					addMissingBundle(install, bi);
					if(repairMessages!=null)
						repairMessages.add(new AddBundleMessage(bi.getSymbolicName()));
							
				} else {
					log.severe("Bundle not found " + bs.getName());
					//failed to repair
					return false;
				}
			}
				break;
			//fragment conflicts are not repaired, only reported
			case ResolverError.FRAGMENT_CONFLICT: {
				log.warning("Fragment conflicts cannot be repaired. There's something wrong with the host bundle. This one should be repaired first.");
			}
				// A fragment conflict is only logged; it does not make the result false.
				break;
			//default: probably can't be resolved
			default: throw new UnsupportedOperationException("Repairing this error is not implemented yet");
			}
		}
		//refresh packages
		config.refreshPackages(context);
		
		return true;
	}
}

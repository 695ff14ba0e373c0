/*
 * Bundle activator that keeps its context in a static instance, hands the context to the
 * OSGIServices helper and registers a console command provider on start, then unregisters the
 * provider and closes the helper on stop. It also offers class lookup across installed bundles,
 * which returns null rather than throwing. loadClass(name, preferred) searches the bundles of the
 * running activator's context, and falls back to Class.forName when the activator has not been
 * started.
 */
package de.calroto.util.osgi.test;

import de.calroto.util.osgi.test.internal.OSGIServices;
import de.calroto.util.osgi.test.internal.RerunCommandProvider;

import java.util.logging.Logger;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.eclipse.osgi.internal.loader.BundleLoaderProxy;
import org.eclipse.osgi.internal.loader.SingleSourcePackage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class OSGITestActivator implements BundleActivator {
    
    private static final Logger log = Logger.getLogger(OSGITestActivator.class.getName());
    
    public static final String BUNDLE_ID       = "de.calroto.util.osgi.test";
    public static final String EQUINOX_BUNDLE  = "org.eclipse.osgi";
    
    private BundleContext _context;
    /**
     * Static so that the static loadClass and other classes can reach the running activator; start
     * assigns it.
     */
    private static OSGITestActivator _instance;
    /**
     * Kept so stop can unregister the command provider; it stays null if start failed before the
     * registration.
     */
    private ServiceRegistration<CommandProvider> _rerunService;
    
    @Override
    public void start(BundleContext context) throws Exception {
        _context = context;
        _instance = this;
        OSGIServices.init(context);
        
        // Registered under the CommandProvider interface with no service properties.
        _rerunService = context.registerService(CommandProvider.class, new RerunCommandProvider(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Guards a stop that follows a start which failed before the registration.
        if (_rerunService != null) {
            _rerunService.unregister();
        }
        OSGIServices.close();
    }

    public static OSGITestActivator getInstance() {
        return _instance;
    }

    public BundleContext getContext() {
        return _context;
    }
    
    
    /**
     * Fallback for classes that bundle.loadClass cannot see. It only works on Equinox BundleHost
     * instances whose loader proxy and bundle loader are present, loading through a
     * SingleSourcePackage built over that proxy. Every other case, including a null proxy or
     * loader, ends in ClassNotFoundException.
     */
    private static Class<?> loadLocalClass(Bundle bnd, String className) throws ClassNotFoundException {
        if( bnd instanceof BundleHost ) {
            BundleHost bh = (BundleHost)bnd;
            BundleLoaderProxy blp = bh.getLoaderProxy();
            if(blp != null) {
                if(blp.getBundleLoader() != null) {
                    SingleSourcePackage ssp = new SingleSourcePackage(bnd.getSymbolicName(), blp);
                    return ssp.loadClass(className);
                }
            }
        }
        throw new ClassNotFoundException(className);
    }
    
    /**
     * When preferredBundleName is set, only a bundle with that symbolic name is consulted: first
     * normal loading, then loadLocalClass, and null with a severe log if both fail.
     */
    public static Class<?> loadClass(Bundle[] bundles, String preferredBundleName, String className) {
        if (preferredBundleName != null) {
            // Try to load class from the preferred bundle.
            for (final Bundle bundle : bundles) {
                // If several bundles share the symbolic name, only the first in array order is
                // tried, because both branches return.
                if (preferredBundleName.equals(bundle.getSymbolicName())) {
                    try {
                        return bundle.loadClass(className);
                    }
                    catch (final ClassNotFoundException e) {
                        try {
                            return loadLocalClass(bundle, className);
                        }
                        catch( ClassNotFoundException e2 ) {
                            log.severe("The preferred bundle " + preferredBundleName
                                    + " does not contain the requested class "
                                    + className);
                            return null;
                        }
                    }                    
                }
            }

            // Preferred bundle is not installed.
            log.severe("Could not find class " + className
                    + " since the preferred bundle " + preferredBundleName
                    + " is not installed");
            // Reached only when no bundle carries the preferred name.
            return null;

        } else {
            // Try to load class from any bundle except from the Equinox
            // bundle (Equinox bundle is used in case no such bundle was found).
            Bundle eclipse = null;
            // The first non-Equinox bundle in array order that can load the class wins. For
            // bundles [org.eclipse.osgi, a, b], where both a and b see the class, a's copy is
            // returned.
            for (final Bundle bundle : bundles) {
                if (!EQUINOX_BUNDLE.equals(bundle.getSymbolicName())) {
                    try {
                        return bundle.loadClass(className);
                    }
                    catch (final ClassNotFoundException e) {
                        // do nothing as we try other bundles here
                    }
                } else {
                    // The Equinox bundle is remembered and tried only after all others have
                    // failed.
                    eclipse = bundle;
                }
            }

            // Try to load class from Eclipse (Equinox) bundle
            if (eclipse != null) {
                try {
                    return eclipse.loadClass(className);
                }
                catch (final ClassNotFoundException ignored) {
                    // do nothing - we can not recover from this here
                }
            }

            return null;
        }
    }


    /**
     * The class name comes first here, unlike the three-argument overload. Any Throwable from
     * Class.forName, including linkage errors, becomes null.
     */
    public static Class<?> loadClass(String name, String preferredBundleName) {
        if(_instance != null && _instance.getContext() != null)  {
            return loadClass(_instance.getContext().getBundles(), preferredBundleName, name);
        }
        
        try {
            return Class.forName(name);
        } catch(Throwable t) {
            return null;
        }
    } 
}

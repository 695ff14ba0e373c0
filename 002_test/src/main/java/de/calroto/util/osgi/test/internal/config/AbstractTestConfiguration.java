/*
 * Shared base for test configurations that supplies bundle starting, resolver validation and
 * package refresh, and leaves the choice of bundles and test classes to subclasses. Subclasses
 * call startBundle, which skips fragments and bundles that are already active. validateBundles and
 * refreshPackages each look up a framework facility through the given BundleContext and throw
 * BundleException when it is not available.
 */
package de.calroto.util.osgi.test.internal.config;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.FrameworkWiring;

public abstract class AbstractTestConfiguration implements TestConfiguration {

  /**
   * A bundle counts as a fragment when its manifest has a Fragment-Host header.
   */
  public static boolean isFragment(final Bundle bundle) {
    if (bundle.getHeaders().get("Fragment-Host") != null) {
      return true;
    }
    return false;
  }

  protected void startBundle(final Bundle bundle) throws BundleException {
    // Fragments cannot be started in OSGi, and active bundles need no start call.
    if (!isFragment(bundle) && bundle.getState() != Bundle.ACTIVE) {
      bundle.start();
    }
  }

  public Collection<ResolverError> validateBundles(final BundleContext context) throws BundleException {
    final PlatformAdmin admin = getPlatformAdmin(context);
    if (admin == null) {
      throw new BundleException(
          "Could not validate bundles because the PlatformAdmin service is missing");
    }
    final Collection<ResolverError> result = new ArrayList<ResolverError>();
    // Reads the non-mutable resolver state and gathers every bundle's resolver errors into one
    // list; an empty list means nothing failed to resolve.
    final State state = admin.getState(false);
    for (final BundleDescription bd : state.getBundles()) {
      final ResolverError[] errors = state.getResolverErrors(bd);
      if (errors != null && errors.length > 0) {
        for (final ResolverError error : errors) {
          result.add(error);
        }
      }
    }
    return result;
  }
  
  public void refreshPackages(final BundleContext context) throws BundleException {
    final FrameworkWiring wiring = context.getBundle().adapt(FrameworkWiring.class);
    if (wiring == null) {
      throw new BundleException("Could not refresh bundles because the framework wiring information is unavailable");
    }
    // A null collection refreshes the removal-pending bundles; with no listener given, the call
    // returns before the asynchronous refresh finishes.
    wiring.refreshBundles(null, new FrameworkListener[0]);
  }

  private PlatformAdmin getPlatformAdmin(final BundleContext context) {
    final ServiceReference<PlatformAdmin> sref = context.getServiceReference(PlatformAdmin.class);
    // Returns null when no PlatformAdmin service is registered, which validateBundles turns into a
    // BundleException.
    if (sref == null) {
      return null;
    }
    return context.getService(sref);
  }
}

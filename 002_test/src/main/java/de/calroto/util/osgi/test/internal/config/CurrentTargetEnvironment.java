/*
 * Describes the running platform by its OS, windowing system and architecture, read once into a
 * lazily created shared instance. A bundle may be installed only if its platform filter matches
 * those three values; bundles with no filter are always allowed.
 */
package de.calroto.util.osgi.test.internal.config;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;

import java.util.Hashtable;

import org.eclipse.core.runtime.internal.adaptor.EclipseEnvironmentInfo;
import org.osgi.framework.Filter;

public class CurrentTargetEnvironment implements TargetEnvironment {

  private static CurrentTargetEnvironment instance;
  /**
   * A Hashtable is used because Filter.match takes a Dictionary.
   */
  private final Hashtable<String, String> environment = new Hashtable<String, String>();

  private CurrentTargetEnvironment() {
    final EclipseEnvironmentInfo ei = EclipseEnvironmentInfo.getDefault();
    environment.put("osgi.os", ei.getOS());
    environment.put("osgi.ws", ei.getWS());
    environment.put("osgi.arch", ei.getOSArch());
  }

  public static CurrentTargetEnvironment get() {
    if (instance == null) {
      instance = new CurrentTargetEnvironment();
    }
    return instance;
  }

  public boolean allowInstall(final BundleInfo bi) {
    final Filter filter = bi.getPlatformFilter();
    if (filter == null) {
      return true;
    }
    return filter.match(environment);
  }
}

/*
 * Runs under OSGITestInjector and expects both @OSGIParameter fields to be set before the test,
 * with the context belonging to the sample.pass bundle.
 */
package sample.pass;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;
import de.calroto.util.osgi.test.OSGIParameter;
import de.calroto.util.osgi.test.OSGITestInjector;

@RunWith(OSGITestInjector.class)
public class InjectionTest {
  @OSGIParameter BundleContext context;
  @OSGIParameter PackageAdmin admin;

  @Test public void injected() {
    assertEquals("sample.pass", context.getBundle().getSymbolicName());
    assertNotNull(admin);
  }
}

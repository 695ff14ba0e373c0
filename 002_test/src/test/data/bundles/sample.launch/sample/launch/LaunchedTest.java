/*
 * Checks inside the framework that its own bundle is active and that no installed bundle has the
 * symbolic name sample.pass.
 */
package sample.launch;

import static org.junit.Assert.*;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LaunchedTest {
  @Test public void onlySelectedBundlesStarted() {
    Bundle own = FrameworkUtil.getBundle(LaunchedTest.class);
    assertEquals(Bundle.ACTIVE, own.getState());
    for (Bundle b : own.getBundleContext().getBundles())
      assertNotEquals("sample.pass", b.getSymbolicName());
  }
}

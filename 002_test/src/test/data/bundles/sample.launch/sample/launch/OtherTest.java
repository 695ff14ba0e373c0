/*
 * Passes only when its own bundle is not in the ACTIVE state.
 */
package sample.launch;

import static org.junit.Assert.*;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class OtherTest {
  @Test public void notStarted() {
    assertNotEquals(Bundle.ACTIVE, FrameworkUtil.getBundle(OtherTest.class).getState());
  }
}

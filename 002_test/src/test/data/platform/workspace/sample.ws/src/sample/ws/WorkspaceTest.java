package sample.ws;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

/** Compiled into the project's output folder bin/, which only dev.properties puts on the bundle's class path. */
public class WorkspaceTest {
  @Test public void loadsFromTheOutputFolder() {
    // A pass means the class was found in bin/.
    assertEquals("sample.ws", getClass().getPackage().getName());
  }
}

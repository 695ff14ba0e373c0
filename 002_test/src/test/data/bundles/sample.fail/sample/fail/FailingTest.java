/*
 * Holds one test whose assertEquals of 1 against 2 always fails.
 */
package sample.fail;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class FailingTest {
  @Test public void fails() {
    assertEquals("expected failure", 1, 2);
  }
}

package sample.broken;

import org.junit.Test;

/** Its bundle imports a package that nobody exports, so it never resolves. */
public class BrokenTest {
  /**
   * It cannot load, so the report shows it as a ClassNotFoundException error.
   */
  @Test public void neverRuns() {
  }
}

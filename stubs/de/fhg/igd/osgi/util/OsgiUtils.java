/*
 * Stand-in for the outside class de.fhg.igd.osgi.util.OsgiUtils, which no package registry
 * serves: only the members that OSGITestUtils calls, written from its callers.
 */
package de.fhg.igd.osgi.util;

public class OsgiUtils {

	/**
	 * A condition that is checked again and again until it holds.
	 */
	public interface Condition {
		boolean evaluate();
	}

	/**
	 * Checks the condition until it holds or the timeout (in milliseconds) runs out.
	 *
	 * @return whether the condition held in time
	 */
	public static boolean waitUntil(Condition condition, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.evaluate()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return condition.evaluate();
			}
		}
		return true;
	}
}

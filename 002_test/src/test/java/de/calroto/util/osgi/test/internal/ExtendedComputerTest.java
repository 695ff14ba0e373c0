/*
 * Runs JUnitCore on an ExtendedComputer given a NullPointerException, which has no message, and
 * checks that it comes back as exactly one failure carrying that same exception.
 */
package de.calroto.util.osgi.test.internal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ExtendedComputerTest {

	@Test
	public void anErrorWithoutAMessageIsReportedAsAFailedTest() {
		Throwable error = new NullPointerException();
		Result result = new JUnitCore().run(new ExtendedComputer(Arrays.asList(error)));
		assertEquals(1, result.getFailureCount());
		assertEquals(error, result.getFailures().get(0).getException());
	}
}

package de.calroto.util.osgi.test.listener;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Plain text report: a line for each test with its outcome, the trace of each failure, and the
 * totals when the run finishes.
 */
public class TextRunListener extends RunListener {

	private final PrintStream out;

	/**
	 * Whether the test that started last has failed, so its finish line is not "ok".
	 */
	private boolean failed;

	public TextRunListener(OutputStream out) {
		// Autoflush flushes on every println, so each result line shows up while the run goes on,
		// not only at the end.
		this.out = new PrintStream(out, true);
	}

	@Override
	public void testStarted(Description description) {
		// The flag is shared by all tests, so it is cleared at each start.
		failed = false;
	}

	@Override
	public void testFailure(Failure failure) {
		failed = true;
		out.println(failure.getTestHeader() + " ... FAILED");
		out.print(failure.getTrace());
	}

	@Override
	public void testAssumptionFailure(Failure failure) {
		failed = true;
		out.println(failure.getTestHeader() + " ... skipped: " + failure.getMessage());
	}

	@Override
	public void testIgnored(Description description) {
		out.println(description.getDisplayName() + " ... ignored");
	}

	@Override
	public void testFinished(Description description) {
		// A failed or skipped test has already printed its own line.
		if (!failed) {
			out.println(description.getDisplayName() + " ... ok");
		}
	}

	@Override
	public void testRunFinished(Result result) {
		out.println("Tests run: " + result.getRunCount() + ", Failures: " + result.getFailureCount()
				+ ", Ignored: " + result.getIgnoreCount() + ", Time: " + result.getRunTime() / 1000.0 + " s");
		out.println(result.wasSuccessful() ? "OK" : "FAILURES!");
		out.flush();
	}
}

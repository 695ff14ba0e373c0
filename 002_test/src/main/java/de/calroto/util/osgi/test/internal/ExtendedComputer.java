package de.calroto.util.osgi.test.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runner.Computer;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Suite;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

/**
 * Computer/runner factory that will test everything it can
 * <p>
 * This computer can execute JUnit tests but that's not all. It can additionally &quot;test&quot; errors by reporting them.
 * </p>
 */
public class ExtendedComputer extends Computer {
	
	/**
	 * A suite which executes all the given runners
	 */
	private static class ExtendedSuite extends Suite {

		public ExtendedSuite(List<Runner> runners)
				throws InitializationError {
			// No test class is passed, so the suite description has no class behind it and the
			// suite is built only from the runners.
			super(null, runners);
		}
		
		//use default behavior - just execute all
		
	}
	
	/**
	 * This runner will always fail, reporting the {@link Throwable} it was created with
	 */
	private static class ThrowableRunner extends Runner {
		/**
		 * A throwable reported by some supplier
		 */
		private Throwable _t;
		
		/**
		 * Creates a runner reporting the specified error
		 * @param t throwable reported by the supplier 
		 */
		public ThrowableRunner(Throwable t) {
			_t = t;
		}
		
		/**
		 * Both the description and the failure use the throwable's message as the name; a
		 * throwable with a null message is named by its class.
		 */
		@Override
		public Description getDescription() {
			//use the message as the name of the "test"
			return Description.createSuiteDescription(_t.getMessage() != null ? _t.getMessage() : _t.toString(), null);
		}

		@Override
		public void run(RunNotifier notifier) {
			//the test name - just report the same name as in the description (it's the "test" name)
			//! the description is a "composite" (suite) so it can have any name
			Description desc = getDescription();
			//fire start
			notifier.fireTestStarted(desc);
			// The finish event is sent even if failure reporting throws, so listeners always see a
			// started test finished.
			try {
				//just fail
				notifier.fireTestFailure(new Failure(getDescription(), _t));
			} finally {
				//fire finish
				notifier.fireTestFinished(desc);
			}
		}
		
	}
	
	/**
	 * The errors a test should report, too
	 * <p>
	 * The errors are turned into failing tests and reported to {@link RunNotifier}.
	 * </p>
	 */
	private final Collection<Throwable> _throwables;
	
	/**
	 * @param throwables list of errors that occurred during the test initialization
	 */
	public ExtendedComputer(Collection<Throwable> throwables) {
		_throwables = throwables;
	}
	
	/**
	 * Regular test runners come first and one always-failing runner is appended for each
	 * initialization error, so errors appear as failed tests in the same result.
	 */
	@Override
	public Runner getSuite(final RunnerBuilder builder,
			Class<?>[] classes) throws InitializationError {
		//build the default list of runners
		List<Runner> runners = new ArrayList<Runner>();
		
		//delegate runner creation to this computer
		RunnerBuilder secondBuilder = new RunnerBuilder() {
			@Override
			public Runner runnerForClass(Class<?> testClass) throws Throwable {
				// Routes runner creation back through Computer.getRunner so subclasses overriding
				// it still take effect.
				return ExtendedComputer.this.getRunner(builder, testClass);
			}
		};
		
		//add default runners
		runners.addAll(secondBuilder.runners(null, classes));
		
		//add failures as failed tests
		for(Throwable t : _throwables) {
			runners.add(new ThrowableRunner(t));
		}
		
		//build the suite
		return new ExtendedSuite(runners);
	}
}

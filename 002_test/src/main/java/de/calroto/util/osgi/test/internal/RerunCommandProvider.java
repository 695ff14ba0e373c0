/*
 * Adds a console command that re-runs the most recent tests by delegating to the last test
 * executor.
 */
package de.calroto.util.osgi.test.internal;

import de.calroto.util.osgi.test.OSGITestExecutor;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

/**
 * Command for the OSGI console to re-run the previous tests.
 * 
 *
 */
public class RerunCommandProvider implements CommandProvider {

	/**
	 * The console exposes underscore-prefixed methods as commands, so this is typed as "rerun";
	 * synchronized keeps concurrent calls on this provider from overlapping.
	 */
	public synchronized void _rerun(CommandInterpreter ci) {
		OSGITestExecutor.getLastExecutor().rerun();
	}

	@Override
	public String getHelp() {
		return "\trerun - re-run all unit tests\n";
	}

}

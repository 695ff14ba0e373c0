/*
 * Starts OSGIValidator in a child JVM on a copy of the workspace test data, with ".metadata" as
 * the second argument. The first test answers "y" to the save prompt, reads the saved launch file,
 * then runs the validator again to see that nothing is left to repair. The second test checks that
 * a wrong number of arguments and a missing workspace each end with exit code 1.
 */
package de.calroto.util.osgi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import de.calroto.util.osgi.test.OsgiRun.Result;

public class OSGIValidatorIT {

	@Test
	public void addsTheMissingBundleAndSavesTheLaunchFileOnYes() throws Exception {
		File workspace = OsgiRun.prepare("workspace");
		File launch = new File(workspace, "proj.a/META-INF/tests/a.launch");

		Result r = OsgiRun.runWithInput(OSGIValidator.class, "y\n", workspace.getPath(), ".metadata");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains("Could not resolve bundle proj.a:"));
		assertTrue(r.output, r.output.contains("Added missing bundle proj.b"));
		assertTrue(r.output, r.output.contains("Do you want to save the changes [Y/n]"));
		String saved = new String(Files.readAllBytes(launch.toPath()), StandardCharsets.UTF_8);
		// proj.b is added to the selected workspace plugins after proj.a's existing entry.
		assertTrue(saved, saved.contains("key=\"selected_workspace_plugins\" value=\"proj.a@default:default,proj.b\""));

		// the saved launch file now resolves
		r = OsgiRun.run(OSGIValidator.class, workspace.getPath(), ".metadata");
		assertTrue(r.output, r.output.contains("There was nothing to repair."));
	}

	@Test
	public void wrongArgumentsEndWithTheUsage() throws Exception {
		Result r = OsgiRun.run(OSGIValidator.class, "only-one");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Incorrect number of arguments!"));
		assertTrue(r.output, r.output.contains("OSGIValidator <path> <excludes>"));

		// Two arguments is the right count, so this failure comes from the missing directory
		// alone.
		r = OsgiRun.run(OSGIValidator.class, "no/such/workspace", "");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Workspace directory does not exist!"));
	}
}

/*
 * Starts OSGITestRunner in a child JVM through OsgiRun and checks what it prints, its exit code
 * and the report files it writes. The sample bundles are compiled once in makeSampleBundles, and
 * runner() puts two -bundlePath options, the build's bundles and the samples, before each test's
 * own arguments. The tests cover plain and XML reports, launch files, a default launch file, a
 * target platform with a workspace project, the console rerun command, unresolved bundles and
 * missing classes, and refused options.
 */
package de.calroto.util.osgi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

import de.calroto.util.osgi.test.OsgiRun.Result;

public class OSGITestRunnerIT {

	private static File samples;

	@BeforeClass
	public static void makeSampleBundles() throws Exception {
		samples = OsgiRun.prepare("bundles");
	}

	private static Result runner(String... args) throws Exception {
		// Four slots for the two -bundlePath pairs; the argument "sample.pass" gives a
		// five-element array with sample.pass at index 4.
		String[] all = new String[args.length + 4];
		all[0] = "-bundlePath";
		all[1] = OsgiRun.BUNDLES.getPath();
		all[2] = "-bundlePath";
		all[3] = samples.getPath();
		System.arraycopy(args, 0, all, 4, args.length);
		return OsgiRun.run(OSGITestRunner.class, all);
	}

	private static File newDir() throws Exception {
		// Each report test gets its own new folder, so counting its files counts only that run's
		// reports.
		return Files.createTempDirectory("osgi-reports").toFile();
	}

	@Test
	public void runsABundlesTestsInsideTheFrameworkWithInjectedParameters() throws Exception {
		Result r = runner("sample.pass");
		assertTrue(r.output, r.output.contains("injected(sample.pass.InjectionTest) ... ok"));
		assertEquals(r.output, 0, r.exitCode);
	}

	@Test
	public void exitsWithOneWhenAnyConfigurationFails() throws Exception {
		Result r = runner("sample.fail", "sample.pass");
		assertTrue(r.output, r.output.contains("fails(sample.fail.FailingTest) ... FAILED"));
		assertTrue(r.output, r.output.contains("injected(sample.pass.InjectionTest) ... ok"));
		// Exit code 1 even though sample.pass passed: one failing configuration is enough.
		assertEquals(1, r.exitCode);
	}

	@Test
	public void launchFileAndDefaultConfigurationEachWriteAnXmlReport() throws Exception {
		File reports = newDir();
		Result r = runner("-formatter", "xml", "-todir", reports.getPath(), "sample.launch");
		assertEquals(r.output, 0, r.exitCode);
		// One report for only.launch and one for the default configuration holding the remaining
		// tests.
		assertEquals(2, reports.list().length);

		// Report files are named by the SHA-1 hex of "TEST-<configuration>.xml" plus ".xml", so
		// the test computes the same name to find each one.
		String launched = read(new File(reports, sha1("TEST-only.launch.xml") + ".xml"));
		assertTrue(launched, launched.contains(
				"<testcase classname=\"sample.launch.LaunchedTest\" name=\"onlySelectedBundlesStarted\""));
		assertTrue(launched, launched.contains("tests=\"1\""));
		assertTrue(launched, launched.contains("failures=\"0\""));
		assertFalse(launched, launched.contains("OtherTest"));

		String other = read(new File(reports, sha1("TEST-sample.launch (default configuration).xml") + ".xml"));
		assertTrue(other, other.contains("<testcase classname=\"sample.launch.OtherTest\" name=\"notStarted\""));
		assertFalse(other, other.contains("LaunchedTest"));
	}

	@Test
	public void testClassAndLaunchFileNamesWithPlainReports() throws Exception {
		File reports = newDir();
		Result r = runner("-formatter", "plain", "-todir", reports.getPath(), "sample.pass.InjectionTest",
				"sample.launch/only.launch");
		assertEquals(r.output, 0, r.exitCode);
		String[] logs = reports.list();
		assertEquals(2, logs.length);
		assertTrue(logs[0].endsWith(".log"));
		String all = OsgiRun.readFiles(reports);
		assertTrue(all, all.contains("injected(sample.pass.InjectionTest) ... ok"));
		assertTrue(all, all.contains("onlySelectedBundlesStarted(sample.launch.LaunchedTest) ... ok"));
		assertFalse(all, all.contains("OtherTest"));
	}

	@Test
	public void defaultLaunchFileForABundleWithoutOne() throws Exception {
		Result r = runner("-defaultLaunchFile", new File(OsgiRun.DATA, "default.launch").getPath(), "sample.pass");
		assertTrue(r.output, r.output.contains("Deploying test configuration sample.pass (default launch configuration)"));
		assertTrue(r.output, r.output.contains("injected(sample.pass.InjectionTest) ... ok"));
		assertEquals(0, r.exitCode);
	}

	@Test
	public void workspaceBundleOfTheTargetPlatformLoadsFromItsOutputFolder() throws Exception {
		File platform = OsgiRun.prepare("platform");
		// No samples folder here: sample.ws comes only from the target platform prepared from the
		// platform data folder.
		Result r = OsgiRun.run(OSGITestRunner.class, "-bundlePath", OsgiRun.BUNDLES.getPath(),
				"-targetPlatformPath", platform.getPath(), "sample.ws");
		assertTrue(r.output, r.output.contains("loadsFromTheOutputFolder(sample.ws.WorkspaceTest) ... ok"));
		assertEquals(0, r.exitCode);
	}

	@Test
	public void rerunAtTheConsoleRunsTheLastTestsAgain() throws Exception {
		// With -noexit the runner stays at its console after the run and reads commands from
		// standard input.
		Process p = OsgiRun.start(OSGITestRunner.class, "-noexit", "-bundlePath", OsgiRun.BUNDLES.getPath(),
				"-bundlePath", samples.getPath(), "sample.pass");
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
		try {
			int runs = 0;
			// The first ok line answers "rerun" and the second "exit"; the loop ends when the
			// child's output closes, so exactly two ok lines show the rerun repeated the tests and
			// exit ended the process.
			for (String line; (line = out.readLine()) != null;) {
				if (line.contains("injected(sample.pass.InjectionTest) ... ok")) {
					runs++;
					in.write(runs == 1 ? "rerun\n" : "exit\n");
					in.flush();
				}
			}
			assertEquals(2, runs);
		} finally {
			// Ends the child even when an assertion fails or it keeps running.
			p.destroyForcibly();
		}
	}

	@Test
	public void anUnresolvedBundleAndAMissingClassAreReportedAsFailedTests() throws Exception {
		File reports = newDir();
		Result r = runner("-formatter", "xml", "-todir", reports.getPath(), "sample.broken", "sample.fail",
				"sample.Missing");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Could not resolve bundle sample.broken:"));
		assertTrue(r.output, r.output.contains("Missing Constraint: Import-Package: no.such.pkg"));
		assertTrue(r.output, r.output.contains("Class not found: sample.Missing"));

		String all = OsgiRun.readFiles(reports);
		// The unresolved bundle and the missing class both become error elements of type
		// ClassNotFoundException.
		assertTrue(all, all.contains("<error message=\"sample.broken.BrokenTest\" type=\"java.lang.ClassNotFoundException\">"));
		assertTrue(all, all.contains("<error message=\"sample.Missing\" type=\"java.lang.ClassNotFoundException\">"));
		// The angle brackets of the assertion message appear escaped because it sits in an
		// attribute.
		assertTrue(all, all.contains("<failure message=\"expected failure expected:&lt;1&gt; but was:&lt;2&gt;\" type=\"java.lang.AssertionError\">"));
		assertTrue(all, all.contains("errors=\"1\""));
	}

	@Test
	public void wrongOptionsAreRefusedBeforeAnythingRuns() throws Exception {
		assertTrue(runner("-formatter", "html", "sample.pass").output.contains("Unknown formatter"));
		assertTrue(runner("-todir", "no/such/dir", "sample.pass").output
				.contains("The output directory does not exist. Please create it first."));
		assertTrue(runner("-defaultLaunchFile", "no/such.launch", "sample.pass").output
				.contains("The default launch file does not exist: no/such.launch"));
		// Called without runner() so that no valid bundle path comes before the wrong one.
		Result r = OsgiRun.run(OSGITestRunner.class, "-bundlePath", "no/such/dir", "sample.pass");
		assertTrue(r.output.contains("The bundle path does not exist: no/such/dir"));
		// No "Deploying" line shows the check happens before any configuration is deployed.
		assertFalse(r.output.contains("Deploying"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String sha1(String s) throws Exception {
		// Signum 1 reads the digest as a positive number, and %040x pads it to 40 hex digits so
		// digests with leading zero bytes keep their full length.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))));
	}
}

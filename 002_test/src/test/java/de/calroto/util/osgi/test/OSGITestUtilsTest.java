/*
 * Calls two OSGITestUtils helpers directly in the test JVM: uncompressFile, which unpacks a gzip
 * URL into a readable temporary file, and assertTrueUntil, which waits for an OsgiUtils.Condition
 * to hold or fails with a given message.
 */
package de.calroto.util.osgi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fhg.igd.osgi.util.OsgiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class OSGITestUtilsTest {

	@Test
	public void uncompressFileGivesAReadableTemporaryFile() throws Exception {
		File gz = new File(Files.createTempDirectory("gz").toFile(), "sample.xml.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("<data/>".getBytes(StandardCharsets.UTF_8));
		}
		File plain = new File(OSGITestUtils.uncompressFile(gz.toURI().toURL()).toURI());
		// For sample.xml.gz the temporary file must be named sample-… with the .xml ending kept.
		assertTrue(plain.getName(), plain.getName().startsWith("sample-"));
		assertTrue(plain.getName(), plain.getName().endsWith(".xml"));
		assertEquals("<data/>", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void assertTrueUntilWaitsForTheCondition() {
		final long start = System.currentTimeMillis();
		OSGITestUtils.assertTrueUntil(new OsgiUtils.Condition() {
			public boolean evaluate() {
				// Becomes true after about 100 ms, well within the 5000 ms limit, so this call
				// must return without throwing.
				return System.currentTimeMillis() - start > 100;
			}
		}, 5000);
		try {
			OSGITestUtils.assertTrueUntil(new OsgiUtils.Condition() {
				public boolean evaluate() {
					return false;
				}
			}, 50, "never");
			// Reached only if no AssertionError came after the 50 ms ran out.
			fail();
		} catch (AssertionError e) {
			assertEquals("never", e.getMessage());
		}
	}

	@Test(expected = java.io.IOException.class)
	public void uncompressFileRejectsWhatIsNoGzip() throws Exception {
		// pom.xml is plain text, not gzip data, so unpacking must throw an IOException.
		URL url = new URL("file:" + new File("pom.xml").getAbsolutePath());
		OSGITestUtils.uncompressFile(url);
	}
}

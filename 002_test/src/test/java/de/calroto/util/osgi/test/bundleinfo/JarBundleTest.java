/*
 * Tests JarBundle on a jar built in a temporary folder, holding a manifest and empty entries:
 * directory entries, launch files at two depths under META-INF/tests, and one launch file outside
 * it.
 */
package de.calroto.util.osgi.test.bundleinfo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class JarBundleTest {

	/**
	 * Accepts every file name, so only the path and the recursion flag decide what findFiles
	 * returns.
	 */
	private static final FilenameFilter ALL = (dir, name) -> true;

	private static JarBundle jarBundle() throws Exception {
		File jar = new File(Files.createTempDirectory("jar-bundle").toFile(), "sample.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "sample.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			// Names ending with "/" are directory entries, which findFiles must leave out of its
			// results.
			for (String entry : new String[] { "META-INF/tests/", "META-INF/tests/a.launch", "META-INF/tests/sub/",
					"META-INF/tests/sub/b.launch", "other/c.launch" }) {
				out.putNextEntry(new JarEntry(entry));
				out.closeEntry();
			}
		}
		return new JarBundle(jar);
	}

	@Test
	public void findFilesKeepsToThePathAndSkipsDirectoryEntries() throws Exception {
		JarBundle bundle = jarBundle();
		// Without recursion only direct children of the path count; with it, subfolders too, and
		// an empty path with recursion lists every file entry, including the manifest
		// JarOutputStream wrote.
		assertEquals(Arrays.asList("META-INF/tests/a.launch"), bundle.findFiles("META-INF/tests", ALL, false));
		assertEquals(Arrays.asList("META-INF/tests/a.launch", "META-INF/tests/sub/b.launch"),
				bundle.findFiles("META-INF/tests", ALL, true));
		assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "META-INF/tests/a.launch", "META-INF/tests/sub/b.launch",
				"other/c.launch"), bundle.findFiles("", ALL, true));
	}

	@Test(expected = FileNotFoundException.class)
	public void aMissingFileThrowsAnIOException() throws Exception {
		// No such entry exists, so a FileNotFoundException is expected.
		jarBundle().getInputStream("META-INF/tests/missing.launch");
	}
}

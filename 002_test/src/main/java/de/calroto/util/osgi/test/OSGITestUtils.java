package de.calroto.util.osgi.test;

import de.fhg.igd.osgi.util.OsgiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.junit.Assert;

public class OSGITestUtils {

	/**
	 * Fails the assertion unless the condition becomes true before OsgiUtils.waitUntil gives up
	 * after the timeout.
	 */
	public static void assertTrueUntil(OsgiUtils.Condition condition, int timeout) {
		Assert.assertTrue(OsgiUtils.waitUntil(condition, timeout));
	}
	
	public static void assertTrueUntil(OsgiUtils.Condition condition, int timeout, String message) {
		Assert.assertTrue(message, OsgiUtils.waitUntil(condition, timeout));
	}
	
	/**
	 * <p>
	 * Uncompresses a GZIP-archived file to a temporary location.
	 * </p>
	 * @param url an URL referencing a GZIP file
	 * @return an URL referencing the unzipped file
	 * @throws Exception if reading or writing the file fails
	 */
	public static URL uncompressFile(URL url) throws Exception {
		InputStream                             urlis  = url.openStream();
		GZIPInputStream                        gzis   = new GZIPInputStream(urlis);
		BufferedInputStream                       bis   = new BufferedInputStream(gzis);
		    
		// For "/data/sample.xml.gz" this gives the prefix "sample-" and the suffix ".xml". The
		// search starting at length-4 skips the ".gz" dot.
		String fn = url.getFile();
		int dot = fn.lastIndexOf(".");
		String ext = fn.substring(dot + 1);
		if (ext != null && ext.equalsIgnoreCase("gz")) {
			dot = fn.lastIndexOf(".", fn.length() - 4);
			ext = fn.substring(dot + 1);
			if (ext != null && ext.toLowerCase().endsWith(".gz") )
				ext = ext.substring(0, ext.length() - 3);
		}
		if (ext == null)
			ext = "tmp";
		if (dot != -1)
			fn = fn.substring(0, dot) + "-";
		// createTempFile rejects prefixes shorter than three characters.
		File dstFile = File.createTempFile(fn.substring(fn.lastIndexOf("/") + 1), "." + ext);
		dstFile.deleteOnExit();
		URL exportFile = dstFile.toURI().toURL();
		FileOutputStream fos = new FileOutputStream(dstFile);
		try {
			// The decompressed data is copied in 1 MiB chunks.
			byte[] buf = new byte[1024 * 1024];
			int read = -1;
			while ((read = bis.read(buf)) != -1)
				fos.write(buf, 0, read);
			fos.flush();
		} finally {
			fos.close();
			// closing the buffered stream closes the gzip and URL streams under it
			bis.close();
		}
		return exportFile;
	}
	
}

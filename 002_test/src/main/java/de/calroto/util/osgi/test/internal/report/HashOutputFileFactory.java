package de.calroto.util.osgi.test.internal.report;

import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * OutputFileFactory that sets the filenames to hashed names
 * 
 */
public class HashOutputFileFactory extends SimpleOutputFileFactory implements
		OutputFileFactory {

	/**
	 * Constructor
	 * 
	 * @param outputDirectory
	 *            Directory in which the output file shall be written
	 * @param extension
	 *            Extension of the output files
	 */
	public HashOutputFileFactory(File outputDirectory, String extension) {
		super(outputDirectory, extension);
	}

	/**
	 * Hashes the name from the superclass, so an output file gets a fixed-length name of 40 hex
	 * digits plus the extension, whatever the configuration name looks like.
	 */
	@Override
	protected String createFilename(TestConfiguration config) {
		String filename = super.createFilename(config);
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Could not find SHA digest algorithm");
		}
		// Uses the platform default charset, so the hash for a non-ASCII name can differ between
		// machines.
		md.update(filename.getBytes());

		String result = "";
		for (byte digestByte : md.digest()) {
			String hex = Integer.toHexString(digestByte & 0xFF);
			// Pads to two digits so each byte gives exactly two characters. For example, byte 0x0A
			// gives "a" and becomes "0a".
			if (hex.length() == 1) {
				hex = new StringBuilder("0").append(hex).toString();
			}
			result += hex;
		}

		return new StringBuilder(result).append(_extension).toString();
	}

}

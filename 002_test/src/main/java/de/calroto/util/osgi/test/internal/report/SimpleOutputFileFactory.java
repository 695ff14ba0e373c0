package de.calroto.util.osgi.test.internal.report;

import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Simple OutputFileFactory that adds a prefix and a suffix to the input file
 * names.
 * 
 * 
 */
public class SimpleOutputFileFactory implements OutputFileFactory {

	protected final File _outputDirectory;

	protected final String _extension;

	/**
	 * Constructor
	 * 
	 * @param outputDirectory
	 *            Directory in which the output file shall be written
	 * @param extension
	 *            Extension of the output files
	 */
	public SimpleOutputFileFactory(File outputDirectory, String extension) {
		_outputDirectory = outputDirectory;
		// Normalizes the extension so a leading dot is present exactly once: "xml" and ".xml" both
		// become ".xml". A null extension throws NullPointerException.
		if (!extension.startsWith(".")) {
			_extension = new StringBuilder(".").append(extension).toString();
		} else {
			_extension = extension;
		}
	}

	/**
	 * Creates a filename based on the input file name
	 * 
	 * @param config
	 *            Test configuration
	 * @return Filename of the output file
	 */
	protected String createFilename(TestConfiguration config) {
		// For example, a configuration named "core" with the extension ".xml" gives
		// "TEST-core.xml".
		return new StringBuilder("TEST-").append(config.getName()).append(
				_extension).toString();
	}

	@Override
	public File createFile(TestConfiguration config) throws IOException {
		String filename = createFilename(config);
		File outputFile = new File(_outputDirectory, filename);
		// The result of createNewFile is ignored, so an existing file is reused rather than
		// reported. The directory must already exist, or this throws IOException.
		outputFile.createNewFile();
		return outputFile;
	}

}

package de.calroto.util.osgi.test.internal.report;

import de.calroto.util.osgi.test.internal.config.TestConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Factory that creates output files
 * 
 */
public interface OutputFileFactory {

	/**
	 * Creates the actual output file
	 * 
	 * @param config
	 *            Test configuration
	 * @return Output file
	 * @throws IOException
	 *             If creating file failed
	 */
	File createFile(TestConfiguration config) throws IOException;

}

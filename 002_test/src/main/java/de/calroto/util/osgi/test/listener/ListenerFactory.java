package de.calroto.util.osgi.test.listener;

import java.io.OutputStream;

import org.junit.runner.notification.RunListener;

/**
 * Factory for creating RunListeners based on a name specifying the RunListener
 * type
 * 
 */
public class ListenerFactory {

	/**
	 * Identifier for TextRunListener
	 */
	public static final String PLAIN = "plain";

	/**
	 * Identifier for XmlRunListener
	 */
	public static final String XML = "xml";

	/**
	 * Creates a new RunListener based on the given type and OutputStream
	 * 
	 * @param name
	 *            Name of the RunListener type
	 * @param out
	 *            OutputStream to write
	 * @return New RunListener
	 */
	public static RunListener createRunListener(String name, OutputStream out) {
		// Names match ignoring case, so "XML" and "Plain" are accepted. A null name throws
		// NullPointerException.
		if (name.equalsIgnoreCase(PLAIN)) {
			return new TextRunListener(out);
		} else if (name.equalsIgnoreCase(XML)) {
			return new XmlRunListener(out);
		} else {
			// There is no fallback listener, so callers must pass one of the two constants.
			throw new IllegalArgumentException("Unknown listener: " + name);
		}
	}
}

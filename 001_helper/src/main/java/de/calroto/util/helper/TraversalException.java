/*
 * Unchecked exception that the traversal classes throw, often wrapping a reflection error, and
 * rethrow unwrapped when a visit or transform method raises it.
 */
package de.calroto.util.helper;

public class TraversalException extends RuntimeException {
	private static final long serialVersionUID = 2390577791484275214L;
	public TraversalException(String message, Throwable cause) { super(message, cause); }
	public TraversalException(String message) { super(message); }
	public TraversalException(Throwable cause) { super(cause); }
}

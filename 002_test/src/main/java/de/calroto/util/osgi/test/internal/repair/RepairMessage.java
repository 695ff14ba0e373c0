package de.calroto.util.osgi.test.internal.repair;

/**
 * Message describing a repair action
 * 
 */
public abstract class RepairMessage {

	/**
	 * @return Message describing the action
	 */
	public abstract String getMessage();

	/**
	 * Lets messages be printed or logged directly as their text.
	 */
	@Override
	public String toString() {
		return getMessage();
	}

}

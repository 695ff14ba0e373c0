/*
 * Repair message reporting that a missing bundle was added; equality and hashing use only the
 * bundle name, so two reports for the same bundle compare equal.
 */
package de.calroto.util.osgi.test.internal.repair;

/**
 * Message that a missing bundle has been added
 * 
 */
public class AddBundleMessage extends RepairMessage {

	private String _bundleName;

	/**
	 * Constructor
	 * 
	 * @param bundleName
	 *            Name of the added bundle
	 */
	public AddBundleMessage(String bundleName) {
		_bundleName = bundleName;
	}

	@Override
	public String getMessage() {
		// A null bundle name yields "Added missing bundle null".
		return new StringBuilder("Added missing bundle ").append(_bundleName).toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_bundleName == null) ? 0 : _bundleName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so a subclass instance with the same bundle name also counts as equal.
		if (!(obj instanceof AddBundleMessage))
			return false;
		AddBundleMessage other = (AddBundleMessage) obj;
		if (_bundleName == null) {
			if (other._bundleName != null)
				return false;
		} else if (!_bundleName.equals(other._bundleName))
			return false;
		return true;
	}

}

package de.calroto.util.helper;

/**
 * The defined case of {@link Maybe}: it holds one value, which may be null.
 */
public class Just<T> extends Maybe<T> {
	/**
	 * May be null: a Just holding null is still defined, unlike Maybe.valueOf(null).
	 */
	private final T _value;

	public Just(T value) {
		_value = value;
	}

	@Override
	public T get() {
		return _value;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}

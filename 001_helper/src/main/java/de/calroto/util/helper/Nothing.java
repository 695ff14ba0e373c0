package de.calroto.util.helper;

import java.util.NoSuchElementException;

/**
 * The empty case of {@link Maybe}: it holds no value.
 */
public class Nothing<T> extends Maybe<T> {

	@Override
	public T get() {
		// Callers check isEmpty, or use getOrElse or orNull; get here always throws.
		throw new NoSuchElementException("Nothing holds no value");
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}

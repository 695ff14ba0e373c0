/*
 * Callback that consumes a value and returns nothing.
 */
package de.calroto.util.helper;

public interface Procedure<T> {
	public void call(T value);
}

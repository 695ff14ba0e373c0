package de.calroto.util.helper;

/**
 * Two values held together, such as a transform's result kind and the object it produced.
 */
public class Pair<A, B> {
	/**
	 * Set once in the constructor; either value may be null, nothing checks.
	 */
	private final A _first;
	private final B _second;

	public Pair(A first, B second) {
		_first = first;
		_second = second;
	}

	public A getFirst() {
		return _first;
	}

	public B getSecond() {
		return _second;
	}
}

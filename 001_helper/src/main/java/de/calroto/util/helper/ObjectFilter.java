/*
 * Predicate that decides whether an object is accepted.
 */
package de.calroto.util.helper;

public interface ObjectFilter {
	public boolean accept(Object object);
}

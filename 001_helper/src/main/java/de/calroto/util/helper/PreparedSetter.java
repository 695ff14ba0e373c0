/*
 * Writes a given value into a given object, with reflection-style exceptions.
 */
package de.calroto.util.helper;

import java.lang.reflect.InvocationTargetException;

public interface PreparedSetter {
	public void invoke(Object object,Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
}

/*
 * Reads a value from a given object and reports that value's declared type.
 */
package de.calroto.util.helper;

import java.lang.reflect.InvocationTargetException;

public interface PreparedGetter {
	public Object invoke(Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	public Class<?> getReturnType();
}

package de.calroto.util.helper;

import com.google.common.primitives.Primitives;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Reflective lookups and copies used by the visitors and transformers.
 */
public abstract class ReflectionHelper {

	private ReflectionHelper() {
		// do not instantiate
	}

	/**
	 * Returns the most specific of the candidates that clazz is assignable to, or null when none
	 * is. Interface candidates count only when interfaces is true.
	 */
	public static Class<?> findMostSpecificMatch(Class<?> clazz, Collection<Class<?>> candidates, boolean interfaces) {
		Class<?> best = null;
		for (Class<?> candidate : candidates) {
			if ((interfaces || !candidate.isInterface()) && candidate.isAssignableFrom(clazz)
					&& (best == null || best.isAssignableFrom(candidate))) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Returns the wrapper class of a primitive or wrapper type, else null.
	 */
	public static Class<?> asWrapper(Class<?> clazz) {
		// Both int.class and Integer.class give Integer.class; String.class gives null.
		if (clazz.isPrimitive() || Primitives.isWrapperType(clazz)) {
			return Primitives.wrap(clazz);
		}
		return null;
	}

	/**
	 * Makes a shallow copy: an array is copied element by element, any other object through the
	 * most specific clone method of its class. Object's own clone method, which Java 17 keeps
	 * inaccessible, counts as none.
	 */
	public static Object cloneAnyObject(Object o) throws CloneNotSupportedException {
		Class<?> clazz = o.getClass();
		// The elements are not copied deeply: object arrays share their elements, and primitive
		// arrays copy their values.
		if (clazz.isArray()) {
			int length = Array.getLength(o);
			Object copy = Array.newInstance(clazz.getComponentType(), length);
			System.arraycopy(o, 0, copy, 0, length);
			return copy;
		}
		// Walks up from the object's own class, so the clone declared lowest in the hierarchy is
		// the one called.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method clone = c.getDeclaredMethod("clone");
				clone.setAccessible(true);
				return clone.invoke(o);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (InvocationTargetException e) {
				// A refusal from the clone method itself keeps its checked type; any other failure
				// inside clone becomes a TraversalException.
				if (e.getCause() instanceof CloneNotSupportedException) {
					throw (CloneNotSupportedException) e.getCause();
				}
				throw new TraversalException(e.getCause());
			} catch (Exception e) {
				// the clone method cannot be made accessible
				CloneNotSupportedException cnse = new CloneNotSupportedException(clazz.getName());
				cnse.initCause(e);
				throw cnse;
			}
		}
		throw new CloneNotSupportedException(clazz.getName());
	}

	/**
	 * Sets a property through its setter <code>set&lt;Name&gt;(type)</code>.
	 *
	 * @throws NoSuchMethodException where the class has no such public setter
	 */
	public static void setDeepProperty(Object target, String name, Object value, Class<?> type)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A name "value" becomes setValue. An empty name fails at charAt. getMethod finds only a
		// public setter whose parameter is exactly the given type.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		target.getClass().getMethod(setter, type).invoke(target, value);
	}
}

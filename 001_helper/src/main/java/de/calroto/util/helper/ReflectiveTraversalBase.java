/*
 * Holds the object filter and the two field switches that both traversals consult, and builds and
 * queries maps from a method's first parameter type to that method. fillTraversalMethods collects
 * methods up the class chain; findTraversalMethod returns one best match and remembers it under
 * the queried class, while findTraversalMethods returns every method whose type fits.
 */
package de.calroto.util.helper;

import com.google.common.base.Predicate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Superclass for ReflectiveVisitor and ReflectiveTransformer.
 * Contains fields for controlling the reflectively traversal and
 * methods for filtering unwanted objects and fields and finding
 * visitor/transform methods.
 *
 */
public class ReflectiveTraversalBase {
	/**
	 * A null filter accepts every object.
	 */
	protected ObjectFilter _filter=null;
	/**
	 * With the defaults, fields of java.* classes and static fields are skipped.
	 */
	protected boolean _visitJavaFields = false;
	protected boolean _visitStaticFields = false;

	public ReflectiveTraversalBase() {}

	protected ReflectiveTraversalBase(ObjectFilter filter) { _filter = filter; }

	protected ReflectiveTraversalBase(boolean visitStaticFields, boolean visitJavaFields) {
		_visitStaticFields = visitStaticFields;
		_visitJavaFields = visitJavaFields;
	}

	protected ReflectiveTraversalBase(ObjectFilter filter, boolean visitStaticFields, boolean visitJavaFields) {
		_filter = filter;
		_visitStaticFields = visitStaticFields;
		_visitJavaFields = visitJavaFields;
	}

	/**
	 * Example: java.util.ArrayList is a java class, so it is walkable only with _visitJavaFields;
	 * Map.Entry implementations stay walkable either way, and String never is.
	 */
	protected boolean testFieldClass(Class<?> clazz) {
		boolean javaClass = clazz.getName().startsWith("java.");
		boolean walkable = _visitJavaFields || !javaClass || Map.Entry.class.isAssignableFrom(clazz);
		if(clazz == String.class || !walkable) return false;
		return true;
	}

	protected boolean testField(final Field f) {
		Class<?> type = f.getType();
		int modifiers = f.getModifiers();
		// Rejects primitive-typed, synthetic and transient fields, and static ones unless enabled.
		boolean bad = type.isPrimitive() || type.isSynthetic() || f.isSynthetic() || Modifier.isTransient(modifiers) || (!_visitStaticFields && Modifier.isStatic(modifiers));
		return !bad;
	}

	protected boolean testObjectClass(Class<?> clazz) {
		return true;
	}

	protected boolean testObject(final Object obj) {
		if(_filter!=null && !_filter.accept(obj)) {
			return false;
		}
		return true;
	}

	/**
	 * Exact key first, then the best match, which is stored under clazz so that the passed map
	 * changes and the next lookup hits directly; a miss is not stored.
	 */
	protected static Method findTraversalMethod(Class<?> clazz, Map<Class<?>,Method> traversalMethods) {
		if(clazz==null) return null;

		Method m = traversalMethods.get(clazz);
		if(m!=null) return m;

		Class<?> bestMatch = ReflectionHelper.findMostSpecificMatch(clazz, traversalMethods.keySet(), true);
		if(bestMatch != null) {
			m = traversalMethods.get(bestMatch);
			traversalMethods.put(clazz,m);
			return m;
		} else {
			return null;
		}
	}
	
	protected static Collection<Method> findTraversalMethods(Class<?> clazz, Map<Class<?>,Method> traversalMethods, Map<Class<?>,Collection<Method>> cache) {
		if(clazz==null) return null;

		if(cache!=null) {
			Collection<Method> c = cache.get(clazz);
			if(c!=null) return c;
		}

		ArrayList<Method> methods = new ArrayList<Method>();
		for(Map.Entry<Class<?>,Method> e : traversalMethods.entrySet()) {
			if(e.getKey().isAssignableFrom(clazz)) {
				methods.add(e.getValue());
			}
		}

		// An empty result is stored as null, which the cache check reads as a miss, so such a
		// class is searched again on each call.
		if(methods.isEmpty()) {
			methods = null;
		} else {
			methods.trimToSize();
		}

		if(cache!=null) cache.put(clazz,methods);
		return methods;
	}

	/**
	 * Walks from clazz up to, but excluding, topClass and Object, taking methods with one to three
	 * parameters. Superclass entries are put later, so for the same first parameter type the
	 * superclass method wins.
	 */
	protected static void fillTraversalMethods(Class<?> clazz, Class<?> topClass, String methodName, Map<Class<?>,Method> result) {
		if(clazz==topClass || clazz==Object.class) return;
		for(Method m : clazz.getDeclaredMethods()) {
			Class[] types = m.getParameterTypes();
			if(types.length<1 || types.length>3) continue;
			if(m.getName().equals(methodName)) {
				result.put(types[0],m);
			}
		}
		fillTraversalMethods(clazz.getSuperclass(),topClass,methodName,result);
	}

	protected static void fillTraversalMethods(Class<?> clazz, Class<?> topClass, Predicate<Method> predicate, Map<Class<?>,Method> result) {
		if(clazz==topClass || clazz==Object.class) return;
		for(Method m : clazz.getDeclaredMethods()) {
			Class[] types = m.getParameterTypes();
			// Unlike the name-based variant, private methods are skipped and any parameter count
			// from one up is accepted.
			if(Modifier.isPrivate(m.getModifiers())) continue;
			if(types.length==0) continue; //need one argument at least
			if(predicate.apply(m)) {
				result.put(types[0],m);
			}
		}
		fillTraversalMethods(clazz.getSuperclass(),topClass,predicate,result);
	}
}

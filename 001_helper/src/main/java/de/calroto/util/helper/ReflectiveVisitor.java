/*
 * Walks an object graph depth-first by reflection and calls visit methods that subclasses declare,
 * keyed by their first parameter type. Each unseen object gets its matching visit method or
 * methods; if none ran, collections, maps (as entry sets) and arrays are expanded element by
 * element, and non-containers have their fields walked; visitAfter methods run last.
 * acceptInitialize fills the method maps and supplies the VisitorContext whose identity set
 * records visited objects.
 */
package de.calroto.util.helper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReflectiveVisitor extends ReflectiveTraversalBase {
	private Map<Class<?>,Method> _visitMethods = new HashMap<Class<?>,Method>();
	private Map<Class<?>,Method> _visitAfterMethods = new HashMap<Class<?>,Method>();
	/**
	 * When true, every visit method whose type fits is called, not just the most specific.
	 */
	boolean _visitAll = false;

	/**
	 * The identity set counts equal but distinct objects separately; reusing one context across
	 * accept calls skips objects seen in earlier calls.
	 */
	public static class VisitorContext {
		private Set<Object> _visited = new IdentityHashSet<Object>();
		Set<Object> getVisited() { return _visited; }
	}

	public ReflectiveVisitor() {
		super();
	}

	public ReflectiveVisitor(ObjectFilter filter) {
		super(filter);
	}

	public ReflectiveVisitor(boolean isStatic, boolean isJava) {
		super(isStatic, isJava);
	}

	public ReflectiveVisitor(boolean isStatic, boolean isJava, boolean visitAll) {
		super(isStatic, isJava);
		_visitAll = visitAll;
	}

	@Override
	protected boolean testObjectClass(Class<?> clazz) {
		// Arrays of primitives are skipped whole.
		return !(clazz.isArray() && clazz.getComponentType().isPrimitive());
	}

	public VisitorContext acceptInitialize() {
		// The maps are filled only while _visitMethods is empty, taking methods from the concrete
		// class up to, but excluding, ReflectiveVisitor.
		if(_visitMethods.size()==0) {
			fillTraversalMethods(getClass(),ReflectiveVisitor.class,"visit",_visitMethods);
			fillTraversalMethods(getClass(),ReflectiveVisitor.class,"visitAfter",_visitAfterMethods);
		}
		return new VisitorContext();
	}

	public void accept(Object o) {
		accept(o,acceptInitialize());
	}

	/**
	 * A context made without acceptInitialize leaves the maps as they are, so with empty maps no
	 * visit method runs.
	 */
	public void accept(Object o,VisitorContext ctx) {
		if(ctx==null) throw new IllegalArgumentException("VisitorContext must not be null");
		accept(o,null,null,ctx.getVisited(),false);
	}

	@SuppressWarnings("unchecked")
	private void accept(Object o, String name, Object parent, Set<Object> visited, boolean boxed) {
		if(o==null) return;

		Class<?> clazz = o.getClass();
		if(!(testObjectClass(clazz) && testObject(o))) return;

		// Boxed values bypass the visited set and are neither expanded nor field-walked; only
		// their visit methods run.
		if(!boxed) {
			if(visited.contains(o)) return;
			else visited.add(o);
		}

		boolean invoked = invokeVisitors(o,name,parent,_visitMethods);
		boolean isCollection = false;

		// A visit method that handles a container stops its expansion, while the fields of a
		// handled non-container are still walked.
		if(!boxed && !invoked) {
			if(Collection.class.isAssignableFrom(clazz)) {
				acceptCollection((Collection<?>)o,name,visited);
				isCollection=true;
			} else if(Map.class.isAssignableFrom(clazz)) {
				acceptCollection(((Map<?,?>)o).entrySet(),name,visited);
				isCollection=true;
			} else if(clazz.isArray()) {
				acceptArray(o,name,visited);
				isCollection=true;
			}
		}

		if(!boxed && !isCollection && testFieldClass(clazz)) {
			acceptFields(o,clazz,visited);
		}
		
		// Runs for every accepted object, containers included.
		invokeVisitors(o,name,parent,_visitAfterMethods);
	}

	private void acceptFields(Object o, Class<?> cls, Set<Object> visited) {
		if(cls!=Object.class) {
			// Superclass fields are visited before declared ones.
			acceptFields(o,cls.getSuperclass(),visited);
		}

		for(Field f : cls.getDeclaredFields()) {
			if(!testField(f)) continue;

			String name;
			Object v;

			boolean accessible = f.isAccessible();
			f.setAccessible(true);
			try {
				v = f.get(o);
				name = f.getName();
				if(name.charAt(0)=='_') name = name.substring(1);
			}
			catch(TraversalException e) { throw e; }
			catch(Exception e) {
				throw new TraversalException("Could not access field \""+f.getName()+"\" of class \""+cls.getCanonicalName()+"\"",e);
			} finally {
				f.setAccessible(accessible);
			}
			try {
				accept(v,name,o,visited,f.getType().isPrimitive());
			} catch(TraversalException e) { throw e;
			} catch(Exception e) {
				throw new TraversalException("Exception visiting field \""+f.getName()+"\" of class "+cls.getCanonicalName(),e);
			}
		}
	}

	private void acceptCollection(Collection<?> coll, String name, Set<Object> visited) {
		// For maps the parent is the entry set and each element is a Map.Entry, whose fields
		// testFieldClass lets through.
		for(Object o : coll) accept(o,name,coll,visited,false);
	}

	private void acceptArray(Object arr, String name, Set<Object> visited) {
		int l=Array.getLength(arr);
		boolean primitive = arr.getClass().getComponentType().isPrimitive();
		// Every element gets the array's name and the array as parent.
		for(int i=0;i<l;i++) accept(Array.get(arr,i),name,arr,visited,primitive);
	}

	private boolean invokeVisitors(Object o, String name, Object parent, Map<Class<?>,Method> visitMethods) {
		if(_visitAll) {
			return invokeAllVisits(o,name,parent,visitMethods);
		} else {
			return invokeVisit(o,name,parent,visitMethods);
		}
	}

	private boolean invokeVisit(Object o, String name, Object parent, Map<Class<?>,Method> visitMethods) {
		Method m = findTraversalMethod(o.getClass(),visitMethods);
		if(m==null) return false;
		invokeMethod(o,name,parent,m);
		return true;
	}

	private boolean invokeAllVisits(Object o, String name, Object parent, Map<Class<?>,Method> visitMethods) {
		// No cache is passed, so the list is rebuilt on every call.
		Collection<Method> methods = findTraversalMethods(o.getClass(), visitMethods,null);
		if(methods==null) return false;
		for(Method m : methods) {
			invokeMethod(o,name,parent,m);
		}
		return true;
	}

	private void invokeMethod(Object o, String name, Object parent, Method m) {
		boolean accessible = m.isAccessible();
		m.setAccessible(true);
		try {
			Class[] types = m.getParameterTypes();
			// Arguments follow the parameter count: one passes the object, two add the name, three
			// or more add the parent. A TraversalException from the visit method is rethrown
			// unwrapped.
			if(types.length==1) {
				m.invoke(this,o);
			} else if(types.length==2) {
				m.invoke(this,o,name);
			} else {
				m.invoke(this,o,name,parent);
			}
		} catch(Exception e) {
			if(e instanceof InvocationTargetException && e.getCause() instanceof TraversalException) throw (TraversalException)e.getCause();
			throw new TraversalException("Exception from visit invokation: "+e.getMessage()+" Method: "+m.getName()+" ("+m.toGenericString()+")",e);
		} finally {
			m.setAccessible(accessible);
		}
	}
}

/*
 * Rebuilds an object graph by reflection: doTransformMap starts a recursive walk in which each
 * object first goes to a deep transform method, then to a shallow one, then, for arrays,
 * collections and maps, to transformCollection; otherwise its fields are walked. Subclasses fill
 * the three method maps in findTransformMethods, which each constructor calls after the base
 * constructor has set the filter and switches. An identity map passed through every call records
 * each original and its result, so an object is transformed once and cycles end. Changed field
 * values are written back through ReflectionHelper.setDeepProperty or a direct field write, and
 * the methods in _transformCompleteMethods run once an object has been transformed.
 */
package de.calroto.util.helper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class ReflectiveTransformer extends ReflectiveTraversalBase {
	/**
	 * Static, so every instance shares it; isTransformableCollection sets it to Collection and Map
	 * on first use.
	 */
	protected static Collection<Class<?>> collectionClasses = null;

	/**
	 * Each map is keyed by a method's first parameter type; findTraversalMethod adds an entry for
	 * every subclass it resolves, so these maps also act as lookup caches.
	 */
	protected Map<Class<?>,Method> _shallowTransformMethods;
	protected Map<Class<?>,Method> _deepTransformMethods;
	protected Map<Class<?>,Method> _transformCompleteMethods;
	/**
	 * Holds, for each runtime class, every complete method whose key type is assignable from it.
	 */
	private Map<Class<?>,Collection<Method>> _transformCompleteMethodsCache = new HashMap<Class<?>,Collection<Method>>();

	/**
	 * Result for null input: nothing changed and the value is null.
	 */
	protected static final Pair<TransformResult,Object> _nullPair = new Pair<TransformResult,Object>(TransformResult.NONE,null);

	/**
	 * NONE keeps the object, TRANSFORMED_SHALLOW replaces it but still walks the replacement's
	 * fields, and TRANSFORMED_DEEP replaces it and stops there.
	 */
	protected enum TransformResult {
		NONE, TRANSFORMED_SHALLOW, TRANSFORMED_DEEP
	};

	public ReflectiveTransformer() {
		super();
		findTransformMethods();
	}

	public ReflectiveTransformer(ObjectFilter filter) {
		super(filter);
		findTransformMethods();
	}

	public ReflectiveTransformer(boolean isStatic, boolean isJava) {
		super(isStatic,isJava);
		findTransformMethods();
	}

	public Object doTransform(Object o) {
		return doTransformMap(o).getFirst();
	}

	public Pair<Object,Map<Object,Object>> doTransformMap(Object o) {
		// Keyed by identity, so two equal but distinct originals are transformed separately.
		Map<Object,Object> transformed = MapHelper.surjectiveMapFrom(new IdentityHashMap<Object,Object>());
		return new Pair<Object,Map<Object,Object>>(transform(o,null,null,transformed).getSecond(),transformed);
	}

	protected abstract void findTransformMethods();

	protected Pair<TransformResult,Object> transform(Object o, String prop_name, Object parent, Map<Object,Object> transformed) {
		if(o==null) return _nullPair;
		boolean isCollection = isTransformableCollection(o,prop_name,parent);
		// Collections bypass the class test and the filter; other rejected objects come back
		// unchanged and are not recorded.
		if(!isCollection && !(testObjectClass(o.getClass()) && testObject(o))) {
			return new Pair<TransformResult,Object>(TransformResult.NONE,o);
		}
		// An object seen before returns its earlier result as DEEP, or as NONE when that result is
		// the object itself, so cycles and shared references are not transformed twice and their
		// fields are not walked again.
		if(transformed.containsKey(o)) {
			Object earlier = transformed.get(o);
			return new Pair<TransformResult,Object>(earlier==o ? TransformResult.NONE : TransformResult.TRANSFORMED_DEEP,earlier);
		}
		// Deep methods take priority; shallow methods get forceTransform true only for
		// non-collections.
		Pair<TransformResult,Object> res = invokeTransform(o,prop_name,parent,_deepTransformMethods,TransformResult.TRANSFORMED_DEEP,false);
		if(res.getFirst()==TransformResult.NONE) {
			res = invokeTransform(o,prop_name,parent,_shallowTransformMethods,TransformResult.TRANSFORMED_SHALLOW,!isCollection);
		}
		TransformResult tr = res.getFirst();
		// transformCollection runs only when no transform method handled the container.
		if(isCollection && tr==TransformResult.NONE) {
			res = transformCollection(o,prop_name,parent,transformed);
			tr = res.getFirst();
		}
		if(tr!=TransformResult.NONE) {
			// Fails if the recursion has already recorded a different result for this original.
			Object prev = transformed.put(o,res.getSecond());
			if(prev!=null && prev!=res.getSecond()) {
				throw new TraversalException("transform inconsistency occurred");
			}
			o = res.getSecond();
		}
		if(o!=null) {
			// Fields are walked only for non-containers that were not deeply transformed; after a
			// shallow transform the walk runs over the replacement.
			if(!isCollection && (tr==TransformResult.TRANSFORMED_SHALLOW || tr==TransformResult.NONE)) {
				Class<?> clazz = o.getClass();
				if(testFieldClass(clazz)) {
					// An object that no transform replaced stands for itself while its fields are
					// walked, so a cycle back to it ends there; a copy made for the field writes
					// takes its place afterwards.
					if(tr==TransformResult.NONE) transformed.put(o,o);
					Pair<TransformResult,Object> tfr = transformFields(o,clazz,transformed);
					if(tfr.getFirst()!=TransformResult.NONE) {
						// Only an untouched original is remapped, to the copy that
						// preSetFieldValue supplied.
						if(tr==TransformResult.NONE) {
							transformed.remove(o);
							transformed.put(o,tfr.getSecond());
						}
						res = tfr;
						o = res.getSecond();
					}
				}
			}

			// tr still holds the result of the transform or collection step, so a change made only
			// by field writes does not run the complete methods.
			if(tr!=TransformResult.NONE) {
				invokeNonTransform(o,prop_name,parent,_transformCompleteMethods);
			}
		}
		return res;
	}

	/**
	 * Recurses to the superclass first, so inherited fields are handled before declared ones, and
	 * a copy made in an earlier step is what later fields are written into. The result is NONE
	 * unless preSetFieldValue returned a replacement.
	 */
	private Pair<TransformResult,Object> transformFields(Object o, Class<?> cls, Map<Object,Object> transformed) {
		Pair<TransformResult,Object> overallres=_nullPair;
		if(cls!=Object.class) {
			Pair<TransformResult,Object> tfr = transformFields(o,cls.getSuperclass(),transformed);
			if(tfr.getFirst()!=TransformResult.NONE) {
				overallres = tfr;
				o = tfr.getSecond();
			}
		}

		for(Field f : cls.getDeclaredFields()) {
			TransformResult tr = fieldTransformation(f);
			if(tr!=TransformResult.NONE) {
				String name;
				Object v;

				boolean accessible = f.isAccessible();
				f.setAccessible(true);
				try {
					v = f.get(o);
					name = f.getName();
					// With the leading underscore stripped, the name serves as the property name
					// for the setter write and is passed on to transform methods.
					if(name.charAt(0)=='_') name = name.substring(1);
					Pair<TransformResult,Object> res;
					switch(tr) {
					case TRANSFORMED_SHALLOW:
						// A shallow field is not walked; only a value already recorded in the map
						// is substituted, otherwise the field keeps its value.
						Object replacement = transformed.get(v);
						if(replacement!=null) {
							res = new Pair<TransformResult,Object>(TransformResult.TRANSFORMED_SHALLOW,replacement);
						} else {
							continue;
						}
						break;
					case TRANSFORMED_DEEP:
						res = transform(v,name,o,transformed);
						break;
					default:
						throw new IllegalStateException("unhandled TransformResult "+tr);
					}
					if(res.getFirst()==TransformResult.NONE) continue;
					// The same object needs no write.
					if(res.getSecond()==v) continue;

					// preSetFieldValue is asked once, before the first write, so a subclass can
					// swap in a copy that receives this and all later writes.
					if(overallres.getFirst()==TransformResult.NONE) {
						Pair<TransformResult,Object> sfr = preSetFieldValue(o);
						if(sfr.getFirst()!=TransformResult.NONE) {
							overallres = sfr;
							o=sfr.getSecond();
						}
					}
					// Setter-style write first; if no such method or no access, the field itself
					// is set, while an exception thrown inside the setter is wrapped.
					try {
						ReflectionHelper.setDeepProperty(o,name,res.getSecond(),f.getType());
					} catch (NoSuchMethodException e) {
						f.set(o,res.getSecond());
					} catch (IllegalAccessException e) {
						f.set(o,res.getSecond());
					} catch (InvocationTargetException e) {
						throw new TraversalException(e);
					}
				} catch(TraversalException e) {
					throw e;
				} catch (IllegalAccessException e) {
					throw new TraversalException("Could not change field \""+f.getName()+"\" of class "+cls.getCanonicalName(),e);
				} catch(Throwable e) {
					throw new TraversalException(e);
				} finally {
					// Restores the field's earlier accessibility even when the write fails.
					f.setAccessible(accessible);
				}
			}
		}
		return overallres;
	}

	/**
	 * Default keeps the original, so fields are written into the object being walked.
	 */
	protected Pair<TransformResult,Object> preSetFieldValue(Object o) {
		return _nullPair;
	}

	/**
	 * Default deep-walks every field that testField accepts.
	 */
	protected TransformResult fieldTransformation(Field f) {
		return testField(f) ? TransformResult.TRANSFORMED_DEEP : TransformResult.NONE;
	}

	/**
	 * Resolves the method by runtime class; a method declared to return Pair supplies its own
	 * result kind, any other return value is wrapped with transformResult.
	 */
	protected Pair<TransformResult,Object> invokeTransform(Object o, String name, Object parent, Map<Class<?>,Method> transformMethods, TransformResult transformResult, boolean forceTransform) {
		Method m = findTraversalMethod(o.getClass(),transformMethods);
		if(m==null) return _nullPair;

		Object result = invokeTransformMethod(m,o,name,parent,forceTransform);

		if(m.getReturnType()==Pair.class) {
			return (Pair<TransformResult,Object>) result; //blindly trusting...
		} else {
			return new Pair<TransformResult,Object>(transformResult,result);
		}
	}

	/**
	 * Arguments follow the parameter count: one passes the object, two add the name, three add the
	 * parent, more add forceTransform. A TraversalException thrown inside the method is rethrown
	 * unwrapped.
	 */
	private Object invokeTransformMethod(Method method, Object o, String name, Object parent, boolean forceTransform) {
		boolean accessible = method.isAccessible();
		method.setAccessible(true);
		Object result = null;
		try {
			Class[] types = method.getParameterTypes();
			if(types.length==1) {
				result = method.invoke(this,o);
			} else if(types.length==2) {
				result = method.invoke(this,o,name);
			} else if(types.length==3) {
				result = method.invoke(this,o,name,parent);
			} else {
				result = method.invoke(this,o,name,parent,forceTransform);
			}
		} catch(Exception e) {
			if(e instanceof InvocationTargetException && e.getCause() instanceof TraversalException) throw (TraversalException)e.getCause();
			throw new TraversalException("Exception from transform method:  "+e.getMessage()+" Method: "+method.getName()+" ("+method.toGenericString()+")",e);
		} finally {
			method.setAccessible(accessible);
		}
		return result;
	}

	protected void invokeNonTransform(Object o, String name, Object parent, Map<Class<?>, Method> methods) {
		// Unlike invokeTransform, this calls every complete method whose key type fits the class,
		// not only the most specific one.
		Collection<Method> mts = findTraversalMethods(o.getClass(), methods,_transformCompleteMethodsCache);
		if(mts==null) return;
		for(Method m : mts) {
			invokeTransformMethod(m,o,name,parent,false);
		}
	}

	protected abstract Pair<TransformResult, Object> transformCollection(Object o, String prop_name, Object parent, Map<Object, Object> transformed);

	protected boolean isTransformableCollection(Object obj, String prop_name, Object parent) {
		if(collectionClasses==null) {
			collectionClasses = Arrays.asList(Collection.class,Map.class);
		}
		// Non-null only for arrays, including arrays of primitives.
		if(obj.getClass().getComponentType()!=null) return true;
		if(ReflectionHelper.findMostSpecificMatch(obj.getClass(),collectionClasses,true)!=null) return true;
		return false;
	}

}

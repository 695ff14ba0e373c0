/*
 * Transforms an object graph in place: every transform method must hand back its own input, so
 * object identities are kept. findTransformMethods sorts the subclass's methods by name into
 * shallow, deep and completion tables and accepts only void or Pair return types. invokeTransform
 * checks each call's result against its input. transformCollection visits the members of arrays,
 * maps and collections without building new containers.
 */
package de.calroto.util.helper;

import com.google.common.base.Predicate;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides core functionality to implement inplace deep transformation of tree
 * structures that produce a result graph that is isomorphic to the input graph.
 */
public class InplaceTransformer extends ReflectiveTransformer {

  @SuppressWarnings({ "unchecked", "rawtypes" })
@Override
protected Pair<TransformResult, Object> transformCollection(final Object o, final String prop_name, final Object parent, final Map<Object,Object> transformed) {

  
    // Arrays of primitives are not walked. They fall through, as do objects that are neither
    // arrays, maps nor collections, and are returned as they are.
    if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
    	
      final int len = Array.getLength(o);
      for (int i = 0; i < len; i++) {
        final Object v = Array.get(o, i);
        // The result is ignored and the slot is never written back; invokeTransform already
        // rejects a result that is not the input itself.
        transform(v, prop_name, parent, transformed);        
      
      }
    } else if (o instanceof Map) {
    	
      final Map<Object,Object> a =  (Map<Object,Object>) o;
      
      // Only values are visited; map keys are left untouched.
      for(final Map.Entry<Object,Object> k : a.entrySet()) {
        transform(k.getValue(), prop_name, parent, transformed);
      }
      
    } else if (o instanceof Collection) {
    	
      final Collection c = (Collection) o;
     
      for (Object i : c) {
        transform(i, prop_name, parent, transformed);
      }
     
    }

    // The container itself is returned, so callers get back the same instance that was passed in.
    return new Pair<TransformResult, Object>(TransformResult.TRANSFORMED_DEEP, o);
  }

  @Override
  protected void findTransformMethods() {
    _shallowTransformMethods = new HashMap<Class<?>,Method>();
    _deepTransformMethods = new HashMap<Class<?>,Method>();
    _transformCompleteMethods = new HashMap<Class<?>,Method>();

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
        new Predicate<Method>() {
          public boolean apply(final Method input) {
            final String name = input.getName();

            if (name.equals("transform") || name.startsWith("transformShallow")) {
              final Class<?> returnType = input.getReturnType();
              // Besides void, only the exact class Pair is accepted. A method declared to return a
              // subclass of Pair is rejected with a TraversalException when the tables are built.
              if (returnType != Void.TYPE && returnType != Pair.class) {
                throw new TraversalException("inplace transform methods must return void or a pair: " + input.toString());
              }

              return true;
            }
            return false;
          }
        }, _shallowTransformMethods);

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
        new Predicate<Method>() {
          public boolean apply(final Method input) {
            final String name = input.getName();
            if (name.startsWith("transformDeep")) {
              final Class<?> returnType = input.getReturnType();
              if (returnType != Void.TYPE && returnType != Pair.class) {
                throw new TraversalException("inplace transform methods must return void: " + input.toString());
              }

              return true;
            }
            return false;
          }
        }, _deepTransformMethods);

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
        new Predicate<Method>() {
          public boolean apply(final Method input) {
            final String name = input.getName();

            if (name.startsWith("transformComplete")) {
              final Class<?> returnType = input.getReturnType();
              if (returnType != Void.TYPE && returnType != Pair.class) {
                throw new TraversalException("transform complete methods must return void: " + input.toString());
              }
              return true;
            }
            return false;
          }
        }, _transformCompleteMethods);

  }

  @Override
  protected Pair<TransformResult, Object> invokeTransform(final Object o, final String name, final Object parent, final Map<Class<?>,Method> transformMethods, final TransformResult tr, final boolean forceTransform) {
    final Pair<TransformResult, Object> res = super.invokeTransform(o, name, parent, transformMethods, tr, forceTransform);
    // A non-null result whose TransformResult is not NONE must be the very same object as o,
    // tested by reference; otherwise traversal stops with a TraversalException.
    if (res.getSecond() != null && res.getFirst() != TransformResult.NONE) {
      if (res.getSecond() != o) {
        throw new TraversalException("inplace transform methods must return their input");
      }
    } else {
      // A null second value is replaced with o, keeping the reported TransformResult, so callers
      // get the object instead of null.
      if (res.getSecond() == null) {
        return new Pair<TransformResult, Object>(res.getFirst(), o);
      }
    }
    return res;
  }
}

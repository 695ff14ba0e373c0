package de.calroto.util.helper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class provides functionality that can be used to implement traversals of
 * data structures that are treelike. The traversal performs a deep copy of the
 * input object.
 * 
 * Implementers need to both, override this functionality for their class
 * hierarchy, and call this functionality for the cases that the object at hand
 * is of a type that is not handled by the subclass.
 */
public class DuplicatingTransformer extends DuplicatingTransformerBase {

  public DuplicatingTransformer() {
    super();
  }

  public DuplicatingTransformer(final ObjectFilter filter) {
    super(filter);
  }

  
  public DuplicatingTransformer(final boolean visitStaticFields, final boolean visitJavaFields) {
    super(visitStaticFields, visitJavaFields);
  }

  @SuppressWarnings("unchecked")
	@Override
protected final Pair<TransformResult, Object> invokeTransform(final Object o, final String name, final Object parent, final Map<Class<?>,Method> transformMethods, final TransformResult transformResult, final boolean forceTransform) {
    final Pair<TransformResult, Object> res = super.invokeTransform(o, name, parent, transformMethods, transformResult, forceTransform);
    // A forced visit that the superclass left untouched is cloned, so the copy never shares the
    // node with the input.
    if (forceTransform && res.getFirst() == TransformResult.NONE) {
      final Pair<TransformResult, Object> clone = doClone(o);
      // An immutable value is not cloned: the copy holds the value itself, not null.
      return clone.getFirst() == TransformResult.NONE ? new Pair<TransformResult, Object>(TransformResult.NONE, o) : clone;
    } else {
      return res;
    }
  }
  
  @SuppressWarnings("unchecked")
	@Override
protected Pair<TransformResult, Object> transformCollection(final Object o, final String prop_name, final Object parent, final Map<Object,Object> transformed) {
  
    Object out = null;

    if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
    	
      // The clone keeps the runtime component type, so Array.set must get values of that type.
      final Object[] a = ((Object[]) o).clone();
      for (int i = 0; i < a.length; i++) {
        final Pair<TransformResult, Object> res = transform(a[i], prop_name, parent, transformed);
        Array.set(a, i, res.getSecond());
      }
      out = a;
    } else if (o instanceof List) {
    	
      final List<Object> a = new ArrayList<Object>((List<Object>) o);
      for (int i = 0; i < a.size(); i++) {
        final Pair<TransformResult, Object> res = transform(a.get(i), prop_name, parent, transformed);
        a.set(i, res.getSecond());
      }
      out = a;
    } else if (o instanceof Set) {
    	
      final Set<Object> a;
      if (o instanceof SortedSet) {
    	  
        // A sorted source is copied as a TreeSet so its comparator and order are kept.
        a = new TreeSet<Object>((SortedSet<Object>) o);
      } else {
    	  
        a = new LinkedHashSet<Object>((Set<Object>) o);
      }      
      
      final Iterator<Object> i = a.iterator();
      final List<Object> addedObjects = new ArrayList<Object>();
      
      while (i.hasNext()) {
        final Object k = i.next();
        final Pair<TransformResult, Object> res = transform(k, prop_name, parent, transformed);
        final boolean tf = res.getFirst() != TransformResult.NONE;
        // A changed element is removed and re-added after the loop, because changing set contents
        // while iterating would break the iterator and its hashing.
        if (tf && k != res.getSecond()) {
          i.remove();
          addedObjects.add(res.getSecond());
        }
      }
      
      // Add all changed keys back into the set
      a.addAll(addedObjects);      
      
      out = a;
    } else if (o instanceof Map) {
    	
      final Map<Object,Object> c =  (Map<Object,Object>) o;
      // A sorted map is copied as a TreeMap with its comparator, any other map as a LinkedHashMap
      // in the source's order; keys are reused, not transformed.
      final Map<Object,Object> a = c instanceof SortedMap ? new TreeMap<Object,Object>(((SortedMap<Object,Object>) c).comparator()) : new LinkedHashMap<Object,Object>(c.size());
      
      for(final Map.Entry<Object,Object> k : c.entrySet()) {
        final Pair<TransformResult, Object> res = transform(k.getValue(), prop_name, parent, transformed);
        // Set the new value; a value transformed to null drops its entry
        if (res.getFirst() == TransformResult.NONE || res.getSecond() != null) {
          a.put(k.getKey(), res.getSecond());
        }
      }
      
      out = a;
      
    } else if (o instanceof Collection) {
    	
      final Collection<?> c = (Collection<?>) o;
      final List<Object> a = new ArrayList<Object>(c.size());
     
      for (final Object i : c) {
        final Pair<TransformResult, Object> res = transform(i, prop_name, parent, transformed);
        // Elements transformed to null are dropped from the copy.
        final boolean tf = res.getFirst() != TransformResult.NONE;
        if (!tf || res.getSecond() != null) {
          a.add(res.getSecond());
        }
      }
     
      out = a;
    }

    // Other collection types give a null result, still marked as deeply transformed.
    return new Pair<TransformResult, Object>(TransformResult.TRANSFORMED_DEEP, out);
  }

}

/*
 * Walks an object graph through the base transformer, copying a container only when one of its
 * elements actually changes and otherwise keeping the original instance. transformCollection
 * recurses via transform into the elements of arrays, lists, sorted sets, map values and other
 * collections, and passes the same transformed map to every call. With _collapseCollections set,
 * elements whose transform yields null are removed instead of stored.
 */
package de.calroto.util.helper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class LazyDuplicatingTransformer extends DuplicatingTransformerBase {
	/**
	 * Off by default; only the three-argument constructor can turn on dropping of null results.
	 */
	protected boolean	_collapseCollections	= false;

	public LazyDuplicatingTransformer() {
		super();
	}

	public LazyDuplicatingTransformer(ObjectFilter filter) {
		super(filter);
	}

	public LazyDuplicatingTransformer(boolean visitStaticFields, boolean visitJavaFields, boolean collapseCollections) {
		super(visitStaticFields, visitJavaFields);
		_collapseCollections = collapseCollections;
	}

	@Override
	protected Pair<TransformResult, Object> invokeTransform(Object object,
			String name, Object parent,
			Map<Class<?>, Method> transformMethods, TransformResult trm,
			boolean forceTransform) {
		Pair<TransformResult, Object> ret = super.invokeTransform(object,
				name, parent, transformMethods, trm, forceTransform);
		// nothing transformed: keep the original instance instead of a copy
		if (ret.getFirst() == TransformResult.NONE && ret.getSecond() == null) {
			return new Pair<TransformResult, Object>(ret.getFirst(), object);
		}
		return ret;
	}

	@Override
	protected Pair<TransformResult, Object> transformCollection(Object object,
			String prop_name, Object parent, Map<Object, Object> transformed) {
		// Copies are installed only once this is set, yet the result is TRANSFORMED_DEEP either
		// way, carrying the original object when nothing changed.
		boolean did_transform = false;
		// Primitive arrays and objects that are no container fall through every branch unchanged.
		if (object.getClass().isArray()
				&& !object.getClass().getComponentType().isPrimitive()) {
			int len = Array.getLength(object);
			// Collapse mode builds a list because the array can shrink, e.g. three elements with
			// the middle one turned into null give a new array of length two with the same
			// component type.
			if (_collapseCollections) {
				ArrayList<Object> copy = new ArrayList<Object>();
				for (int i = 0; i < len; ++i) {
					Object old_field = Array.get(object, i);
					Pair<TransformResult, Object> new_field = transform(
							old_field, prop_name, parent, transformed);
					if (new_field.getFirst() != TransformResult.NONE) {
						did_transform = true;
						Object field = new_field.getSecond();
						if(field != null || !_collapseCollections)
							copy.add(field);
					} else {
						copy.add(old_field);
					}
				}
				if (did_transform) {
					object = copy.toArray((Object[]) Array.newInstance(object.getClass().getComponentType(), copy.size()));
				}
			} else {
				for (int i = 0; i < len; ++i) {
					Object field = Array.get(object, i);
					Pair<TransformResult, Object> new_field = transform(field,
							prop_name, parent, transformed);
					if (new_field.getFirst() != TransformResult.NONE) {
						if (!did_transform) {
							// Copy on write: the array is cloned on the first changed element
							// only, so the caller's array stays untouched.
							object = ((Object[]) object).clone();
							did_transform = true;
						}
						Array.set(object, i, new_field.getSecond());
					}
				}
			}
		} else if (object instanceof List) {
			List<Object> list = (List<Object>) object;
			int len = list.size();
			for (int i = 0; i < len; ++i) {
				Object field = list.get(i);
				Pair<TransformResult, Object> new_field = transform(field,
						prop_name, parent, transformed);
				if (new_field.getFirst() != TransformResult.NONE) {
					if (!did_transform) {
						// Both variables now point at the copy, so later get, set and remove calls
						// work on it.
						object = list = new ArrayList<Object>(list);
						did_transform = true;
					}
					Object new_field_value = new_field.getSecond();
					if (new_field_value == null && _collapseCollections) {
						// The next element shifts down to i, so len and i are decremented; for
						// [a,b,c] with b turned into null, i returns to 0, then reads c at 1 and
						// the loop ends at len 2.
						list.remove(i);
						--len;
						--i;
					} else {
						list.set(i, new_field_value);
					}
				}
			}
		} else if (object instanceof SortedSet) {
			SortedSet<Object> set = null;
			SortedSet<?> sortedSet = (SortedSet<?>) object;
			// Iterating the original while changing the TreeSet copy avoids concurrent
			// modification; the copy keeps the original ordering because it is built from a
			// SortedSet.
			for (Object field : sortedSet) {
				Pair<TransformResult, Object> new_field = transform(field,
						prop_name, parent, transformed);
				if (new_field.getFirst() != TransformResult.NONE) {
					if (set == null) {
						set = new TreeSet<Object>((SortedSet<Object>) sortedSet);
					}
					// The old element is removed first, since a set cannot be updated in place; a
					// null result in collapse mode is thus simply dropped.
					set.remove(field);
					Object new_field_value = new_field.getSecond();
					if (new_field_value == null && _collapseCollections) {
						continue;
					}
					set.add(new_field.getSecond());
				}
			}
			if (set != null) {
				object = set;
			}
		} else if (object instanceof Map) {
			Map<Object, Object> copy = null;
			Map<?,?> map = (Map<?,?>)object;
			for (Map.Entry<?,?> entry : map.entrySet()) {
				// Only values are transformed; keys stay the same objects.
				Pair<TransformResult, Object> new_field = transform(
						entry.getValue(), prop_name, parent, transformed);
				if (new_field.getFirst() != TransformResult.NONE) {
					if (copy == null) {
						// A sorted map is copied as a TreeMap with its comparator, any other map as a
						// LinkedHashMap, so the copy keeps the original's order.
						copy = map instanceof SortedMap ? new TreeMap<Object,Object>((SortedMap<Object,?>) map) : new LinkedHashMap<Object,Object>(map);
					}
					Object new_field_value = new_field.getSecond();
					if ( new_field_value == null && _collapseCollections) {
						copy.remove(entry.getKey());
						continue;
					}
					copy.put(entry.getKey(),new_field.getSecond());
				}
			}
			if (copy != null) {
				object = copy;
			}
		} else if (object instanceof Collection) {
			// When an element changes, any other set becomes a LinkedHashSet and any other collection
			// an ArrayList; the original type is not kept.
			Collection<Object> copy = object instanceof Set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			Collection<?> collection = (Collection<?>) object;
			for (Object field : collection) {
				Pair<TransformResult, Object> new_field = transform(field,
						prop_name, parent, transformed);
				if (new_field.getFirst() != TransformResult.NONE) {
					did_transform = true;
					Object new_field_value = new_field.getSecond();
					if (new_field_value == null && _collapseCollections) {
						continue;
					}
					copy.add(new_field_value);
				} else {
					copy.add(field);
				}
			}
			if (did_transform) {
				object = copy;
			}
		}
		return new Pair<TransformResult, Object>(TransformResult.TRANSFORMED_DEEP,
				object);
	}

	@Override
	protected Pair<TransformResult, Object> preSetFieldValue(Object object) {
		return doClone(object);
	}

}

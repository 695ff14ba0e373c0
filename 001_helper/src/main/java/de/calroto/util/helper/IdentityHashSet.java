/*
 * A Set that compares elements by reference (==) rather than by equals. It is kept as the key set
 * of an IdentityHashMap whose values are all the shared PRESENT marker.
 */
package de.calroto.util.helper;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class IdentityHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable {
    private transient IdentityHashMap<E,Object> _map;

    private static final Object PRESENT = new Object();

    public IdentityHashSet() {
        _map = new IdentityHashMap<E,Object>();
    }
    
    public IdentityHashSet(int expectedSize) {
        // The capacity hint is doubled with a floor of 8: expectedSize 3 gives 8, and 10 gives 20.
        _map = new IdentityHashMap<E,Object>(Math.max(expectedSize*2, 8));
    }

    public Iterator<E> iterator() {
        return _map.keySet().iterator();
    }

    public int size() {
        return _map.size();
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    @Override
	public boolean contains(Object o) {
        return _map.containsKey(o);
    }

    public boolean add(E o) {
        // put returns null only when the key was absent, so true means a new element.
        if (_map.put(o, PRESENT) == null) {
        	return true;
        } else {
        	return false;
        }
    }

    public boolean remove(Object o) {
        if (_map.remove(o)==PRESENT) {
        	return true;
        } else {
        	return false;
        }
    }

    public void clear() {
        _map.clear();
    }

    public Object clone() {
        try { 
        	@SuppressWarnings("unchecked")
			IdentityHashSet<E> newSet = (IdentityHashSet<E>) super.clone();
            // The map is cloned so that membership changes in the copy don't affect this set; the
            // elements themselves are shared.
            newSet._map = (IdentityHashMap<E,Object>) _map.clone();
            return newSet;
        } catch (CloneNotSupportedException e) { 
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError();
        }
    }
}

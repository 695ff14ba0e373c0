package de.calroto.util.helper;

import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * An <code>IterableOfIterator</code> implements an <code>Iterable</code> for a
 * single use of an <code>Iterator</code>. Trying to use the <code>Iterable</code>
 * for another iteration process will result in an <code>IllegalStateException</code>.
 * 
 * This class has no clean-up methods. This is a conscious design decision; in case 
 * an implementation of an <code>Iterator</code> needs to be able to be revoked, 
 * it needs to be able to be invalidated in a suitable way (which is, 
 * of course, implementation-dependent).
 * 
 * @param <T> the type of iterated item.
 */
public class IterableOfIterator<T> implements Iterable<T> {
	private Iterator<T> _it;
	
	public IterableOfIterator(final Iterator<T> iterator) {
		// A null iterator is rejected here rather than at first use.
		_it = Preconditions.checkNotNull(iterator);
    }

    @SuppressWarnings("PMD.NullAssignment")
	public Iterator<T> iterator() {
		if (_it == null) {
			throw new IllegalStateException("this iterable may only be iterated once");
		} else {
			final Iterator<T> it = _it;
        // The field is cleared so a second iterator() call throws instead of giving an exhausted
        // iterator.
        _it = null;
        return it;
      }
    }
  }

package de.calroto.util.helper;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * This class can be used to implement interning of canonical object 
 * forms. In case there is more than one object instance that normalises to the 
 * same canonical form, instances will be reused.
 * This is not the same as "equals" or "compares to". Two objects <b>A</b> and 
 * <b>B</b> can be regarded as "equal" by the definition of "equals" but their 
 * canonical representation may well be two different objects <b>CANON(A)</b> 
 * and <b>CANON(B)</b>: if the <code>canonicalize</code> method is implemented
 * correctly, then <code>CANON(A).equals(CANON(B) == true</code>. Also,
 * <code>CANON(CANON(X)) == CANON(X)</code>
 * It is very important that the canonicalization is NOT dependent on 
 * side effects, when it needs to produce a consistent result.
 *
 * @param <T> the type to intern.
 */
public abstract class AbstractCanonicalInterner<T> implements Interner<T> {

	private Interner<T> _backing;
	
	
	public AbstractCanonicalInterner(Interner<T> wrapped) {
		_backing = wrapped;
	}
	public AbstractCanonicalInterner() {
		// A weak interner lets canonical instances be collected once no caller holds them.
		_backing = Interners.newWeakInterner();
	}
	
	public T intern(T sample) {
		// The sample is canonicalized before lookup, so two samples with the same canonical form
		// share one instance.
		return _backing.intern(canonicalize(sample));
	}
	
	/**
	 * Interns in the canonical form of an object (which is assumed to have been produces by 
	 * a previous call to <code>canonicalize</code>
	 * 
	 * @param sample is a canonical representation of an object.
	 * @return an instance of <code>T</code>
	 */
	public T internCanonicalObject(T sample) {
		// No canonicalization here; a sample not in canonical form is stored as its own entry.
		return _backing.intern(sample);
	}
	
	/**
	 * Produces the canonical form of the given object.
	 */
	protected abstract T canonicalize(T sample);
}

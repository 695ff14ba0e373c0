package de.calroto.util.helper;

import java.util.Set;

/**
 * Helper methods for the evaluation of exceptions.
 */

public class Exceptions {

	/**
   * Searches for the first exception of the given type in the exception chain.
	 * @param <E> the type of Throwable we are searching
	 * @param t the throwable to check.
	 * @param clazz the class of Throwable to return
	 * @return the first exception in the chain that satisfies the given class, or <code>null</code> if there is none.
	 */
	public static <E extends Throwable> E findFirstExceptionInChain(Throwable t, Class<E> clazz) {
		// Identity is used because a cause chain can loop back on itself; this set stops the walk
		// at the first repeat.
		final Set<Throwable> checked = new IdentityHashSet<Throwable>();
		for (Throwable e = t; e != null; e = e.getCause()) {
			// Matching is done before the cycle check, so the element that closes a loop is still
			// tested.
			if (clazz.isAssignableFrom(e.getClass())) {
				return (E) e;
			} 

			if (checked.contains(e)) {
				break;
			} 

			checked.add(e);
		}
		
		return null;
	}

	/**
   * Searches for the last exception of the given type in the exception chain.
	 * @param <E> the type of Throwable we are searching
	 * @param t the throwable to check.
	 * @param clazz the class of Throwable to return
	 * @return the last exception in the chain that satisfies the given class, or <code>null</code> if there is none.
	 */
	public static <E extends Throwable> E findDeepestExceptionInChain(Throwable t, Class<E> clazz) {
		final Set<Throwable> checked = new IdentityHashSet<Throwable>();
		E found = null;
		
		for (Throwable e = t; e != null; e = e.getCause()) {
			if (clazz.isAssignableFrom(e.getClass())) {
				// Later matches overwrite earlier ones, leaving the one nearest the root cause.
				found = (E) e;
			} 

			if (checked.contains(e)) {
				break;
			} 

			checked.add(e);
		}
		return found;
	}

	/**
	 * Checks whether the supplied throwable is a (potential) suspect.
	 * If it is so, the suspect is returned; otherwise, <code>null</code> is returned;
	 * 
	 * @param e the throwable to check
	 * @param suspects the classes of throwable to check for
	 * @return a throwable that matches one of the supplied classes, or <code>null</code>
	 */
	public static Throwable findSuspect(Throwable e, Class<? extends Throwable>... suspects) {
		// Suspect classes are tried in argument order; the first class with any match wins, even
		// if another class matches deeper.
		for (Class<? extends Throwable> ex: suspects) {
			Throwable found = findDeepestExceptionInChain(e, ex);
			if (found != null) {
				return found;
			}
		}
		
		return null;
	}

}

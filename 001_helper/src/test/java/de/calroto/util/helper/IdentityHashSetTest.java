/*
 * Checks that IdentityHashSet tells members apart by reference: two equal but distinct strings are
 * both added, and the clone is a separate set whose removals leave the original untouched.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdentityHashSetTest {

	@Test
	public void membershipByIdentityAndAnIndependentClone() {
		String a = new String("x");
		// new String gives an object that is equal to a but is not the same instance.
		String b = new String("x");
		IdentityHashSet<String> set = new IdentityHashSet<String>(4);
		assertTrue(set.add(a));
		assertFalse(set.add(a));
		assertFalse(set.contains(b));
		assertTrue(set.add(b));
		assertEquals(2, set.size());

		@SuppressWarnings("unchecked")
		IdentityHashSet<String> copy = (IdentityHashSet<String>) set.clone();
		assertTrue(copy.remove(a));
		assertFalse(copy.remove(a));
		assertTrue(set.contains(a));
		assertEquals(1, copy.size());
	}
}

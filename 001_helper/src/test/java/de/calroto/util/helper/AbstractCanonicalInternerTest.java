/*
 * Checks that the interner hands out one shared instance per canonical form: intern canonicalizes
 * the sample first, while internCanonicalObject stores its argument as given. Each sample is built
 * with new String, so assertSame compares instances and not literals from the constant pool.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AbstractCanonicalInternerTest {

	/** Interns strings by their lower-case form. */
	private static class LowerCaseInterner extends AbstractCanonicalInterner<String> {
		@Override
		protected String canonicalize(String sample) {
			return sample.toLowerCase();
		}
	}

	@Test
	public void samplesWithTheSameCanonicalFormShareOneInstance() {
		LowerCaseInterner interner = new LowerCaseInterner();
		String first = interner.intern(new String("Hello"));
		assertEquals("hello", first);
		// HELLO lowercases to hello, the key stored by the first call, so the same instance comes
		// back.
		assertSame(first, interner.intern(new String("HELLO")));
		assertSame(first, interner.internCanonicalObject(new String("hello")));
	}

	@Test
	public void internCanonicalObjectDoesNotCanonicalize() {
		LowerCaseInterner interner = new LowerCaseInterner();
		String upper = interner.internCanonicalObject(new String("ABC"));
		// ABC is stored as given, but intern turns ABC into abc, a different key, so it returns
		// another instance.
		assertEquals("ABC", upper);
		assertNotSame(upper, interner.intern(new String("ABC")));
	}
}

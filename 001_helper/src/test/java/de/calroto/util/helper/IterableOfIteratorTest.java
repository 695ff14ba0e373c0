/*
 * Checks that IterableOfIterator wraps one iterator for a single pass: the first for-each sees all
 * elements, a second call to iterator throws IllegalStateException, and a null iterator is refused
 * at construction.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IterableOfIteratorTest {

	@Test
	public void iteratesOnceAndThrowsOnTheSecondIteration() {
		IterableOfIterator<String> iterable = new IterableOfIterator<String>(Arrays.asList("a", "b").iterator());
		List<String> seen = new ArrayList<String>();
		for (String s : iterable) {
			seen.add(s);
		}
		assertEquals(Arrays.asList("a", "b"), seen);
		try {
			iterable.iterator();
			org.junit.Assert.fail();
		} catch (IllegalStateException e) {
			// expected
		}
	}

	@Test(expected = NullPointerException.class)
	public void rejectsANullIterator() {
		new IterableOfIterator<String>(null);
	}
}

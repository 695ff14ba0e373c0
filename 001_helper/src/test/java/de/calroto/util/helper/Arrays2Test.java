/*
 * Pins the Arrays2 helpers: joining and growing typed arrays, reversing in place, prefix
 * comparison, and byte sizes of primitive arrays. The element class argument sets the runtime type
 * of a new array, which is why the joined result is checked to be an Integer[] rather than an
 * Object[].
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Arrays2Test {

	@Test
	public void joinPrependAppend() {
		Integer[] a = { 1, 2 };
		Integer[] b = { 3 };
		Integer[] joined = Arrays2.join(a, b, Integer.class);
		assertArrayEquals(new Integer[] { 1, 2, 3 }, joined);
		assertEquals(Integer[].class, joined.getClass());
		assertArrayEquals(new Integer[] { 0, 1, 2 }, Arrays2.prepend(0, a, Integer.class));
		assertArrayEquals(new Integer[] { 1, 2, 4 }, Arrays2.append(a, 4, Integer.class));
		// A null array counts as empty, so appending to it gives a one-element array.
		assertArrayEquals(new Integer[] { 5 }, Arrays2.append(null, 5, Integer.class));
		assertArrayEquals(new Integer[] { 5 }, Arrays2.prepend(5, new Integer[0], Integer.class));
	}

	@Test
	public void joinWithAnEmptySideReturnsTheOtherArrayItself() {
		Integer[] a = { 1, 2 };
		// When one side is empty or null, no new array is made and the other argument comes back
		// as the same instance.
		assertSame(a, Arrays2.join(a, new Integer[0], Integer.class));
		assertSame(a, Arrays2.join(null, a, Integer.class));
	}

	@Test
	public void reverseWholeAndSubrangeAndSwap() {
		String[] odd = { "a", "b", "c", "d", "e", "f", "g" };
		// The third argument is a count, not an end index: the 5 elements from index 2 are c to g,
		// and they come back as g f e d c.
		Arrays2.reverse(odd, 2, 5);
		assertArrayEquals(new String[] { "a", "b", "g", "f", "e", "d", "c" }, odd);
		String[] even = { "a", "b", "c", "d" };
		Arrays2.reverse(even);
		assertArrayEquals(new String[] { "d", "c", "b", "a" }, even);
		Arrays2.swap(even, 0, 3);
		assertArrayEquals(new String[] { "a", "c", "b", "d" }, even);
	}

	@Test
	public void startsWithComparesTheShorterLength() {
		// Only the first min(length) elements are compared, so either array may be the longer one;
		// null matches only null.
		assertTrue(Arrays2.startsWith(new Integer[] { 1, 2, 3 }, new Integer[] { 1, 2 }));
		assertTrue(Arrays2.startsWith(new Integer[] { 1, 2 }, new Integer[] { 1, 2, 3 }));
		assertFalse(Arrays2.startsWith(new Integer[] { 1, 3 }, new Integer[] { 1, 2 }));
		assertFalse(Arrays2.startsWith(null, new Integer[] { 1 }));
		assertTrue(Arrays2.startsWith(null, null));
	}

	@Test
	public void sizeOfPrimitiveArrays() {
		// The result is length times element size: 3 ints times 4 is 12, 2 longs times 8 is 16
		// (even for a Long wrapper array), and 3 chars times 2 is 6.
		assertEquals(12, Arrays2.sizeOfPrimitiveArrayInBytes(new int[3]));
		assertEquals(16, Arrays2.sizeOfPrimitiveArrayInBytes(new Long[2]));
		assertEquals(6, Arrays2.sizeOfPrimitiveArrayInBytes(new char[3]));
		assertEquals(1, Arrays2.sizeOfPrimitiveArrayInBytes(new byte[1]));
	}

	@Test
	public void sizeOfRejectsWhatIsNoPrimitiveArray() {
		// Each of these is expected to be rejected: a non-array, an array of String, and a boolean
		// array.
		for (Object wrong : new Object[] { "no array", new String[1], new boolean[1] }) {
			try {
				Arrays2.sizeOfPrimitiveArrayInBytes(wrong);
				fail("accepted " + wrong);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}

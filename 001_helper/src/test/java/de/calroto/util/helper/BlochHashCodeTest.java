/*
 * Checks that BlochHashCode folds fields into a running int hash in call order, that chaining the
 * static addFieldToHash steps gives the same value as the instance, and what the per-type hashCode
 * helpers return.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BlochHashCodeTest {

	@Test
	public void addsFieldsInOrderAndResets() {
		BlochHashCode hash = new BlochHashCode();
		hash.add(1);
		hash.add(2);
		assertEquals(23312, hash.getHash());
		assertEquals(hash.getHash(), hash.hashCode());

		BlochHashCode reversed = new BlochHashCode();
		reversed.add(2);
		reversed.add(1);
		// Adding the same two values in the opposite order gives 23348 instead of 23312, so the
		// hash depends on order.
		assertEquals(23348, reversed.getHash());
		assertNotEquals(hash, reversed);

		reversed.reset();
		// reset brings the hash back to its starting value, HASH_CONSTANT.
		assertEquals(BlochHashCode.HASH_CONSTANT, reversed.getHash());
	}

	@Test
	public void instanceAndStaticHelpersAgree() {
		BlochHashCode hash = new BlochHashCode();
		hash.add(true);
		hash.add(3L << 32 | 5L);
		hash.add(1.5d);
		hash.add("text");
		hash.add((Object) null);
		int expected = BlochHashCode.HASH_CONSTANT;
		expected = BlochHashCode.addFieldToHash(expected, true);
		expected = BlochHashCode.addFieldToHash(expected, 3L << 32 | 5L);
		expected = BlochHashCode.addFieldToHash(expected, 1.5d);
		expected = BlochHashCode.addFieldToHash(expected, (Object) "text");
		expected = BlochHashCode.addFieldToHash(expected, (Object) null);
		assertEquals(expected, hash.getHash());

		assertEquals(0, BlochHashCode.hashCode(true));
		assertEquals(1, BlochHashCode.hashCode(false));
		// A long hashes as its high and low 32 bits XORed: 3L << 32 | 5L has halves 3 and 5, and 3
		// ^ 5 is 6. The two lines above pin true to 0 and false to 1.
		assertEquals(6, BlochHashCode.hashCode(3L << 32 | 5L));
		assertEquals(0, BlochHashCode.hashCode((Object) null));
	}
}

/*
 * Checks how MapHelper keys a collection by a function, and its surjective variants, which refuse
 * to map one key to two different values.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MapHelperTest {

	private static final Function<String, Integer> LENGTH = new Function<String, Integer>() {
		public Integer apply(String s) {
			// An empty string gives a null key.
			return s.isEmpty() ? null : s.length();
		}
	};

	@Test
	public void mapCollectionKeysByTheFunction() {
		Map<Integer, String> map = MapHelper.mapCollection(Arrays.asList("a", "bb", "", "cc"), LENGTH);
		// The empty string is dropped for its null key, and cc replaces bb under key 2, giving {1:
		// a, 2: cc}.
		assertEquals(ImmutableMap.of(1, "a", 2, "cc"), map);
	}

	@Test
	public void surjectiveMappingRejectsAConflict() {
		// A repeated a maps to key 1 with an equal value, which is no conflict; bb and cc both
		// landing under key 2 is a conflict.
		assertEquals(ImmutableMap.of(1, "a", 2, "bb"),
				MapHelper.mapCollectionSurjective(Arrays.asList("a", "bb", "a"), LENGTH));
		try {
			MapHelper.mapCollectionSurjective(Arrays.asList("a", "bb", "cc"), LENGTH);
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
		Map<Integer, String> map = MapHelper.surjectiveMapFrom(new HashMap<Integer, String>());
		map.put(1, "a");
		try {
			map.putAll(ImmutableMap.of(1, "b"));
			fail();
		} catch (IllegalStateException e) {
			// The failed putAll leaves the earlier value in place.
			assertEquals("a", map.get(1));
		}
	}
}

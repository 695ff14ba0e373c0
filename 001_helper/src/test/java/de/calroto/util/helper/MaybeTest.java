/*
 * Walks through the Maybe API on a defined value and on an empty one: queries, fallbacks, map,
 * flatMap, filter, exists, foreach, iteration and toList. Operations on Nothing give empty results
 * or the fallback, and get on Nothing throws NoSuchElementException.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class MaybeTest {

	private static final Function<String, Integer> LENGTH = new Function<String, Integer>() {
		public Integer apply(String s) {
			return s.length();
		}
	};

	private static final Predicate<String> LONG = new Predicate<String>() {
		public boolean apply(String s) {
			return s.length() > 3;
		}
	};

	@Test
	public void justAndNothing() {
		Maybe<String> just = Maybe.just("abcd");
		Maybe<String> nothing = Maybe.nothing();
		assertTrue(just.isDefined());
		assertTrue(nothing.isEmpty());
		// valueOf turns null into Nothing, but just(null) is defined and holds null.
		assertTrue(Maybe.valueOf(null).isEmpty());
		assertTrue(Maybe.just(null).isDefined());

		assertEquals("abcd", just.getOrElse("x"));
		assertEquals("x", nothing.getOrElse("x"));
		// getOrElse also accepts a Guava Supplier for the fallback.
		assertEquals("y", nothing.getOrElse(Suppliers.ofInstance("y")));
		assertEquals("abcd", just.orNull());
		assertNull(nothing.orNull());
		// orElse returns the other Maybe itself when this one is empty, and this Maybe itself when
		// it is defined.
		assertSame(just, nothing.orElse(just));
		assertSame(just, just.orElse(Maybe.<String>nothing()));

		assertEquals(Integer.valueOf(4), just.map(LENGTH).get());
		assertTrue(nothing.map(LENGTH).isEmpty());
		assertEquals(Integer.valueOf(4), just.flatMap(new Function<String, Maybe<Integer>>() {
			public Maybe<Integer> apply(String s) {
				return Maybe.valueOf(s.length());
			}
		}).get());

		// filter returns the same instance when the predicate holds; abc has length 3, which is
		// not over 3, so it filters to empty.
		assertSame(just, just.filter(LONG));
		assertTrue(Maybe.just("abc").filter(LONG).isEmpty());
		assertTrue(just.exists(LONG));
		assertFalse(nothing.exists(LONG));

		final List<String> seen = new ArrayList<String>();
		Function<String, Boolean> collect = new Function<String, Boolean>() {
			public Boolean apply(String s) {
				return seen.add(s);
			}
		};
		// foreach runs the function only for a defined value, so seen collects a single element.
		just.foreach(collect);
		nothing.foreach(collect);
		assertEquals(Collections.singletonList("abcd"), seen);

		// Maybe is Iterable: a defined one yields its value once, and an empty one yields nothing.
		assertEquals(Collections.singletonList("abcd"), Lists.newArrayList(just));
		assertFalse(nothing.iterator().hasNext());
		assertEquals(Collections.singletonList("abcd"), just.toList());
		assertTrue(nothing.toList().isEmpty());
	}

	@Test(expected = NoSuchElementException.class)
	public void nothingHasNoValue() {
		Maybe.nothing().get();
	}
}

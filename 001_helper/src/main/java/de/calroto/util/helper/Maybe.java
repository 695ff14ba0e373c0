/*
 * Optional value: a value is present or absent, and each operation branches on isEmpty to use get
 * or fall back. A single shared NOTHING instance stands for absence of any type and is cast as
 * needed, while just wraps any value, null included, and valueOf turns null into absence.
 */
package de.calroto.util.helper;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class Maybe<T> implements Iterable<T> {
	private static final Nothing<Object> NOTHING = new Nothing<Object>();
	
	public abstract T get();
	public abstract boolean isEmpty();
	
	public boolean isDefined() {
		return !isEmpty();
	}
	
	public T getOrElse(T alternative) {
		if(isEmpty()) {
			return alternative;
		} else {
			return get();
		}
	}

	/**
	 * The supplier is called only when empty, so a costly fallback is not computed otherwise.
	 */
	public T getOrElse(Supplier<? extends T> alternative) {
		if(isEmpty()) {
			return alternative.get();
		} else {
			return get();
		}
	}

	public <I> T getOrElse(Function<? super I,T> alternative, I param) {
		if(isEmpty()) {
			return alternative.apply(param);
		} else {
			return get();
		}
	}

	
	public T orNull() {
		// The cast picks the plain-value overload instead of the Supplier one.
		return getOrElse((T) null);
	}

	public Maybe<T> orElse(Maybe<T> m) {
		if(isEmpty()) {
			return m;
		} else {
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	public Maybe<T> orElse(Supplier<Maybe<T>> alternative) {
		if(isEmpty()) {
			return alternative.get();
		} else {
			return this;
		}
	}

	public <I> Maybe<T> orElse(Function<? super I,Maybe<T>> alternative, I param) {
		if(isEmpty()) {
			return alternative.apply(param);
		} else {
			return this;
		}
	}

	@SuppressWarnings("unchecked")
	public <B> Maybe<B> map(Function<? super T,B> function) {
		if(isEmpty()) {
			return (Maybe<B>) NOTHING;
		} else {
			// The result is wrapped with just, not valueOf, so a function returning null gives a
			// present null instead of absence.
			return just(function.apply(get()));
		}
	}
	
	@SuppressWarnings("unchecked")
	public <B> Maybe<B> flatMap(Function<? super T, Maybe<B>> function) {
		if(isEmpty()) {
			return (Maybe<B>) NOTHING;
		} else {
			return function.apply(get());
		}
	}
	
	public Maybe<T> filter(Predicate<? super T> predicate) {
		// A present value failing the predicate becomes absent; an absent value stays as it is.
		if(!isEmpty() && !predicate.apply(get())) {
			return nothing();
		} else {
			return this;
		}
	}

	public boolean exists(Predicate<? super T> predicate) {
		if(!isEmpty() && predicate.apply(get())) {
			return true;
		} else {
			return false;
		}
	}

	public <B> void foreach(Function<? super T,B> function) {
		if(!isEmpty()) {
			function.apply(get());
		}
	}

	@Override
	public Iterator<T> iterator() {
		// Yields zero or one element, so a Maybe works in a for-each loop.
		if(isEmpty()) {
			return Iterators.emptyIterator();
		} else {
			return Iterators.singletonIterator(get());
		}
	}

	public List<T> toList() {
		if(isEmpty()) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(get());
		}
	}

	@SuppressWarnings("unchecked")
	public static <A> Maybe<A> nothing() {
		return (Maybe<A>) NOTHING;
	}
	
	public static <A> Maybe<A> just(final A a) {
		return new Just<A>(a);
	}
	
	public static <A> Maybe<A> valueOf(final A a) {
		if(a == null) {
			return nothing();
		} else {
			return just(a);
		}
	}
	
}

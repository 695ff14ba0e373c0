package de.calroto.util.helper;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Array;

/**
 * This is a set of methods that are not present in <code>java.util.Arrays</code>.
 */
public abstract class Arrays2 {

	private Arrays2() {
		// do not instantiate
	}
	
	public static <T> T[] join(T[] a, T[] b, Class<T> elementType) {
		// An empty or null side returns the other array itself, not a copy, so callers may share
		// it; both null gives null.
		if (a == null || a.length == 0) {
			return b;
		} else if (b == null || b.length == 0){
			return a;
		} else {
			// Array.newInstance builds an array of elementType so the result is not just Object[].
			@SuppressWarnings("unchecked")
			T[] t = (T[]) Array.newInstance(elementType, a.length + b.length);
			System.arraycopy(a, 0, t, 0, a.length);
			System.arraycopy(b, 0, t, a.length, b.length);
			return t;
		}
	}

	public static <T> T[] prepend(T a, T[] b, Class<T> elementType) {
		if (b == null || b.length == 0) {
			@SuppressWarnings("unchecked")
			T[] t = (T[]) Array.newInstance(elementType, 1);
			t[0] = a;
			return t;
		} else {
			@SuppressWarnings("unchecked")
			T[] t = (T[]) Array.newInstance(elementType, b.length + 1);
			// Elements shift up by one to leave index 0 for the new head.
			System.arraycopy(b, 0, t, 1, b.length);
			t[0] = a;
			return t;
		}
	}
	
	public static <T> T[] append(T[] a, T b, Class<T> elementType) {
		if (a == null || a.length == 0) {
			@SuppressWarnings("unchecked")
			T[] t = (T[]) Array.newInstance(elementType, 1);
			t[0] = b;
			return t;
		} else {
			@SuppressWarnings("unchecked")
			T[] t = (T[]) Array.newInstance(elementType, a.length + 1);
			System.arraycopy(a, 0, t, 0, a.length);
			t[a.length] = b;
			return t;
		}
	}
	
	/**
	 * Reverses the contents of an array. It is the caller's responsibility to ensure that
	 * this is a meaningful action.
	 * 
	 * @param a the array to reverse
	 * @param <T> the type of array element
	 */
	public static <T> void reverse(T[] a) {
		reverse(a, 0, a.length);
	}

	/**
	 * Reverses the contents of a subrange of an array. It is the caller's responsibility to ensure that
	 * this is a meaningful action.
	 * 
	 * @param a the array to reverse
	 * @param s the offset of the start of the subrange
	 * @param len the length of the subrange
	 * @param <T> the type of array element
	 */
	public static <T> void reverse(T[] a, int s, int len) {
		// For s=2, len=5: mid=4, i runs 2..3 against j=6..5; the middle element at 4 stays put.
		int mid = s + (len / 2);
		int i = s;
		int j = (s + len) - 1;
		while(i < mid) {
			swap(a, i, j);
			i++;
			j--;
		}
	}
	

	/**
	 * Swaps two elements (at positions <i>i</i> and <i>j</i>) of an array.
	 * 
	 * @param a the array to swap the elements of
	 * @param i index of the first element to swap
	 * @param j index of the second element to swap
	 * @param <T> the type of array element
	 */
	public static <T> void swap(T[] a, int i, int j) {
		T s = a[i];
		a[i] = a[j];
		a[j] = s;
	}
	
	public static <T> boolean startsWith(T[] a, T[] a2) {
		if (a == a2) {
			return true;
		} else if (a == null || a2 == null) {
			return false;
		}
		
		// Only the shorter length is compared, so {1,2} and {1,2,3} each start with the other, and
		// an empty array matches anything.
		int cl = Math.min(a.length, a2.length);
		
		for (int i = 0; i < cl; i++) {
			if (!Objects.equal(a[i], a2[i])) {
				return false;
			}
		}
		return true;
	}
    
	public static int sizeOfPrimitiveArrayInBytes(Object arr) {
		Class<? extends Object> cls = arr.getClass();
		Preconditions.checkArgument(cls.isArray(), ("Array expected: " + cls));
		Preconditions.checkArgument(cls.getComponentType().isPrimitive() || Primitives.isWrapperType(cls.getComponentType()), ("Array of primitive or wrapper values expected: " + cls));
		
		// Size is component width times element count; wrapper components are accepted and
		// measured by the sizes Primitives2 gives them.
		return Primitives2.sizeOfBytes(cls.getComponentType()) * Array.getLength(arr);
	}
}

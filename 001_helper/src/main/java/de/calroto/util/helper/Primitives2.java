/*
 * Reports the storage width of primitive types and their wrappers; being abstract with a private
 * constructor, it cannot be instantiated.
 */
package de.calroto.util.helper;

public abstract class Primitives2 {
	
	private Primitives2() {
	}
	
	public static int sizeOfBytes(final Class<?> primitive) {
		// Whole bytes from the bit width, e.g. char is 16 bits, so 2 bytes.
		return sizeOfBits(primitive)/8;
	}
	
	public static int sizeOfBits(final Class<?> primitive) {
		if(primitive == byte.class || primitive == Byte.class) {
			return 8;
		}
		if(primitive == char.class || primitive == Character.class) {
			return 16;
		}
		if(primitive == double.class || primitive == Double.class) {
			return 64;
		}
		if(primitive == float.class || primitive == Float.class) {
			return 32;
		}
		if(primitive == int.class || primitive == Integer.class) {
			return 32;
		}
		if(primitive == long.class || primitive == Long.class) {
			return 64;
		}
		if(primitive == short.class || primitive == Short.class) {
			return 16;
		}
		// boolean, void and every other class reach this throw.
		throw new IllegalArgumentException("Unknown integral type: " + primitive);
	}
	
}

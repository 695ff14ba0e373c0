/*
 * Builds an int hash field by field with the rule hash = 37 * hash + fieldHash, starting from
 * HASH_CONSTANT (17). Each instance add overload first turns its value into an int with the
 * matching static hashCode overload, then folds that int into myHash through addFieldToHash. The
 * static methods let callers run the same arithmetic on a local int without an instance. equals
 * and hashCode go by the current hash only, so both change after every add or reset.
 */
package de.calroto.util.helper;

import java.io.Serializable;

/**
 * Helper for computing hash codes field by field. Not suitable for hard cryptography.
 * 
 * Suggested use:
 * 
 * 
 *  BlochHashCode hash = new BlochHashCode();
 * hash.add(field1);
 * hash.add(field2);
 * ... 
 * return hash.getHash();
 * 
 * 
 * Additionally, a <b>static</b> function is provided that performs the same operations.
 * 
 * Invariants maintained by this class:
 * 
 * <ol>
 * <li>The <code>hashCode()</code> method implemented in this class returns the current hashcode.</li>
 * </ol>
 */
public class BlochHashCode implements Serializable {
	private static final long serialVersionUID = -6432905297232026617L;
	public static final int HASH_CONSTANT = 0x11;
	/**
	 * Holds the running hash; reset sets it back to the seed, and each add replaces it with a
	 * value computed from its previous one.
	 */
	private volatile int myHash = HASH_CONSTANT;

	public BlochHashCode() {
	}

	public void add(int val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(char val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(float val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(short val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(double val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(boolean val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	public void add(long val) {
		myHash = addFieldToHash(myHash, hashCode(val));
	}

	/**
	 * A null object contributes 0, so adding null still multiplies the hash by 37.
	 */
	public void add(Object object) {
		myHash = addFieldToHash(myHash,
				hashCode(object));
	}

	public void reset() {
		myHash = HASH_CONSTANT;
	}

	public void addHash(int hashToAdd) {
		myHash = addHashToHash(myHash, hashToAdd);
	}

	public int getHash() {
        return myHash;
	}

	public static int hashCode(int field) {
		return field;
	}

	public static int hashCode(char field) {
		return field;
	}

	/**
	 * A null string throws NullPointerException here, while the Object overload maps null to 0.
	 */
	public static int hashCode(String field) {
		return field.hashCode();
	}

	public static int hashCode(byte field) {
		return field;
	}

	public static int hashCode(short field) {
		return field;
	}

	/**
	 * doubleToLongBits maps every NaN to one bit pattern, while 0.0 and -0.0 give different
	 * hashes; the bits are then folded by the long overload.
	 */
	public static int hashCode(double field) {
		return hashCode(Double.doubleToLongBits(field));
	}

	/**
	 * Folds the high 32 bits onto the low ones: 1L << 32 gives 1, and -1L gives 0.
	 */
	public static int hashCode(long field) {
		return (int) (field ^ (field >>> 32));
	}

	/**
	 * true contributes 0 and false contributes 1.
	 */
	public static int hashCode(boolean field) {
		return field ? 0 : 1;
	}

	public static int hashCode(float field) {
		return Float.floatToIntBits(field);
	}

	public static int hashCode(Object field) {
		return field == null ? 0 : field.hashCode();
	}

	public static int addHashToHash(int currentHash, int hashToAdd) {
		// Order matters: seed 17, adding 1 then 2 gives (37*17+1)*37+2 = 23312, while 2 then 1
		// gives 23348.
		return (37 * currentHash) + hashToAdd;
	}

	public static int addFieldToHash(int currentHash, int fieldToAdd) {
		// The multiplication wraps around in int arithmetic on overflow; no exception is thrown.
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, char fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, byte fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, short fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, double fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, float fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, long fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, boolean fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	public static int addFieldToHash(int currentHash, Object fieldToAdd) {
		return (37 * currentHash) + hashCode(fieldToAdd);
	}

	@Override
	public boolean equals(Object o) {
		// Two instances are equal when they hold the same hash value, whatever fields produced it.
		return (o instanceof BlochHashCode) && (((BlochHashCode) o).getHash() == myHash);
	}

	@Override
	public int hashCode() {
		return getHash();
	}

	@Override
	public String toString() {
		return "[BlochHashCode with hash value= " + myHash + "]";
	}
}

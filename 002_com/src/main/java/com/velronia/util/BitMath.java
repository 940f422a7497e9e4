package com.velronia.util;

public class BitMath {

	/**
	 * Returns true if all bits of mask are set in value, false otherwise. The value is
	 * ANDed with the mask; if the result equals the mask, the value contains it.
	 * 
	 * @param value
	 * @param mask
	 * @return
	 */
	public static boolean containsInt(int value, int mask) {
		return ((value & mask) == mask)? true : false;
	}
	
	public static boolean containsLong(long value, long mask) {
		if ((value & mask) == mask) {
            return true;
        } 
        return false;
	}
	
	public static long invertLong(long mask) {
	    return ~mask;
	}

	public static long andNotLong(long value, long mask) {
	    return value & ~mask;
	}

	public static long toggleLong(long value, long mask) {
        return containsLong(value, mask) ? andNotLong(value, mask) : orLong(value, mask);
    }

	public static int toggleInt(int value, int mask) {
		return containsInt(value, mask) ? andNotInt(value, mask) : orInt(value, mask);
	}
	
	/**
	 * Returns a new value, with all the bits inverted 
	 * @param mask
	 * @return
	 */
	public static int invertInt(int mask) {
		return ~mask;
	}
	
    public static int orInt(int value, int mask) {
	    return value | mask;
	}

	/**
     * Clears the bits of the given mask in the value and returns the result. So, if the
     * value is 11011101 and the mask is 00010001, the result will be 11001100 
     * 
     * @param value
     * @param mask
     * @return
     */
	public static int andNotInt(int value, int mask) {
		return value & ~mask;
	}

	public static long orLong(long value, long mask) {
	    return value | mask; // add 
	}
	
}

/*
 * Bit-mask helpers for int and long flag words; each call returns a new value and changes no
 * shared state. toggleBits picks clearBits or setBits by asking containsBits whether every bit of
 * the mask is already set.
 */
package com.velronia.commons.util;

public class Bits {
	
	public static boolean containsBits(long obj, long bit) {
		// True only when all bits of the mask are set: obj 0b0110 with bit 0b0010 gives true, with
		// bit 0b0011 gives false. A zero mask always gives true.
		return ((obj & bit) == bit);
	}

	public static boolean containsBits(int obj, int bit) {
		return ((obj & bit) == bit);
	}

	public static long clearBits(long obj, long bit) {
		obj = obj & ~bit;
		return obj;
	}

	public static int clearBits(int obj, int bit) {
		obj = obj & ~bit;
		return obj;
	}

	
	public static long complement(long bit) {
		return ~bit;
	}
	
	public static int complement(int bit) {
		return ~bit;
	}
	
	
	public static int setBits(int obj, int bit) {
		obj = obj | bit;
		return obj;
	}

	public static long setBits(long obj, long bit) {
		obj = obj | bit;
		return obj;
	}

	
	public static long toggleBits(long obj, long bit) {
		// A partly present mask counts as absent, so the whole mask is set: obj 0b0100 with bit
		// 0b0110 gives 0b0110.
		return containsBits(obj, bit) ? clearBits(obj, bit) : setBits(obj, bit);
	}

	public static int toggleBits(int obj, int bit) {
		return containsBits(obj, bit) ? clearBits(obj, bit) : setBits(obj, bit);
	}
}

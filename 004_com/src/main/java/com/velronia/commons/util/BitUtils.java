package com.velronia.commons.util;

/**
 * Utility methods for managing bits
 */
public class BitUtils {
		
	/**
	 * clearBits(...) -- Clears the mask bits in the specified value. For example, 
	 * <pre>
	 * clearBits(0x11111111, 0x11110000) 
	 * </pre>
	 * returns
	 * <pre>
	 * 0x00001111
	 * </pre>
	 */
	public static long clearBits(long value, long mask) {
		return value & ~mask;		
	}
	
	/**
	 * clearBits(...) -- Clears the mask bits in the specified value. For example, 
	 * <pre>
	 * clearBits(0x11111111, 0x11110000) 
	 * </pre>
	 * returns
	 * <pre>
	 * 0x00001111
	 * </pre>
	 */
	public static int clearBits(int value, int mask) {
		return value & ~mask;		
	}

	/**
	 * hasBits(...) -- Returns true if all the bits set in mask are available in the
	 * value parameter
	 */
	public static boolean hasBits(long value, long mask) {
		if ((value & mask) == mask) {
			return true;
		}
		return false;
	}
	
	/**
	 * hasBits(...) -- Returns true if all the bits set in mask are available in the
	 * value parameter
	 */
	public static boolean hasBits(int value, int mask) {
		if ((value & mask) == mask) {
			return true;
		}
		return false;
	}
	
	/**
	 * invertBits(...) -- Inverts bits in a long
	 */
	public static long invertBits(long value) {
		return ~value;
	}
	
	/**
	 * invertBits(...) -- Inverts bits in an int
	 */
	public static int invertBits(int value) {
		return ~value;
	}

	/**
	 * setBits((...) -- Sets the mask bits in the specified value. For example, 
	 * <pre>
	 * setBits(0x11110000, 0x00001111) 
	 * </pre>
	 * returns
	 * <pre>
	 * 0x11111111
	 * </pre>
	 */
	public static long setBits(long value, long mask) {
		return value |= mask;		
	}
	
	/**
	 * setBits(...) -- Sets the mask bits in the specified value. For example, 
	 * <pre>
	 * setBits(0x11110000, 0x00001111) 
	 * </pre>
	 * returns
	 * <pre>
	 * 0x11111111
	 * </pre>
	 */
	public static int setBits(int value, int mask) {
		return value |= mask;		
	}

	/**
	 * toggleBits(...) -- Toggles the bits specified in mask. Bits that are set in
	 * the value are cleared, those that are cleared, are set.
	 */
	public static long toggleBits(long value, long mask) {
		if (hasBits(value, mask)) {
			return clearBits(value, mask);
		} else {
			return setBits(value, mask);
		}
	}
	
	/**
	 * toggleBits(...) -- Toggles the bits specified in mask. Bits that are set in
	 * the value are cleared, those that are cleared, are set.
	 */
	public static int toggleBits(int value, int mask) {
		if (hasBits(value, mask)) {
			return clearBits(value, mask);
		} else {
			return setBits(value, mask);
		}
	}
}

package com.velronia.commons.util;

/**
 * BitArithmetic
 * <p/>
 * Performs bit level arithmetic
 * <p/>
 */
public class BitArithmetic {

	/**
	 * invert
	 * <p/>
	 * Inverts all bits of the int flag & returns the result
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @return
	 */

	public static int invert(int originalFlag) {

		// ~x equals -x - 1, so invert(0) is -1.
		return ~originalFlag;

	}

	/**
	 * invert
	 * <p/>
	 * Inverts all bits of the long flag & returns the result
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @return
	 */

	public static long invert(long originalFlag) {

		return ~originalFlag;

	}

	/**
	 * isSet
	 * <p/>
	 * Returns true if the specified bitValue is set
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static boolean isSet(int originalFlag, int bitValue) {

		// With a multi-bit mask, this is true only when every bit in the mask is set. isSet(5, 3)
		// is false, and a mask of 0 is always true.
		if ((originalFlag & bitValue) == bitValue) {

			return true;

		}

		return false;

	}

	/**
	 * isSet
	 * <p/>
	 * Returns true if the specified bitValue is set
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static boolean isSet(long originalFlag, long bitValue) {

		if ((originalFlag & bitValue) == bitValue) {

			return true;

		}

		return false;
	}

	/**
	 * setBit
	 * <p/>
	 * Sets the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static int setBit(int originalFlag, int bitValue) {

		originalFlag = (originalFlag | bitValue);
		return originalFlag;

	}

	/**
	 * setBit
	 * <p/>
	 * Sets the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static long setBit(long originalFlag, long bitValue) {

		originalFlag = (originalFlag | bitValue);
		return originalFlag;

	}

	/**
	 * unSetBit
	 * <p/>
	 * Un-Sets the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static int unSetBit(int originalFlag, int bitValue) {

		// Every bit in bitValue is cleared, and the other bits are left alone.
		return (originalFlag & ~bitValue);

	}

	/**
	 * unSetBit
	 * <p/>
	 * Un-Sets the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static long unSetBit(long originalFlag, long bitValue) {

		return (originalFlag & ~bitValue);

	}

	/**
	 * toggle
	 * <p/>
	 * Toggles the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static int toggle(int originalFlag, int bitValue) {

		// In case the flag is already set, clear it
		if (isSet(originalFlag, bitValue)) {

			return unSetBit(originalFlag, bitValue);

		} else {

			return setBit(originalFlag, bitValue);

		}

	}

	/**
	 * toggle
	 * <p/>
	 * Toggles the specified bit
	 * <p/>
	 * Location: BitArithmetic
	 * </p>
	 * 
	 * @param originalFlag
	 * @param bitValue
	 * @return
	 */

	public static long toggle(long originalFlag, long bitValue) {

		// In case the flag is already set, clear it
		if (isSet(originalFlag, bitValue)) {

			return unSetBit(originalFlag, bitValue);

		} else {

			return setBit(originalFlag, bitValue);

		}

	}

}

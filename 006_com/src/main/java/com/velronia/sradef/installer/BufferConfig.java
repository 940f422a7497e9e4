/*
 * Declares named integer constants that any class can read or inherit by implementing this
 * interface; several names share a value, such as 16 for SIZE_SIXTEEN and LIMIT_SIXTEEN.
 */
package com.velronia.sradef.installer;

/**
 * Shared integer constants.
 *
 */
public interface BufferConfig {
	public static final int FLAG_ONE = 1;
	
	public static final int LENGTH_EIGHT = 8;

	public static final int WIDTH_EIGHT = 8;
	
	public static final int SIZE_SIXTEEN = 16;
	
	public static final int MODE_ONE = 1;

	public static final int BUFFER_512 = 512;

	public static final int DEPTH_FOUR = 4;

	/**
	 * ZERO_VALUE and OFFSET_ZERO are separate constants, so changing one leaves the other at 0.
	 */
	public static final int ZERO_VALUE = 0;

	public static final int COUNT_TWO = 2;

	public static final int CAPACITY_32 = 32;

	public static final int LIMIT_SIXTEEN = 16;

	public static final int LEVEL_TWO = 2;

	public static final int STEP_FOUR = 4;

	public static final int OFFSET_ZERO = 0;


}

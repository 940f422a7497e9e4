/*
 * Defines integer flag constants. The nonzero ones are distinct powers of two, so they can be
 * combined with bitwise OR.
 */
package com.velronia.sradef.api;

/**
 * Flag values.
 */
public interface FlagConstants {
	
	public static final int FLAG_ZERO = 0;
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_EIGHT = 8;
	public static final int FLAG_SIXTEEN = 16;
	public static final int FLAG_THIRTY_TWO = 32;
	public static final int FLAG_FIVE_TWELVE = 512;
	
	/**
	 * These aliases reuse the zero and one values.
	 */
	public static final int FLAG_NONE = FLAG_ZERO;
	public static final int FLAG_ONE_ALT = FLAG_ONE;
	
	
}

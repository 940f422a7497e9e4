/*
 * Defines integer flag constants; READ through LIST and HIDDEN are distinct powers of two, so they
 * can be combined with bitwise OR.
 */
package com.velronia.sradef.api;

public interface FlagConstants {

	public static final int FLAG_READ = 1;
	public static final int FLAG_WRITE = 2;
	public static final int FLAG_EXECUTE = 4;
	public static final int FLAG_DELETE = 8;
	public static final int FLAG_CREATE = 16;
	public static final int FLAG_LIST = 32;
	public static final int FLAG_NONE = 0;
	public static final int FLAG_EMPTY = 0;
	public static final int FLAG_HIDDEN = 512;

	/**
	 * Same value as FLAG_READ, so a bit test cannot tell them apart.
	 */
	public static final int FLAG_SINGLE = 1;

}

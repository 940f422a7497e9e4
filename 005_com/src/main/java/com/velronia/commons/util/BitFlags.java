/*
 * Static helpers that test, set, clear, toggle and invert bit masks on int and long values; each
 * returns the new value and changes nothing in place, so callers must keep the result.
 */
package com.velronia.commons.util;

public class BitFlags {

	/**
	 * True only when every bit of val is also set in flag, so a val of 0 always gives true.
	 */
	public static boolean hasFlagLong(long flag, long val) {
		flag = flag & val;
		if (flag == val) return true;
		return false;
	}

	public static int setFlagInt(int flag, int val) {
		flag = flag | val;
		return flag;
	}

	public static long clearFlagLong(long flag, long val) {
		flag = flag & ~val;
		return flag;
	}

	/**
	 * Toggles val as one group: flag 0b0101 with val 0b0011 lacks a bit, so all are set, giving
	 * 0b0111; flag 0b0111 would clear to 0b0100.
	 */
	public static int toggleFlagInt(int flag, int val) {
		if (hasFlagInt(flag,val)) {
			return clearFlagInt(flag,val);
		} else {	
			return setFlagInt(flag,val);
		}
	}

	public static long toggleFlagLong(long flag, long val) {
		if (hasFlagLong(flag,val)) {
			return clearFlagLong(flag,val);
		} else {	
			return setFlagLong(flag,val);
		}
	}

	public static boolean hasFlagInt(int flag, int val) {
		flag = flag & val;
		if (flag == val) return true;
		return false;
	}

	public static int clearFlagInt(int flag, int val) {
		flag = flag & ~val;
		return flag;
	}

	public static long setFlagLong(long flag, long val) {
		flag = flag | val;
		return flag;
	}

	public static long invertLong(long flag) {
		return ~flag;
	}

	public static int invertInt(int flag) {
		return ~flag;
	}
	
}

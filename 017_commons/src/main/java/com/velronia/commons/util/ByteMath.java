/*
 * Converts ints and longs to and from big-endian byte arrays, most significant byte first; the
 * reading methods take only arrays of exactly 4 or 8 bytes.
 */
package com.velronia.commons.util;

/**
 * Numbers to and from their big-endian bytes (int: 4 bytes, long: 8 bytes).
 */
public class ByteMath {

	public static byte[] toByta(int data) {
		return new byte[] { (byte) (data >>> 24), (byte) (data >>> 16), (byte) (data >>> 8), (byte) data };
	}

	public static byte[] toByta(long data) {
		byte[] b = new byte[8];
		// Fills from the last byte back with unsigned shifts, so 0x0102030405060708L gives bytes
		// 01 02 03 04 05 06 07 08.
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) data;
			data >>>= 8;
		}
		return b;
	}

	public static int toInt(byte[] data) {
		// A null or wrong-length array gives 0, the same result as four zero bytes.
		if (data == null || data.length != 4) return 0;
		return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}

	public static long toLong(byte[] data) {
		if (data == null || data.length != 8) return 0;
		long v = 0;
		for (int i = 0; i < 8; i++) v = (v << 8) | (data[i] & 0xff);
		return v;
	}
}

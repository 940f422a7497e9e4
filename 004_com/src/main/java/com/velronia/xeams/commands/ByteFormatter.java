package com.velronia.xeams.commands;

/**
 * Formats a byte for a dump: its two hexadecimal digits.
 */
public class ByteFormatter {

	public static String format(byte b) {
		return String.format("%02X", b & 0xff);
	}
}

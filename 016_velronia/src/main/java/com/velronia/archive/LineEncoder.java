package com.velronia.archive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 to and from characters. */
public class LineEncoder {

	public static char[] encode(byte[] data) {
		return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return Base64.getMimeDecoder().decode(new String(data));
	}

	/** The characters of a line, Base64-decoded. */
	public static byte[] encode(char[] line) {
		return decode(line);
	}
}

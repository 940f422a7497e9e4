package com.velronia.commons.util.net.util;

import java.util.Base64;

/**
 * Base64 encoding of bytes, on one line or in MIME lines of 76 characters.
 */
public class ByteEncoder {

	/** @param lineBreaks true for lines of 76 characters ended by CRLF */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
	}

	/** Lines of 76 characters ended by CRLF. */
	public static byte[] encodeLines(byte[] data) {
		return encode(data, true);
	}
}

package com.velronia.commons.util.net.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the SMTP AUTH exchanges, on one line with no line breaks.
 */
public final class Base64Utils {

	private Base64Utils() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] encodeToBytes(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
	}
}

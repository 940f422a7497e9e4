/*
 * Hashes a string with MD5 over its UTF-8 bytes, and renders digest bytes as lower-case hex, two
 * characters per byte.
 */
package com.velronia.archive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digest of a string and its hex form. */
public class HashUtils {

	public static byte[] computeHash(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble first, so byte 0x3A gives "3a"; the & 0xF keeps negative bytes from
			// sign-extending.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}

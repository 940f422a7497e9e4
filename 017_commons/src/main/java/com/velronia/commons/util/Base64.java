package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 coding as the callers of this package use it: encode gives characters, decode takes
 * characters and skips line breaks and other characters outside the alphabet.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}

	public static String encodeBase64String(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String encodeFileToString(File file) {
		try {
			return encodeBase64String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}

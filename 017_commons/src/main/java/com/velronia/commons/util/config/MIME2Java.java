package com.velronia.commons.util.config;

import java.nio.charset.Charset;

/**
 * Maps a MIME charset name (as mail headers write it) to the name Java uses for it.
 */
public class MIME2Java {

	/** @return Java's name for the charset, or null when Java knows none by that name */
	public static String convert(String mimeCharset) {
		if (mimeCharset == null) return null;
		try {
			return Charset.forName(mimeCharset.trim()).name();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

package com.velronia.commons.util;

/**
 * Text helpers for values shown on the admin pages.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/** The value trimmed and escaped for an HTML page; "" for null. */
	public static String format(String value) {
		return value == null ? "" : TGlob.encodeForHtml(value.trim(), false);
	}
}

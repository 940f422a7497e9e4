package com.velronia.commons.util;

/**
 * Text helpers for values shown on the admin pages.
 */
public final class TextUtil {

	private TextUtil() {
	}

	/** The value trimmed and escaped for an HTML page; "" for null. */
	public static String format(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.trim().toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

package com.velronia.archive.util.text;

import java.util.regex.Pattern;

/** Regular-expression check and token extraction. */
public class TextMatcher {

	/** true if the regular expression is found in the text. */
	public static boolean matches(String text, String regex) {
		return text != null && Pattern.compile(regex).matcher(text).find();
	}

	/**
	 * Splits the text at the delimiter into at most limit pieces and returns the piece at index,
	 * or null when there are fewer pieces.
	 */
	public static String extractToken(String text, String delimiter, int index, int limit) {
		if (text == null) {
			return null;
		}
		String[] pieces = text.split(Pattern.quote(delimiter), limit);
		return index < pieces.length ? pieces[index] : null;
	}
}

package com.velronia.core.util.misc;

import java.util.regex.Pattern;

import com.velronia.commons.exception.InvalidInputException;

/** Pattern check and number parsing. */
public class NumberParser {

	/** true if the whole text matches the regular expression. */
	public static boolean matches(String text, String regex) {
		return text != null && Pattern.compile(regex).matcher(text).matches();
	}

	/** The text (blanks around it ignored) as a long. */
	public static long parseLong(String s) throws InvalidInputException {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new InvalidInputException(s, e);
		}
	}
}

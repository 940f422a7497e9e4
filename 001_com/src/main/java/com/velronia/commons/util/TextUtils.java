package com.velronia.commons.util;

import com.markup.escape.TextEscaper;

import unnamed.StringDecoder;

public class TextUtils {

	public TextUtils() {
	}

	/**
	 * Escapes the given string with <code>TextEscaper</code>.
	 * 
	 * @param str string to be escaped
	 * @return   the escaped string, or <code>null</code> if the given
	 *           string is <code>null</code>.
	 * 
	 */
	public String escape(String str) {
		if (str == null) { return null; }
		return TextEscaper.escape(str);
	}

	/**
	 * Indicates whether or not the given sequence is free of the ASCII
	 * punctuation characters checked below.
	 * 
	 * @param  seq the sequence of characters to validate
	 * @return true if none of those characters occurs in the given string;
	 *         returns false if one does or if the
	 *         specified string is <code>null</code> 
	 */
	public boolean isAlphanumeric(String seq) {
		if (seq == null) { return false; }

		char c;
		for (char temp : seq.toCharArray()) {

			// reject ASCII punctuation in the ranges ! to %, ( to /, : to >, [ to ^ and { to ~

			c = temp;
			if ((c >= '!' && c <= '%') ||
			    (c >= '(' && c <= '/') ||
			    (c >= ':' && c <= '>') ||
			    (c >= '[' && c <= '^') ||
			    (c >= '{' && c <= '~')) 
			{ return false; }
		}

		return true;
	}

	/**
	 * Indicates whether or not the given text contains either of two
	 * fixed markers.
	 * 
	 * @param  text the text to verify
	 * @return <code>true</code> if the text contains at least one of them;
	 * 	       <code>false</code> if not or if the text is <code>null</code>.
	 */
	public boolean containsMarker(String text) {
		if (text == null) { return false; }
		if (text.indexOf(StringDecoder.decode("")) >= 0 || text.indexOf(StringDecoder.decode("")) >= 0) {
			return true;
		}
		return false;
	}
}

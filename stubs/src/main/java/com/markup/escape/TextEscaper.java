package com.markup.escape;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for the text escaper of an outside markup library (not served by any registry), as
 * {@code com.velronia.commons.util.TextUtils.escape} calls it: escapes the text for HTML, handing
 * on to commons-lang.
 */
public class TextEscaper {

	public static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}
}

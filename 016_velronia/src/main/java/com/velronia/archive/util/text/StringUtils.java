package com.velronia.archive.util.text;

import java.util.StringTokenizer;

/** Token helper used by FileUtils.splitTokens. */
public class StringUtils {

	/** The whitespace-separated tokens of the text, joined by the separator. */
	public static String process(String text, String separator) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(text);
		while (st.hasMoreTokens()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(st.nextToken());
		}
		return sb.toString();
	}
}

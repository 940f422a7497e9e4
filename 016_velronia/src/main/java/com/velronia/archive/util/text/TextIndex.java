package com.velronia.archive.util.text;

/** Small string helpers used by FileUtils. */
public class TextIndex {

	/** The longest prefix both strings share. */
	public static String commonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return a.substring(0, i);
	}

	/** The string without any of the given characters. */
	public static String removeChars(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) < 0) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}
}

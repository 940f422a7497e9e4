package com.velronia.xeams.rulesengine.custom;

/**
 * One sender address of the anti-phishing sender lists, read from one line of such a list. A line that is
 * empty or a comment (starting with #) gives no entry: it is not valid.
 */
public class AntiPhishingSenders {

	String address;
	boolean valid;

	public AntiPhishingSenders(String line) {
		String text = line == null ? "" : line.trim();
		int end = 0;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != ',') end++;
		address = text.substring(0, end);
		valid = address.length() > 0 && !address.startsWith("#");
	}

	@Override
	public String toString() {
		return address;
	}
}

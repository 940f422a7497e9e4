package com.velronia.commons.util;

import java.util.List;

/**
 * Tokens of a text split on a delimiter, read by their index (0 is the first); an index past
 * the end gives "".
 */
public class DelimitedList {

	private final List<String> tokens;

	/** A one-character delimiter skips empty tokens, so a run of blanks counts as one. */
	public DelimitedList(String input, String delimiter) {
		tokens = (delimiter.length() == 1
				? new TokenHolder(input, delimiter.toCharArray())
				: new TokenHolder(input, delimiter, true)).getTokenList();
	}

	/** Keeps empty fields: "a||b" gives a, "", b. */
	public DelimitedList(String input, String delimiter, byte flags) {
		tokens = new TokenHolder(input, delimiter, true).getTokenList();
	}

	public DelimitedList(String input, char delimiter, boolean includeEmptyTokens) {
		tokens = new TokenHolder(input, delimiter, includeEmptyTokens).getTokenList();
	}

	public String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : "";
	}

	public String get(int index) {
		return getToken(index);
	}

	public int size() {
		return tokens.size();
	}

	public int count() {
		return tokens.size();
	}

	public int getTokenCount() {
		return tokens.size();
	}

	public int getCount() {
		return tokens.size();
	}
}

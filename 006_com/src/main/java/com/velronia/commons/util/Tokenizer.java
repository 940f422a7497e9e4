/*
 * Gives the token list of TokenHolder the accessor names its callers use, each forwarding straight
 * to a TokenHolder getter. It also adds a cursor so the tokens can be walked in order with
 * hasMoreTokens and nextToken.
 */
package com.velronia.commons.util;

/** Splits a text at a delimiter: the token list of TokenHolder under the names this part's callers use. */
public class Tokenizer extends TokenHolder {

	/**
	 * Cursor used only by hasMoreTokens and nextToken. It starts at 0, and the indexed getters
	 * neither read nor move it.
	 */
	private int next;

	public Tokenizer(String input, String delimiter) {
		super(input, delimiter);
	}

	public Tokenizer(String input, String delimiter, boolean includeEmptyTokens) {
		super(input, delimiter, includeEmptyTokens);
	}

	public Tokenizer(String input, char delimiter, boolean includeEmptyTokens) {
		super(input, delimiter, includeEmptyTokens);
	}

	public Tokenizer(String input, String delimiter, char quoteChar, boolean includeQuote) {
		super(input, delimiter, quoteChar, includeQuote);
	}

	public String getToken(int index) {
		return getTokenAt(index);
	}

	public String tokenAt(int index) {
		return getTokenAt(index);
	}

	public String get(int index) {
		return getTokenAt(index);
	}

	public String getString(int index) {
		return getTokenAt(index);
	}

	public String getField(int index) {
		return getTokenAt(index);
	}

	public String getTokenOrDefault(int index, String defaultValue) {
		return getTokenAt(index, defaultValue);
	}

	public int getInt(int index, int defaultValue) {
		return getTokenAtAsInt(index, defaultValue);
	}

	/**
	 * The default is declared int, so a caller cannot pass a fallback outside the int range even
	 * though the result is a long.
	 */
	public long getLong(int index, int defaultValue) {
		return getTokenAtAsLong(index, defaultValue);
	}

	public int countTokens() {
		return getTokenCount();
	}

	public int count() {
		return getTokenCount();
	}

	public String[] getTokens() {
		return getTokensAsStringArray();
	}

	public String[] getTokens(boolean trim) {
		return getAsStringArray(trim);
	}

	public String[] tokenize() {
		return getTokensAsStringArray();
	}

	public String[] tokenize(boolean trim) {
		return getAsStringArray(trim);
	}

	/**
	 * Compares the cursor with the token count each time it is called. For an input with no tokens
	 * it is false from the start.
	 */
	public boolean hasMoreTokens() {
		return next < getTokenCount();
	}

	/**
	 * The cursor advances before getTokenAt runs. Calls past the last token therefore pass an
	 * index at or above the count, so check hasMoreTokens first.
	 */
	public String nextToken() {
		return getTokenAt(next++);
	}
}

/*
 * Exposes the delimiter-split tokens held by TokenHolder under several alternate method names.
 * Every constructor passes its arguments straight to the superclass, and every accessor forwards
 * to getTokenAt or getTokenCount, so the splitting rules and the handling of indexes that are out
 * of range are those of TokenHolder.
 */
package com.velronia.util;

import com.velronia.commons.util.TokenHolder;

/** Splits a text at a delimiter; the token list of TokenHolder under the names this part's callers use. */
public class Tokenizer extends TokenHolder {

	public Tokenizer(String input, String delimiter) {
		super(input, delimiter);
	}

	public Tokenizer(String input, String delimiter, boolean includeEmptyTokens) {
		super(input, delimiter, includeEmptyTokens);
	}

	/**
	 * The char delimiter is turned into a one-character string, so ',' splits exactly as "," does
	 * in the other constructors.
	 */
	public Tokenizer(String input, char delimiter, boolean includeEmptyTokens) {
		super(input, String.valueOf(delimiter), includeEmptyTokens);
	}

	public Tokenizer(String input, String delimiter, char quoteChar, boolean includeQuote) {
		super(input, delimiter, quoteChar, includeQuote);
	}

	public String getToken(int index) {
		return getTokenAt(index);
	}

	public int countTokens() {
		return getTokenCount();
	}

	public String tokenAt(int index) {
		return getTokenAt(index);
	}

	public String tokenAt(int index, String defaultValue) {
		return getTokenAt(index, defaultValue);
	}

	public String get(int index) {
		return getTokenAt(index);
	}
}

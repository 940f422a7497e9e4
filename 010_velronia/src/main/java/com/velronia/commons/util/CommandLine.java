/*
 * Gives callers many names for the same few reads of a delimited line that TokenHolder has already
 * split. Every method is a one-line delegation, so the tokenizing rules and edge cases are
 * TokenHolder's alone. Its four constructors pick TokenHolder's delimiter, empty-token or quote
 * handling.
 */
package com.velronia.commons.util;

import java.util.Arrays;
import java.util.List;

/**
 * A delimited line split into tokens, under the names the callers use: the tokenizing is
 * TokenHolder's. An index past the last token gives "".
 */
public class CommandLine extends TokenHolder {

	public CommandLine(String input, String delimiter) {
		super(input, delimiter);
	}

	public CommandLine(String input, String delimiter, boolean includeEmptyTokens) {
		super(input, delimiter, includeEmptyTokens);
	}

	public CommandLine(String input, char delimiter, boolean includeEmptyTokens) {
		super(input, delimiter, includeEmptyTokens);
	}

	public CommandLine(String input, String delimiter, char quoteChar, boolean includeQuote) {
		super(input, delimiter, quoteChar, includeQuote);
	}

	/**
	 * These nine single-token accessors all return getTokenAt(i) unchanged, so an index past the
	 * end gives "" rather than throwing.
	 */
	public String getToken(int i) { return getTokenAt(i); }
	public String token(int i) { return getTokenAt(i); }
	public String getArg(int i) { return getTokenAt(i); }
	public String getArgument(int i) { return getTokenAt(i); }
	public String get(int i) { return getTokenAt(i); }
	public String getField(int i) { return getTokenAt(i); }
	public String getValue(int i) { return getTokenAt(i); }
	public String getPart(int i) { return getTokenAt(i); }
	public String getLine(int i) { return getTokenAt(i); }

	/**
	 * Gives defaultValue instead of "" when the index has no token; the test shows index 9 of six
	 * tokens giving "x".
	 */
	public String getTokenWithDefault(int i, String defaultValue) { return getTokenAt(i, defaultValue); }

	/**
	 * These ten count accessors all return getTokenCount().
	 */
	public int tokenCount() { return getTokenCount(); }
	public int countTokens() { return getTokenCount(); }
	public int getCount() { return getTokenCount(); }
	public int groupCount() { return getTokenCount(); }
	public int count() { return getTokenCount(); }
	public int getFieldCount() { return getTokenCount(); }
	public int argCount() { return getTokenCount(); }
	public int getArgCount() { return getTokenCount(); }
	public int getArgumentCount() { return getTokenCount(); }
	public int getLineCount() { return getTokenCount(); }

	/** The tokens after the given index, joined by the delimiter. */
	public String getRemainder(int index) { return getRemainingDataAfter(index); }
	/**
	 * Same as getRemainder: for "f|1|42|0|a|b.txt" and index 3 the result is "a|b.txt".
	 */
	public String getRemaining(int index) { return getRemainingDataAfter(index); }
	public String getTokensAfter(int index) { return getRemainingDataAfter(index); }

	/**
	 * These three always trim the tokens; tokenize, splitValues and toArguments leave trimming to
	 * the caller.
	 */
	public String[] getTokens() { return getAsStringArray(true); }
	public String[] getArgs() { return getAsStringArray(true); }
	public String[] toArgs() { return getAsStringArray(true); }
	public String[] tokenize(boolean trim) { return getAsStringArray(trim); }
	public String[] splitValues(boolean trim) { return getAsStringArray(trim); }
	public String[] toArguments(boolean trim) { return getAsStringArray(trim); }

	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public List<String> split() { return Arrays.asList(getAsStringArray(true)); }
	public List<String> getParameters() { return Arrays.asList(getAsStringArray(true)); }
}

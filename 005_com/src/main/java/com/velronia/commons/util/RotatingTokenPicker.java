package com.velronia.commons.util;

import java.util.Hashtable;

/**
 * <p>
 * Returns the next token from the supplied string every time <code>nextToken</code> is called,
 * so that it can be used as a rotating list of entities to return from.
 * <p>
 * Each unique key supplied during the call to <code>nextToken</code> is used to
 * maintain an independent index.
 * </p>
 */
public class RotatingTokenPicker {

	private static RotatingTokenPicker instance = null;
	private Hashtable<String, Integer> indexes = new Hashtable<String, Integer>(11);

	public static RotatingTokenPicker getInstance() {
		if (instance == null) {
			instance = new RotatingTokenPicker();
		}
		return instance;
	}

	private RotatingTokenPicker () {
		
	}

	public static void main(String[] args) {
		String tokens = unnamed.F.c("");
		for (int idx = 0; idx < 6; ) {
			System.out.println(unnamed.F.c("") + (idx++) + unnamed.F.c("") + RotatingTokenPicker.getInstance().nextToken(unnamed.F.c(""), tokens).trim());
		}
		tokens = unnamed.F.c("");
		for (int idx = 0; idx < 20; ) {
			System.out.println(unnamed.F.c("") + (idx++) + unnamed.F.c("") + RotatingTokenPicker.getInstance().nextToken(unnamed.F.c(""), tokens).trim());
		}
		tokens = unnamed.F.c("");
		for (int idx = 0; idx < 5; ) {
			System.out.println(unnamed.F.c("") + (idx++) + unnamed.F.c("") + RotatingTokenPicker.getInstance().nextToken(unnamed.F.c(""), tokens).trim());
		}
	}

	/**
	 * Rotates through the {@code listInput} supplied while
	 * remembering the last entry handed out for the particular {@code key}.
	 * For a given key, there is one index remembered. 
	 */
	public String nextToken (String key, String listInput, String breakChar) {
		if (listInput == null || breakChar == null) {
			return "";
		}
		String[] entries;
		if ((entries = listInput.split(breakChar)) == null || entries.length == 0) {
			return "";
		}
		if (entries.length == 1) {
			return entries[0];
		}
		Integer index = indexes.get(key);
		int nextIndex;
		if (index == null) {
			nextIndex = 0;
		} else {
			nextIndex = index.intValue() + 1;
		}
		if (nextIndex >= entries.length) {
			nextIndex = 0;
		}
		String nextKey = entries[nextIndex];
		indexes.put(key, new Integer(nextIndex));
		return nextKey; 
	}

	/**
	 * Uses the default separator to rotate through entries.
	 */
	public String nextToken (String key, String listInput) {
		return nextToken(key, listInput, unnamed.F.c(""));
	}
}

/*
 * Holds one shared set of keyword strings, built once when the class is loaded and only read
 * afterwards. The static block adds each decoded string, then scans the finished set for the
 * longest word, so getMaxLength() and contains() see a complete set from first use. All state is
 * static; wordIterator() is the only instance method and it walks the same shared set.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

public class KeywordSet {
	/**
	 * The initial capacity matches the 101 add calls below, but HashSet drops duplicates, so
	 * size() can end up smaller than that count.
	 */
	private static Set<String> words = new HashSet<>(101);
	/**
	 * Stays 0 if the set is empty or every word is empty; otherwise it is set only by the scan at
	 * the end of the static block.
	 */
	private static int maxLength = 0;
	static {
		// Static initialization runs these adds in order before any member of the class is used,
		// so no caller sees a partly filled set.
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		words.add(StringDecoder.decode(""));
		// This scan must stay after the last add, or later words would not be counted. For words
		// of length 3, 8 and 5, maxLength ends as 8.
		for (Iterator<String> i = words.iterator(); i.hasNext();) {
			String word = i.next();
			int l = word.length();
			if (l > maxLength) {
				maxLength = l;
			}
		}
	}

	/**
	 * Order follows HashSet hashing, not insertion order. The iterator walks the shared static set
	 * itself, so remove() through it changes what contains() reports for every caller, and
	 * maxLength is not recomputed.
	 */
	public Iterator<String> wordIterator() {
		return words.iterator();
	}

	/**
	 * Returns the maximum length of a word in this set of keywords
	 */
	public static int getMaxLength() {
		return maxLength;
	}

	/**
	 * Matches by String equality, so case and whitespace must match exactly; a null argument
	 * matches only if a null element is in the set.
	 */
	public static boolean contains(String paramString) {
		return words.contains(paramString);
	}

}

/*
 * Holds a fixed, process-wide set of keyword strings together with the length of the longest one.
 * A static initializer fills the set and then computes the maximum length once, and this class
 * never changes either afterwards. containsKeyword and getMaxLength are static. An instance is
 * only needed for keywordIterator, which walks the same shared set.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KeywordRegistry { 		
	/**
	 * The set is static, so every instance and every static call sees the same one. The capacity
	 * of 101 equals the number of add calls below, though any duplicate strings would leave the
	 * set smaller.
	 */
	private static Set<String> keywords = new HashSet<String>(101);
	/**
	 * Measured in UTF-16 chars by String.length, and only meaningful once the static block has
	 * finished. It would stay 0 if the set were empty.
	 */
	private static int maxLength = 0;
		
	static {
		
		// An add is ignored when the same string is already present, since the store is a HashSet.
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		keywords.add(unnamed.I.C(""));
		
		// Runs after every add, so the maximum covers all keywords. HashSet order is arbitrary but
		// does not change the result: for lengths 4, 9 and 6 in any order, maxLength ends at 9.
		int length;
		for(Iterator<String> it = keywords.iterator(); it.hasNext();) {
			if ((length = it.next().length()) > maxLength) {
				maxLength = length;
			}
		}
	}
	
	public KeywordRegistry() {}
	
	/**
	 * Returns an iterator over the live shared set rather than over a copy. Calling remove on it
	 * would delete from the set for all callers without recomputing maxLength.
	 */
	public Iterator<String> keywordIterator() {
		return keywords.iterator();
	}
	
	
	/**
	 * Matches only the exact string, so case and surrounding whitespace must already agree with
	 * the stored keyword. A null argument gives false, because HashSet.contains accepts null.
	 */
	public static boolean containsKeyword(String inputString) {
		return keywords.contains(inputString);    // Be careful with case sensitivity        
	}
	
	public static int getMaxLength() {
		return maxLength;
	}
	
}

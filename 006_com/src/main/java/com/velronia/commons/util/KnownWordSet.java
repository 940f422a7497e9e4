/*
 * Holds a fixed, process-wide set of words that a static initializer fills once when the class
 * loads, and answers membership and maximum-length queries over it. The static block adds each
 * decoded entry to the shared HashSet and then walks the set once to record the longest entry in
 * maxLength, so both values are complete before any static method can run. Nothing in the class
 * adds or removes words afterwards; only the iterator returned by wordIterator gives access to the
 * set itself.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

/** 
 *  Provides a basic static set of known words.
 */
 
public class  KnownWordSet {
	/** The hashSet containing all words. */
	private static Set<String> words = new HashSet<>(101);
	/**
	 * Length of the longest stored word, set only by the static block; this initializer must stay
	 * textually above that block, because Java runs static initializers in source order and a
	 * later one would reset the computed value to 0.
	 */
	private static int maxLength=0;

	public static boolean contains(String word) { 
		// Exact, case-sensitive lookup through String.equals and hashCode; a null word matches
		// only if null itself was stored.
		return (words.contains(word)); 
	}

	public static int getMaxLength() { return(maxLength); }

	/**
	 * Iterates the shared static set even though the method belongs to an instance; the order is
	 * HashSet order, not the order of the add calls.
	 */
	public Iterator<String> wordIterator() { return(words.iterator()); }
	/**
	 * Fills the basic wordSet.
	 */
	static {
		// Each decoded entry is added once; an entry equal to an earlier one leaves the set
		// unchanged, so the set may end with fewer members than there are add calls.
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
		// Runs after every add, so the scan sees the final set; for example entries of lengths 3,
		// 7 and 5 leave maxLength at 7, and an empty set would leave it at 0.
		Iterator<String> iterator = words.iterator();
		while (iterator.hasNext()) {
			// Note the max word length in a static field called maxLength
			int length = iterator.next().length();
			if (length > maxLength) 
				maxLength = length;
		}
	}
}

/*
 * Builds a fixed set of words once, when the class is loaded, and records the length of the
 * longest one. Callers test membership with isReserved, read the stored maximum with getMaxLength,
 * or walk the set through wordIterator. Every member reads the same static set, and the static
 * block fills it and computes the maximum before any caller can reach either.
 */
package com.velronia.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * A fixed set of reserved words.
 */
public class ReservedWords {

	/**
	 * Shared by every caller. The initial capacity of 101 matches the 101 add calls in the static
	 * block below, though duplicate entries collapse, so the set can end up smaller.
	 */
	private static Set<String> words = new HashSet<String>(101);
	/**
	 * Stays 0 until the static block runs its scan, and stays 0 if every word is empty.
	 */
	private static int maxLength = 0;
	
	static {
		// Each entry is decoded before it is stored, so membership is tested against the decoded
		// text, not the encoded form.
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
		
		// Runs after all the adds, so the scan sees the final set. For words of lengths 2, 7 and
		// 5, the loop leaves maxLength at 7.
		Iterator<String> i = words.iterator();
		while(i.hasNext()){
			int len = i.next().length();
			if (len > maxLength)
				maxLength = len;
		}
	}
	
	/**
	 * An instance method over the static set, so it needs an object, unlike the other members.
	 * Removing through this iterator would change the shared set for every caller.
	 */
	public Iterator<String> wordIterator(){ return words.iterator(); }
	
	
	/**
	 * No string longer than this value can be in the set.
	 */
	public static int getMaxLength(){ return maxLength; }
	
	/**
	 * Is the string provided a reserved word
	 */
    public static boolean isReserved(String word){
    	// Matching is exact and case-sensitive, since HashSet compares with equals and hashCode.
    	return words.contains(word);
    }

}

/*
 * Holds two static string-to-string tables that are filled once, while the class is being
 * initialized, and then answers lookups through two static methods. The declaration initializer
 * creates the primary table and the static block fills it. The same block then creates and fills
 * the alternate table, so both are complete before either lookup method can run. Most keys and
 * values come from StringDecoder.decode. One primary entry depends on a system property read
 * during that same initialization. Each lookup upper-cases its argument before the get, so callers
 * may pass keys in any case.
 */
package com.velronia.commons.util.xml;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Two static look-up tables; keys are matched in upper case.
 */  
public class CodeTable {
	/**
	 * Created at its declaration, which runs before the static block because static initializers
	 * execute in textual order, so the table already exists when the block's first put runs.
	 */
	private static Hashtable<String, String> primaryTable = new Hashtable<String, String>();
	
	/**
	 * Assigned only inside the static block at its creation point below, so it stays null until
	 * initialization reaches that line; outside callers never see it null because class
	 * initialization completes before a static method call returns to them.
	 */
	private static Hashtable<String, String> alternateTable;
	
	/**
	 * Upper-cases the argument and returns the stored value, or null when no entry matches. The
	 * no-argument String.toUpperCase uses the JVM default locale, so the folded key can depend on
	 * that locale for some letters. A null key throws NullPointerException before the table is
	 * consulted.
	 */
	public static  String lookupPrimary(String key) {
		return (String) primaryTable.get(key.toUpperCase());
	}
	
	/**
	 * Private, so no instances can be made; every use goes through the static methods and shared
	 * tables.
	 */
	private CodeTable() {
	}
	
	
	/**
	 * Works like lookupPrimary but reads the alternate table. It upper-cases the key with the
	 * default locale, returns null for an absent key and throws NullPointerException for a null
	 * one.
	 */
	public static String lookupAlternate(String key) {
		return (String) alternateTable.get(key.toUpperCase());
	}
	
	static {
		// Runs once per class loader, on first use of the class. Hashtable.put replaces the value
		// of an equal existing key, so wherever keys repeat, the last put of that key decides what
		// lookups return. Line order in this block therefore matters.
		primaryTable.put("", ""); 
		primaryTable.put("", ""); 
		// Hashtable rejects null keys and values with NullPointerException. A null from decode
		// anywhere in this block would abort initialization, and the class would then fail with
		// ExceptionInInitializerError.
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put("", ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put("", ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put(StringDecoder.decode(""), ""); 
		primaryTable.put("", ""); 

		
		// Both key and value of each entry in this group come from decode. Because lookups fold
		// their argument to upper case, only entries whose stored keys are already upper case can
		// ever be matched.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));	  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		
		// System.getProperty returns null when the property is unset. The equals call on the next
		// line would then throw, and class initialization would fail.
		String encoding = System.getProperty(StringDecoder.decode(""));
		// The check matches in two ways: an exact match with one decoded string, or a prefix match
		// with another. Either one selects the first branch, and anything else falls to the else
		// branch.
		if(encoding.equals(StringDecoder.decode("")) || encoding.startsWith(StringDecoder.decode(""))) {
			// Chosen only when the property test above succeeds. The choice is made once at class
			// initialization, so changing the property later does not alter the stored entry.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		} else {
			// Used when the property matches neither the exact value nor the prefix.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		}
		

		// Further primary entries, written after the property-dependent put. If one of their keys
		// equals that put's key, the value from this group replaces it.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		// Another group of decoded key/value pairs added to the primary table, with the same
		// last-put-wins rule for repeated keys.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		// Final primary group. After this line the primary table is no longer written, so its
		// contents are fixed from here on.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 




		// Created only after all primary puts. A lookupAlternate call made from code that runs
		// earlier in this block would find the field still null.
		alternateTable = new Hashtable<String, String>();
		// Keys in this first group are plain literals stored without decoding or case folding,
		// while some of the values are decoded. Matching depends on the literal already being in
		// the form that upper-casing a caller's key produces.
		alternateTable.put("", ""); 
		alternateTable.put("", ""); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", ""); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", ""); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", StringDecoder.decode("")); 
		alternateTable.put("", ""); 

		
		// From here on both key and value of each alternate entry come from decode. Repeated keys
		// keep the value of the last put.
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));  
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		
		// Another group of decoded pairs for the alternate table. It follows the same rules: the
		// last put wins, and only upper-case keys can be reached through lookupAlternate.
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode(""));   
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		
		// Last group of alternate entries. When the block ends, both tables are complete and are
		// only read from then on.
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		alternateTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

	
	}
}

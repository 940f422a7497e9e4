/*
 * Builds two static string-to-string tables once, when the class is first initialized, and answers
 * lookups against them. The static block fills primaryTable first and secondaryTable second. Most
 * keys and values are passed through StringDecoder.decode before they are stored. One primary
 * entry is picked by testing a system property that is read only at that moment. The two public
 * methods upper-case their argument and return the mapped value, or null when there is no mapping.
 * No shown code writes to either table after the block ends, so callers share fixed data and need
 * no call order beyond loading the class.
 */
package com.velronia.commons.util.xml;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Holds only static state and static methods. The first call to either lookup method triggers the
 * static block, so any cost or failure of building the tables shows up at that first call.
 */
public class StringLookup {
	
	/**
	 * Read only by lookupSecondary. It is assigned after primaryTable is fully built, so an
	 * exception while building the primary table leaves this field unset and makes the class
	 * unusable as a whole.
	 */
	private static Hashtable<String, String> secondaryTable;
	/**
	 * Read only by lookupPrimary. It is filled by the static block from top to bottom, and the
	 * order of the puts matters wherever two entries share a key.
	 */
	private static Hashtable<String, String> primaryTable;
	
	static{
		
		// The table must exist before the first put below. Hashtable rejects null keys and null
		// values with a NullPointerException, so every decode result stored here has to be
		// non-null or class initialization fails.
		primaryTable = new Hashtable<String, String>();
		
		// Entries in this opening group store some literals exactly as written and others through
		// decode. A put whose key equals one already present replaces the stored value, so for a
		// repeated key the last put in source order decides what lookups return.
		primaryTable.put("", "");
		primaryTable.put("", "");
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
		primaryTable.put(StringDecoder.decode(""), "");
		// From here on, both key and value are decoded before storing. Each decode call runs once,
		// during class initialization, so its cost is paid at load time and never per lookup.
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
		// These pairs are unconditional and land in the table no matter what the system property
		// checked below holds.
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


		// One entry depends on a system property
		String locale = System.getProperty(StringDecoder.decode(""));
		// The first branch runs only when the property value neither equals the first decoded
		// string nor starts with the second; if either test holds, the else branch runs. The
		// property has to be set when the class loads, because getProperty returns null for an
		// unset key and equals is called on the result directly. An exception here aborts class
		// initialization: the first use fails with ExceptionInInitializerError and later uses with
		// NoClassDefFoundError.
		if(!locale.equals(StringDecoder.decode("")) &&
				!locale.startsWith(StringDecoder.decode(""))){
			// Exactly one of these two puts runs, chosen once at load time. Changing the system
			// property after the class has been initialized does not change the table.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			// Entry used when the property value equals the first decoded string or starts with
			// the second one.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// The remaining puts run after the branch. If one of them has the same key as the branch
		// entry, it overwrites the branch's choice regardless of the property.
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
		// This is the last write to primaryTable in the shown code. From now on lookupPrimary only
		// reads the table, and Hashtable synchronizes each get.
		primaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 

		////////// Secondary Table

		secondaryTable = new Hashtable<String, String>();
		
		// The secondary table is built the same way but stands on its own. This first group keeps
		// keys as written literals while several values are decoded. Because lookupSecondary
		// upper-cases its argument, a key is reachable only if upper-casing leaves it unchanged.
		secondaryTable.put("", "");
		secondaryTable.put("", "");
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", "");
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", "");
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		secondaryTable.put("", StringDecoder.decode(""));
		// From here both key and value are decoded, as in the primary table. Equal keys replace
		// earlier entries here too, so the last put for a key wins.
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		// No entry in this table depends on the system property. The secondary mappings are the
		// same for every run in which decode returns the same strings.
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		// This is the final put of the static block. If any decode call above throws, the block
		// stops, neither table is usable, and both lookup methods fail together.
		secondaryTable.put(StringDecoder.decode(""), StringDecoder.decode("")); 
		
		
		
	}
	
	// Keys are matched in upper case
	public static String lookupPrimary(String value){
		// The argument is upper-cased with the no-argument toUpperCase, which follows
		// Locale.getDefault(). For example, "abc" becomes "ABC" before the get, but under a
		// Turkish default locale "i" becomes the dotted capital "İ" rather than "I", so the same
		// input can miss. A null argument throws NullPointerException from toUpperCase, and a key
		// with no mapping returns null.
		return primaryTable.get(value.toUpperCase());
	}
	
	/**
	 * Works the same way as lookupPrimary but reads the separate secondary table. The same
	 * argument can therefore give different results, or null from one and a value from the other.
	 */
	public static String lookupSecondary(String value){
		// Upper-casing is applied only to the argument, never to stored keys. A stored key
		// containing lower-case letters can never be matched, so any new key must be added already
		// upper-cased.
		return secondaryTable.get(value.toUpperCase());
	}
	
	/**
	 * The private, empty constructor stops instances from being created outside the class.
	 * Everything is reached through the static methods, and construction would not touch the
	 * static tables anyway.
	 */
	private StringLookup(){
		
	}

}

/*
 * Maps names to strings through two static tables that are filled once, when the class is first
 * initialized, and after that are only read. Callers use lookup for the primary table and
 * lookupAlternate for the alternate table. Each method upper-cases the name before the get, so a
 * stored key can only be found if its text is already upper case. Entries come from literals and
 * from StringDecoder.decode results, and one primary entry is chosen during initialization from a
 * system property. All state is static, and the private constructor blocks instances.
 */
package com.velronia.xml;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Holds two static lookup tables whose keys are matched in upper case.
 */
public class KeyTable {

	/**
	 * Filled by the first static block. Hashtable rejects null keys and values with
	 * NullPointerException, so every literal and every decode result put here must be non-null.
	 * Otherwise class initialization fails with ExceptionInInitializerError, and each later use of
	 * KeyTable fails with NoClassDefFoundError. Hashtable synchronizes each get, so lookups from
	 * several threads each take this table's lock.
	 */
	private static Hashtable<String, String> primaryTable = new Hashtable<>();
	/**
	 * Assigned in the second static block, not at its declaration. Static initializers run in
	 * source order, so this field is still null while the first block runs.
	 */
	private static Hashtable<String, String> alternateTable;
	static {
		// The puts run top to bottom, and a put whose key equals an earlier key replaces that
		// earlier value. For a repeated key the last line wins, so reordering these lines can
		// change what lookup returns.
		primaryTable.put("","");
		primaryTable.put("","");
		// Decoded keys and literal keys are mixed here. Either way, lookup only finds a key whose
		// stored text equals the upper-cased query; a key stored with any lower-case letter can
		// never be returned.
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put("","");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put("","");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put(StringDecoder.decode(""),"");
		primaryTable.put("","");
		// From here on both key and value are decoded, one decode call each, during class
		// initialization. An exception thrown by any decode call aborts the whole static block, so
		// none of the later entries are added.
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
		/*
		 * One entry depends on the value of a system property
		 */
		String propertyValue = System.getProperty(StringDecoder.decode(""));
		// The entry is chosen by an exact match (equals) or a prefix match (startsWith) on the
		// property value. Both tests are case-sensitive, unlike the lookups. System.getProperty
		// returns null for an unset property, and calling equals on null throws
		// NullPointerException, so this block needs the property to be set when the class first
		// initializes.
		if (propertyValue.equals(StringDecoder.decode("")) || propertyValue.startsWith(StringDecoder.decode(""))) {
			// Only one of the two branch puts runs, so this table's contents depend on the
			// property value at the moment the class is first used. A later change to the property
			// has no effect, because the block never runs again.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));            
		} else {
			// Runs for any set property value that is neither equal to the first decoded string
			// nor starts with the second one.
			primaryTable.put(StringDecoder.decode(""), StringDecoder.decode(""));            
		}
		// These puts run after the conditional branch. A key here that equals the branch's key
		// would replace the value the branch chose, because later puts win.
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
	}
	static {
		// Created and filled only after the first static block has finished. The two tables are
		// separate Hashtables, so the same key may map to different values in each, or appear in
		// only one.
		alternateTable = new Hashtable<>();
		// This block uses literal keys with decoded values. The same last-put-wins rule applies,
		// so the final put for a key decides what lookupAlternate returns.
		alternateTable.put("","");
		alternateTable.put("","");
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("","");
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("","");
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("",StringDecoder.decode(""));
		alternateTable.put("","");
		// Both key and value are decoded from here on. A null result from either call would make
		// Hashtable.put throw NullPointerException and fail the class initialization.
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
		alternateTable.put(StringDecoder.decode(""),StringDecoder.decode(""));
	}

	/** Returns the primary table's value for the upper-cased key, or null. */
	public static String lookup(String name) {
		// toUpperCase with no argument uses the JVM default locale, so the upper-cased form, and
		// with it whether a key matches, can vary with that locale. A null name throws
		// NullPointerException before the table is consulted. An unknown name returns null,
		// because Hashtable.get returns null on a miss.
		return primaryTable.get(name.toUpperCase());
	}
	
	/** Returns the alternate table's value for the upper-cased key, or null. */
	public static String lookupAlternate (String name) {
		// Works like lookup but reads alternateTable, so the same name can give a different value
		// here, or null here and a value there.
		return alternateTable.get (name.toUpperCase());
	}
	
	/** A private constructor to prevent users from creating instances of this class */
	private KeyTable() {
	}
}

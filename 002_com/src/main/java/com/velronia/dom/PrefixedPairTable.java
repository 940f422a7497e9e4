/*
 * Holds a fixed table that maps a code string to a pair of strings, and answers lookups of either
 * member of the pair. The table is a private static HashMap filled once in the static initializer,
 * partly with literal strings and partly with results of StringDecoder.decode; no method writes to
 * it afterwards. Both public lookups first pass the key through stripPrefix, which upper-cases it
 * and removes or rewrites one leading prefix. They then fetch the two-element array stored under
 * that normalized key and return element 0 or element 1. A null key, or a key with no entry,
 * yields null.
 */
package com.velronia.dom;

import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * This class maintains table codes and values which can be quickly looked up.
 */
public abstract class PrefixedPairTable {
	/**
	 * Have static map for quick access.
	 */
	private static Map entries = new HashMap();
	static {
		// Runs once when the class is initialized, before any lookup can see the map. It makes 190
		// put calls, each storing a new two-element array whose element 0 is what lookupFirst
		// returns and whose element 1 is what lookupSecond returns. A HashMap keeps one value per
		// key, so if two of these calls use equal keys the later array replaces the earlier one.
		// The order of the lines therefore matters, and the map may end up with fewer than 190
		// entries.
		entries.put("", new String[] { "", "" });
		entries.put("", new String[] { "", "" });
		// This is the first key produced by StringDecoder.decode rather than written as a literal.
		// Decoding happens here, at class-load time, so its cost is paid once. If decode throws,
		// class initialization fails: the first use of PrefixedPairTable raises
		// ExceptionInInitializerError, later uses raise NoClassDefFoundError, and neither lookup
		// can be reached.
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		// Literal keys and decoded keys are mixed freely and both end up as plain String keys.
		// Keys are stored exactly as given, with no upper-casing or prefix removal. An entry can
		// therefore be found only if its key equals some string that stripPrefix can return for an
		// input.
		entries.put("", new String[] { "", "" });
		entries.put("", new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put("", new String[] { "", "" });
		entries.put("", new String[] { "", "" });
		entries.put("", new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		entries.put(StringDecoder.decode(""), new String[] { "", "" });
		// From here the second element is no longer a literal but the result of
		// StringDecoder.decode, computed once while the class loads. lookupSecond hands back that
		// already decoded String and never decodes it again.
		entries.put("", new String[] { "", StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		entries.put("", new String[] { "",  StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { "",  StringDecoder.decode("") });
		// From here both elements of each pair are decoded. The arrays are created inline and are
		// reachable only through the private map. The lookups return single String elements, never
		// the array itself, so callers cannot change a stored pair.
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		// Like every other put, this one builds a fresh array. No two entries share an array
		// instance, so each pair is independent of the others.
		entries.put("", new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
		// This is the last entry. After this block the map is only read: no method in the class
		// calls put or remove on it, and the field is private. The table's contents are therefore
		// fixed for as long as the class is loaded.
		entries.put(StringDecoder.decode(""), new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
	}



	/**
	 * Returns the first corresponding value of key
	 * 
	 * @param key the code to look up, any known prefix is ignored
	 * @return the first value, or null if the key is null or unknown
	 */
	public static String lookupFirst(String key) {
		// The null check must come before stripPrefix, since stripPrefix calls toUpperCase on its
		// argument and would throw NullPointerException for null.
		if (key == null) {
			return null;
		}

		// Normalizes the key, then fetches its pair. HashMap.get returns null for a key with no
		// entry, and the next test turns that into a null result. For example, a 12-character key
		// whose upper-case form starts with the first prefix tested in stripPrefix is looked up by
		// its last 7 characters, since 12 minus 5 leaves 7.
		String[] n = (String[]) entries.get(stripPrefix(key));
		if (n != null) {
			// Element 0 of the pair. Every array stored in the initializer has exactly two
			// elements, so index 0 and index 1 are always in range.
			return n[0];
		}
		// An unknown key gives the same null as a null key, so a caller cannot tell the two cases
		// apart from the result alone.
		return null;
	}

	/**
	 * Returns the second corresponding value of key
	 * 
	 * @param key the code to look up, any known prefix is ignored
	 * @return the second value, or null if the key is null or unknown
	 */
	public static String lookupSecond(String key) {
		// This is the same guard as in lookupFirst, for the same reason: stripPrefix would throw
		// on a null key.
		if (key == null) {
			return null;
		}

		// The normalization and fetch are identical to lookupFirst; the two methods differ only in
		// which index they return, so a change to stripPrefix changes both lookups together. Each
		// call repeats the whole normalization, including its decode calls, rather than sharing
		// work with the other lookup.
		String[] n = (String[]) entries.get(stripPrefix(key));
		if (n != null) {
			// Element 1 of the pair, the second value given in each put call of the initializer.
			return n[1];
		}
		return null;
	}

	/**
	 * Converts to upper case and strips known prefixes; one prefix is replaced by another.
	 */
	private static String stripPrefix(String s) {
		// Upper-casing first makes the prefix tests and the final map lookup ignore the case of
		// the caller's key. A key given in lower or mixed case is normalized to the same string as
		// its upper-case form. toUpperCase without an argument follows the default locale.
		String u = s.toUpperCase();
		// The nested conditionals test eleven prefixes in a fixed order and act on the first match
		// only, so if an input starts with more than one of them the earlier test decides. Ten
		// branches drop a fixed number of leading characters: 5, 5, 4, 4, 4, 3, 3, 3, 2, then 8.
		// The eleventh keeps the tail from index 4 and puts a decoded string in front of it, so a
		// 10-character match gives that string plus 6 characters. An input matching none is
		// returned upper-cased but otherwise unchanged. Every call decodes the prefixes afresh, up
		// to twelve decodes.
		return (u.startsWith(StringDecoder.decode("")))? u.substring(5) : ((u.startsWith(StringDecoder.decode("")))? u.substring(5)
				: ((u.startsWith(StringDecoder.decode("")))? u.substring(4): ((u.startsWith(StringDecoder.decode("")))? u.substring(4)
				: ((u.startsWith(StringDecoder.decode("")))? u.substring(4)
				: ((u.startsWith(StringDecoder.decode("")))? u.substring(3): ((u.startsWith(StringDecoder.decode("")))? u.substring(3):
				((u.startsWith(StringDecoder.decode("")))? u.substring(3):
				((u.startsWith(StringDecoder.decode("")))? u.substring(2): ((u.startsWith(StringDecoder.decode("")))? u.substring(8):
				((u.startsWith(StringDecoder.decode("")))? StringDecoder.decode("") + u.substring(4): u))))))))));
	}
}

/*
 * Holds a fixed set of named HTML character entity strings, each stored with its leading ampersand
 * and trailing semicolon. A static initializer fills the set once when the class loads, then scans
 * it to record the longest entry length, so both values are ready before any method runs. Lookups
 * through contains are exact, case-sensitive string matches, and getMaxLength reports the recorded
 * length. Nothing in the class adds entries after the static initializer.
 */
package com.velronia.commons.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Set of known HTML character entities.
 *
 */
public class HtmlCharacterEntities {
	/**
	 * Filled with 101 entries. The initial capacity of 101 is only a sizing hint: with the default
	 * 0.75 load factor, the set resizes once it passes 75 entries.
	 */
	private static Set<String> entities = new HashSet<String>(101);
	/**
	 * Stays 0 until the scan at the end of the static block runs; that scan is in the same
	 * initializer, so callers see the final value.
	 */
	private static int maxLength = 0;
	
	static {
	    // Each entry keeps both the ampersand and the semicolon, because contains compares whole
	    // strings: "&quot" or "quot" would not match.
	    entities.add("&quot;");
		entities.add("&apos;");
		entities.add("&amp;");
		entities.add("&lt;");
		entities.add("&gt;");
		entities.add("&nbsp;");
		entities.add("&iexcl;");
		entities.add("&cent;");
		entities.add("&pound;");
		entities.add("&curren;");
		entities.add("&yen;");
		entities.add("&brvbar;");
		entities.add("&sect;");
		entities.add("&uml;");
		entities.add("&copy;");
		entities.add("&ordf;");
		entities.add("&laquo;");
		entities.add("&not;");
		entities.add("&shy;");
		entities.add("&reg;");
		entities.add("&macr;");
		entities.add("&deg;");
		entities.add("&plusmn;");
		entities.add("&sup2;");
		entities.add("&sup3;");
		entities.add("&acute;");
		entities.add("&micro;");
		entities.add("&para;");
		entities.add("&middot;");
		entities.add("&cedil;");
		entities.add("&sup1;");
		entities.add("&ordm;");
		entities.add("&raquo;");
		entities.add("&frac14;");
		entities.add("&frac12;");
		entities.add("&frac34;");
		entities.add("&iquest;");
		entities.add("&times;");
		entities.add("&divide;");
		entities.add("&Agrave;");
		entities.add("&Aacute;");
		entities.add("&Acirc;");
		entities.add("&Atilde;");
		entities.add("&Auml;");
		entities.add("&Aring;");
		entities.add("&AElig;");
		entities.add("&Ccedil;");
		entities.add("&Egrave;");
		entities.add("&Eacute;");
		entities.add("&Ecirc;");
		entities.add("&Euml;");
		entities.add("&Igrave;");
		entities.add("&Iacute;");
		entities.add("&Icirc;");
		entities.add("&Iuml;");
		entities.add("&ETH;");
		entities.add("&Ntilde;");
		entities.add("&Ograve;");
		entities.add("&Oacute;");
		entities.add("&Ocirc;");
		entities.add("&Otilde;");
		entities.add("&Ouml;");
		entities.add("&Oslash;");
		entities.add("&Ugrave;");
		entities.add("&Uacute;");
		entities.add("&Ucirc;");
		entities.add("&Uuml;");
		entities.add("&Yacute;");
		entities.add("&THORN;");
		entities.add("&szlig;");
		entities.add("&agrave;");
		entities.add("&aacute;");
		entities.add("&acirc;");
		entities.add("&atilde;");
		entities.add("&auml;");
		entities.add("&aring;");
		entities.add("&aelig;");
		entities.add("&ccedil;");
		entities.add("&egrave;");
		entities.add("&eacute;");
		entities.add("&ecirc;");
		entities.add("&euml;");
		entities.add("&igrave;");
		entities.add("&iacute;");
		entities.add("&icirc;");
		entities.add("&iuml;");
		entities.add("&eth;");
		entities.add("&ntilde;");
		entities.add("&ograve;");
		entities.add("&oacute;");
		entities.add("&ocirc;");
		entities.add("&otilde;");
		entities.add("&ouml;");
		entities.add("&oslash;");
		entities.add("&ugrave;");
		entities.add("&uacute;");
		entities.add("&ucirc;");
		entities.add("&uuml;");
		entities.add("&yacute;");
		entities.add("&thorn;");
		entities.add("&yuml;");
		
		// Computed once, after every entry is added. With this list the longest entries, such as
		// "&plusmn;", give 8.
		Iterator<String> temp = entities.iterator();
		int length;
		while (temp.hasNext()) {
			length = temp.next().length();
			if (length > maxLength) maxLength = length;
		}
	}

	/**
	 * Returns true if the given string is a known HTML character entity else false.  The checking is case sensitive.
	 */
	public static boolean contains(String candidate) {
		// A null candidate gives false, since HashSet accepts null lookups. "&AMP;" also gives
		// false, because only the lowercase "&amp;" is stored.
		return entities.contains(candidate);
	}

	/**
	 * Returns an iterator if you want to navigate through the list for any reason.
	 */
	public Iterator<String> getEntities() {
		// Non-static, so a caller needs an instance even though the set is shared and static. The
		// order follows hashing, not the order the entries were added.
		return entities.iterator();
	}

	/**
	 * Returns the longest string length in this list.
	 */
	public static int getMaxLength() {
		// With the current list this is 8, so any candidate longer than 8 characters cannot be in
		// the set.
		return maxLength;
	}

}

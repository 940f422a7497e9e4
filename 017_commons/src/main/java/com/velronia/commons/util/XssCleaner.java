package com.velronia.commons.util;

import com.coverity.security.Escape;

/**
 * Class to detect and escape common Cross Site Scripting values in a String
 * 
 * @see https://coverity.github.io/security/html/api/com/coverity/security/Escape.html
 * 
 *
 */
public class XssCleaner {
	
	/**
	 * Escapes XSS values in the input String
	 * 
	 * @return Escaped input string; null if input was null
	 */
	public String escape (String input ) {
		if ( input == null ) return null;
		return Escape.htmlText(input);
	}
	
	/**
	 * Returns true if the String contains HTML comments
	 * @param input
	 * @return
	 */
	public boolean containsComments (String input) {
		if ( input == null ) return false;
		if ( input.indexOf("<!--") < 0 && input.indexOf("-->") < 0 ) return false;
		return true;
	}
	
	/**
	 * Returns true if the String contains none of the blocked punctuation characters
	 * 
	 * @param input
	 * @return
	 */
	public boolean onlyAlphaNumeric (String input) {
		if ( input == null ) return false;
	
		char[] letters = input.toCharArray();
		for ( char c : letters ) {
			if (c >= 0x21 && c <= 0x25) return false;
			if (c >= 0x28 && c <= 0x2f) return false;
			if (c >= 0x3a && c <= 0x3e) return false;
			if (c >= 0x5b && c <= 0x5e) return false;
			if (c >= 0x7b && c <= 0x7e) return false;
		}
		
		return true;
	}
}

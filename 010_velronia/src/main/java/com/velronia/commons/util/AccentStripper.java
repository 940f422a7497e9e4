package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Converts extended characters into US-ASCII base letters by decomposing
 * them and removing the marks matched by a pattern.
 */
public class AccentStripper {
	/** An empty string */
	public static final String EMPTY = "";

	/**
	 * Decomposes the string (NFD), replaces the Latin letters L with stroke
	 * and removes everything matched by the pattern.
	 */
	public String stripAccents( String str ) {

		if( str == null ) return null;

		// Decompose str into base characters followed by combining marks
		Pattern pattern = Pattern.compile( unnamed.G.L("") );
		StringBuilder decomposed = new StringBuilder( Normalizer.normalize( str, Normalizer.Form.NFD ) );

		// Now replace the letters L with stroke
		replaceLatinStroke( decomposed );

		// Next, remove everything the pattern matches
		String stripped = pattern.matcher(decomposed).replaceAll( EMPTY );

		return stripped;
	}

	/**
	 * Replaces the letters L with stroke (U+0141, U+0142) by plain 'L' and 'l'.
	 */
	private static void replaceLatinStroke(StringBuilder decomposed) {
		for( int i = 0; i < decomposed.length(); i++ ) {
			if( decomposed.charAt(i) == 0x0141 ) {
				decomposed.deleteCharAt(i);
				decomposed.insert( i, 'L' );
			} else if( decomposed.charAt(i) == 0x0142 ) {
				decomposed.deleteCharAt(i);
				decomposed.insert( i, 'l' );
			}
		}
	}

	/**
	 * Strips accents and ensures that the result contains only
	 * US-ASCII characters (0-127). Characters beyond 127 are
	 * rejected.
	 * @param str
	 * @return the stripped string, or null if str is null
	 */
	public String requireAscii( String str ) throws VelroniaException {

		if( str == null ) return null;

		String stripped = stripAccents(str);

		// First, make sure there is no character above 127

		for( char i : stripped.toCharArray() ) {
			if( i > 127 ) 
				throw new VelroniaException(unnamed.G.L("") + str);
		}
		return stripped;

	}
}

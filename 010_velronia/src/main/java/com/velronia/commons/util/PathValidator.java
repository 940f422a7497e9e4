package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

/**
 * Validates a file name (not a path) and resolves a path
 * 
 *
 */
public class PathValidator {



	/**
	 * Returns true if the specified <code>fileNameOrPath</code> contains one or more of the two path separators.
	 * Methods written to allow just filenames may make use of this method to detect if the name
	 * contains any path separator.
	 * 
	 * @param fileNameOrPath
	 *            The file name to test
	 * @return True if the specified <code>fileNameOrPath</code> contains one or more path separators
	 */
	public boolean hasPathSeparator ( String fileNameOrPath ) {
		if ( fileNameOrPath == null ) {
			return false;
		}

		if ( fileNameOrPath.indexOf( decode ( "" ) ) >= 0 ) {
			return true;
		}
		if ( fileNameOrPath.indexOf( decode ( "" ) ) >= 0 ) {
			return true;
		}
		return false;
	}





	/**
	 * Returns false if the text is null or contains any punctuation character in the ranges '!' to '%', '(' to '/',
	 * ':' to '&gt;', '[' to '^' or '{' to '~', else true.
	 * 
	 * @param text
	 *            The text to test
	 * @return false if the text is null or contains any of those characters, else true
	 */
	public boolean isPlain ( String text ) {
		if ( text == null )
			return false;

		for ( char c : text.toCharArray() ) {
			if ( ( c >= '!' && c <= '%' ) || ( c >= '(' && c <= '/' ) || ( c >= ':' && c <= '>' )
					|| ( c >= '[' && c <= '^' ) || ( c >= '{' && c <= '~' ) ) {
				return false;
			}
		}
		return true;

	}





	/**
	 * Returns the resolved form of the specified path.
	 * 
	 * @param path
	 *            A file path to resolve
	 * @return The resolved path; <code>null</code> if null is specified
	 */
	public String canonicalize ( String path ) {
		if ( path == null ) {
			return null;
		}
		return org.apache.commons.io.FilenameUtils.normalize( path );
	}
}

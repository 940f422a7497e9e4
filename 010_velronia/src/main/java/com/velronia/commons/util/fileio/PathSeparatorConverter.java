/*
 * Rewrites a path so it uses only the platform separator, swapping the other of '/' and '\\'.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;

public class PathSeparatorConverter {
	
	public static String convertSeparators( final String path ) {
		final char slash = FileUtil.FILE_SEPARATOR.charAt(0);
		char fakeSlash;
		
		if ( slash == '/' ) {
			fakeSlash = '\\';
		} else if ( slash == '\\' ) {
			fakeSlash = '/';
		} else {
			return path;     // It is something else. Retain.
		}

		// Example: on a '\\' host, "a/b\\c" becomes "a\\b\\c".
		return path.replace( fakeSlash, slash );
	}


}

package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

/**
 * This class fixes the multi OS issue with file separator. 
 *
 *
 */
public class FileSepCharFixer {
	

	
	/**
	 * Converts the other platform's separator to the local one, e.g. on Unix "a\b/c" becomes
	 * "a/b/c".
	 */
	static public String fixFileSeparators(String input) {
		char myFileSep = TGlob.FILE_SEP.charAt(0);
		
		char wrongSeparator;
		switch(myFileSep) {
		case '/' : wrongSeparator = '\\'; break;
		case '\\' : wrongSeparator = '/'; break;
		default : return input; // Unknown separator: nothing to fix
		}
		
		input = input.replace(wrongSeparator, myFileSep);
		
		return input;
	}
}

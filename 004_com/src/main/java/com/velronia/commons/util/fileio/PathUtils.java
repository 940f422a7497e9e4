package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

/**
 * A class that does simpler operations on absolute and relative paths
 */
public class PathUtils {

	/**
	 * Converts the forward slashes and back slashes to their platform equivalents
	 * 
	 * @param arg_path Path to convert
	 * @return Converted path
	 */
	public static String convertSeparators(String arg_path) {
		char firstSlash = TGlob.FILE_SEP.charAt(0);
		switch (firstSlash) {
			case '/' : {
				return arg_path.replace('\\', firstSlash);
			}
			case '\\' : {
				return arg_path.replace('/', firstSlash);
			}
			default : {
				// Unknown separator, leave the path as it is
				break;
			}
		}
		return arg_path;
	}
}

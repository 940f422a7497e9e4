/*
 * Rewrites a path's slashes to the first character of FileUtil.FILE_SEPARATOR; any other separator
 * leaves it unchanged.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;

public class SeparatorConverter {
	
	public static String convertSeparators(String filePath){
		char c = FileUtil.FILE_SEPARATOR.charAt(0);
		if (c == '/'){
			return filePath.replace('\\', c);
		} else if (c == '\\'){
			return filePath.replace('/', c);
		} else {
			return filePath;
		}
	}
}

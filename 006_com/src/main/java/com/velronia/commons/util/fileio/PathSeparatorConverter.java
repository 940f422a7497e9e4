package com.velronia.commons.util.fileio;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;

/**
 * PathSeparatorConverter converts the path separator of a given path to the path separator of
 * the underlying platform. 
 * 
 */
public class PathSeparatorConverter {
	
    /**
     * convertSeparators converts the path separators of the given supplied path name 
     * into a sequence of characters that are appropriate for the underlying platform
     * 
     * @param input - (String) path name
     * @return (String) native path name
     */
	    static public String convertSeparators(String input){		
		return convertPathSeparators(input, CommonUtil.SEPARATOR.charAt(0));
	}

	private static String convertPathSeparators(String input, char toSlash){
        char fromSlash = '\\';
        
        if (toSlash == '\\'){
        	fromSlash = '/';
        }else if (toSlash == '/'){
           	fromSlash = '\\';
        }else{
        		// Unknown separator: return the input as it is
        		return input;
        }
        return input.replace(fromSlash, toSlash);

    }
}

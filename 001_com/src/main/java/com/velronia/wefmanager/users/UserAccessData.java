/*
 * Parses and rebuilds one user record string holding a last access time and bit flags; toString
 * writes it as lastAccess|flags. UserFlagsManager reads and changes the package-visible fields
 * directly.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class UserAccessData {
	long lastAccess, flags;

	@Override
	public String toString(){
		return new StringBuilder().append(lastAccess).append("|").append(flags).toString();
	}
	
	/**
	 * @param s data string to be parsed
	 */
	/*package*/ UserAccessData(String s){
		// Null or blank input leaves both fields at their default of 0.
		if (s == null){
			return;
		}
		if (s.trim().length() == 0){
			return;
		}
		
		String[] pair = s.split(StringDecoder.decode(""));
		if (pair != null){
			lastAccess = FileUtil.toLong(pair[0], 1);
			if (pair.length >= 2){
				flags = FileUtil.toLong(pair[1], 0);
			}
		}
	}
}

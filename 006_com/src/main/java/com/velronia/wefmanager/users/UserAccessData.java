package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

/**
 * Represents the value portion of the user name/value pair kept by UserFlagsManager:
 * the last access time and the flags of a user.
 */
public class UserAccessData {
	
	long lastAccess;
	long flags;
	
	@Override
	public String toString() {
		return lastAccess + "|" + flags;
	}
	
	UserAccessData(String str){
		if (str == null){
			return;
		}
		if (str.trim().length() == 0) {
			return;
		}

		String [] items = str.split(StringDecoder.decode(""));
		if (items != null){
			lastAccess = FileUtils.parseLong(items[0], 1);
			if (items.length >= 2) {
				flags = FileUtils.parseLong(items[1], 0);
			}
		}
	}
}

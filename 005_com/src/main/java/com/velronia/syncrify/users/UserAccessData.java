package com.velronia.syncrify.users;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * Used by {@link UserFlagsManager}. Holds the last access time and the flag bits of a user,
 * both kept together in a single string.
 */
public class UserAccessData {
    /**
     * Last access is the time in milliseconds since Epoch time when the user last accessed the system.
     */
	long lastAccess;
    long flagBits;
    
    
	@Override
	public String toString() {
		return lastAccess + "|" + flagBits;
	}
	
	
	UserAccessData(String line) {
		if (line == null) {
			return;
		}
		
		if (line.trim().length() == 0) {
			return;
		}
		
		String parts[] = null;
		
        if ((parts = line.split(StringDecoder.xorDecode(""))) != null) {
            lastAccess = CommonUtil.parseLongOrDefault(parts[0], 1);
            
            if (parts.length >= 2) {
                flagBits= CommonUtil.parseLongOrDefault(parts[1], 0);
            }
        }
		
		
	}
}

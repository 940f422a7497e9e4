package com.velronia.commons.security;

import com.velronia.commons.util.TGlob;

import java.util.List;

public class AdminLoginHolder {

	String uid, pwd, allowedIP;
	
	/**
	 * Indicates the role of the admin. Values are specified in {@link LoginToken} 
	 */
	int roleId;

	/**
	 * Indicates a number presenting the level of authority for a particular role.
	 */
	int level;
	
	long temporaryTfaDisabledTime;
	
	AdminLoginHolder() {
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AdminLoginHolder) {			
			return ((AdminLoginHolder)obj).uid.equals(uid);
		}
		return false;
	}
	
	List<String> getAllowedIPList(){
		return TGlob.csvToList(allowedIP, "|");
	}
		
	@Override
	public int hashCode() {		
		return pwd.hashCode();
	}
	
	@Override
	public String toString() {
		return uid.toString();
	}

}

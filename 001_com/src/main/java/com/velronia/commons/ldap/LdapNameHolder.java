/*
 * Holds a uid and a display name, and its toString returns the display name.
 */
package com.velronia.commons.ldap;

public class LdapNameHolder {
	private String uid, displayName;
	
	public void setUid(String name ) {
		uid = name;
	}
	
	public String getUid() { return uid; }
	
	public void setDisplayName(String name ) {
		displayName = name;
	}
	
	@Override
	public String toString() {
		// Returns null until setDisplayName has been called.
		return displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}

/*
 * Holds one directory group: its DN, name, mail, description and two member views, raw member
 * strings and resolved LdapUser objects. Fields are package-private so code in this package fills
 * them directly.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.List;

public class LdapGroup {
	String dn;
	String description;
	String mail;
	String groupName;
	List<String> members = new ArrayList<String>();
	List<LdapUser> memberUsers = new ArrayList<LdapUser>();
	String displayName;
	String parentDn;
	
	public String getMail() {
		return mail;
	}
	
	/**
	 * Reads only memberUsers, not members, and skips users without a first email, so the result
	 * can be shorter than either list.
	 */
	public List<String> getMemberEmails() {
		List<String> emails = new ArrayList<String>();
		for (LdapUser ldapUser : memberUsers) {
			String firstEmail = ldapUser.getFirstEmail();
			if (firstEmail != null) {
				emails.add(firstEmail);
			}
		}
		return emails; 
	}
		
	public void setDN(String dn) {
		this.dn = dn;
	}
	
	public void setDesc(String desc) {
		this.description = desc;
	}
		
	public String getDN() {
		return dn;
	}
	
	public String getGroupName() {
		if (groupName != null) {
			return groupName;
		}
		// With no cn, the name is cut from the DN between the first '=' and the first ','; for
		// example 'CN=Sales,OU=Groups,DC=example' gives 'Sales'. This needs a non-null DN
		// containing both characters.
		return dn.substring(dn.indexOf("=")+1, dn.indexOf(",")); // the +1 is for the "="
	}
	
	public String getDesc() {
		return description;
	}
	
	@Override
	public String toString() {			
		return getGroupName();
	}
}

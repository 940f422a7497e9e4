/*
 * Holds one directory group's names, email and member accounts, and getLabel gives the readable
 * name that toString also returns.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class LdapGroup {

	String commonName, displayName, distinguishedName, email;
	List<LdapAccount> members;
	List<String> attributes = new ArrayList<String>();
	
	public void setEmail(String email) {
		this.email = email;
	}	
	/**
	 * Collects each member's preferred name in member order, skipping members whose name is null.
	 */
	public List<String> getMemberNames(){
		List<String> names = new ArrayList<String>();
		for (Iterator<LdapAccount> i = members.iterator(); i.hasNext();){
			LdapAccount u = i.next();
			String name = u.getPreferredName();
			if (name!=null)
				names.add(name);
		}
		return names;
	}
	
	public String getCommonName() {
		return commonName;
	}

	public void setDistinguishedName(String dn) {
		this.distinguishedName = dn;
	}

	public LdapGroup(){
		members = new ArrayList<LdapAccount>();
	}
	@Override
	public String toString(){
		return getLabel();
	}
	public String getDistinguishedName() {
		return distinguishedName;
	}
	public String getEmail() {
		return email;
	}
	/**
	 * Uses displayName when set. Otherwise it cuts distinguishedName from just after the first
	 * occurrence of one marker up to the first occurrence of another, so distinguishedName must be
	 * set in that case.
	 */
	public String getLabel() {
		if (displayName!=null)
			return displayName;
		return distinguishedName.substring(distinguishedName.indexOf(StringDecoder.decode("")) + 1, distinguishedName.indexOf(StringDecoder.decode("")));
	}

}

/*
 * Holds one directory entry: a title, a key, raw entry text and a list of LdapUser members.
 * getName and toString derive a display name, and getNames derives the members' mail addresses.
 * The constructor creates an empty member list, so getNames works before any member is added.
 */
package com.velronia.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class Record2 {
	String title;
	String key;
	List<LdapUser> items;
	List<String> values = new ArrayList<String>();
	String name;
	String raw;
	
	public String getName() {
		if (this.name != null) {
			return this.name;
		}
		
		// Used only when no explicit name is set: the name starts one character after the first
		// marker and ends just before the second; raw must be non-null, and a missing second
		// marker makes indexOf return -1, so substring throws.
		return raw.substring(1 + raw.indexOf(StringDecoder.decode("")), raw.indexOf(StringDecoder.decode("")));
	}
	@Override
	public String toString() {
		return getName();
	}
	public String getTitle() {
		return title;
	}
	public String getKey() {
		return key;
	}
	
	/**
	 * Members whose getValidMail returns null are skipped, so the result can be shorter than
	 * items.
	 */
	public List<String> getNames() {
		List names = new ArrayList();
		
		String name;
		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			name = ((LdapUser)iter.next()).getValidMail();
			if (name != null) {
				names.add(name);
			}
		}
		
		return names;
	}
	
	public void setRaw(String val) {
		raw = val;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public Record2() {
		items = new ArrayList<LdapUser>();
	}
	
	public String getRaw() {
		return raw;
	}

	
}

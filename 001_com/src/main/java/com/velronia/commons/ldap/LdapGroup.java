/*
 * Holds one directory group: its DN, name, parent DN, display name and member entries.
 * getMemberNames builds its list from the members entries, keeping each non-null getValidValue.
 * getName falls back to a piece of the DN when no name is set.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LdapGroup {
		
	String dn;
	String name;
	String parentDn;
	List<String> memberNames = new ArrayList<String>();
	String displayName;
	
	List<LdapGroup2> members = new ArrayList<LdapGroup2>();
		
		
	public List<String> getMemberNames() {
		List<String> names = new ArrayList<String>();
		for(Iterator<LdapGroup2> iter = members.iterator(); iter.hasNext();) {
			LdapGroup2 m = iter.next();
			String s= null;
			if((s = m.getValidValue()) != null) {
				names.add(s);
			}
		}
		return names;
	}
	
	
	@Override
	public String toString() {
		return this.getName();
	}

	public void setDn(String dn) {
		this.dn = dn;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String name) {
		this.displayName = name;
	}

	
	public String getName() {
		if (name != null) {
			return name;
		}

		// Takes the text after the first occurrence of one marker up to the first occurrence of
		// another. It throws if dn is null, if the end marker is missing, or if the end marker
		// comes before the start.
		String shortCn = dn.substring(1 + dn.indexOf(unnamed.StringDecoder.decode("")), dn.indexOf(unnamed.StringDecoder.decode("")));
		return shortCn;
	}
	
	
	public String getDn() {
		return dn;
	}


	public String getParentDn() {
		return parentDn;
	}

	
}

/*
 * Holds one user entry built by LdapClient.searchEntries. Scalar fields keep the last value set,
 * groups is a set so a repeated group is stored once, and memberOf keeps every value in the order
 * added. toString returns the name, so users appear by name in lists.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LdapUser {
	HashSet			groups = new HashSet();
	String			company,
					manager,
					title,
					department,
					phone,
					displayName,
					name,
					dn,
					fullName;
	
	String 			mail;
	
	/**
	 * Stays null until the first addMemberOf call, so getMemberOf returns null for a user with no
	 * such values.
	 */
	List			memberOf;
												

	public LdapUser () {}
	
	public void resetName (String value) {}
	public void setName (String value) { name = value;}
	public String getName () { return name; }
	
	public void setDn (String value) { dn = value; }
	public String getDn () { return dn; }

	public void setDisplayName (String value) { displayName = value; }
	public String getDisplayName () { return displayName; }
	
	public void setDepartment (String value) { department = value; }
	public String getDepartment () { return department; }

	public void setPhone (String value) { phone = value; }
	public String getPhone () { return phone; }
	
	public void setCompany (String value) { company = value; }
	public String getCompany () { return company; }
	
	public void setTitle (String value) { title = value; }
	public String getTitle () { return title; }
	
	public void setManager (String value) { manager = value; }
	public String getManager () { return manager; }
	
	public void setMail (String value) { mail = value; }
	public String getMail () { return mail; }
	
	public void setFullName (String value) { fullName = value; }
	public String getFullName () { return fullName; }
	
	public void addMemberOf (String value) { 
		if ( memberOf == null) {
			memberOf = new ArrayList ();
		}
		memberOf.add( value);
	}
	public List<String> getMemberOf() { return memberOf; }
	
	public void addGroup (String value) { groups.add( value); }
	/**
	 * Returns a new array built from the set, in no fixed order; changing it does not change the
	 * groups.
	 */
	public Object [] getGroups () { return groups.toArray(); }
	
	public String toString () { return name; }
}

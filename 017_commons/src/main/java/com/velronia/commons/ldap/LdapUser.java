/*
 * Holds one directory user's attributes as filled in by setters and add methods: DN, mail, proxy
 * addresses, object classes and group DNs. Adding an organizationalPerson object class sets the
 * flag isOrganizationalPerson reports, while getOrgName and getFirstEmail derive values from the
 * stored DN and addresses.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.JavaMailWrapper;

import java.util.HashSet;
import java.util.Vector;

public class LdapUser {
	String mail;
	String displayName;
	String userID;
	Vector<String> objectClass= new Vector<String>();
	Vector<String> memberOf = new Vector<String>();
	String dn;
	HashSet<String> proxyAddresses = new HashSet<String>();
	boolean orgPerson;

	public void addMember(String member) {
		memberOf.add(member);
	}

	/**
	 * The flag is set case-insensitively and never cleared; every class name is kept in the order
	 * added.
	 */
	public void addObjectClass (String objClass) {
		if (objClass.equalsIgnoreCase("organizationalPerson")) {
			orgPerson = true;
		}
		objectClass.add(objClass);
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getDN () {
		return dn;
	}

	/**
	 * Prefers mail when valid, else the first valid proxy address in HashSet iteration order,
	 * which is unspecified; returns null if none is valid.
	 */
	public String getFirstEmail () {
		if (JavaMailWrapper.isValidEmail (mail)) return mail;
		Object [] proxyList= getProxyAddress();
		for (Object oneProxy : proxyList) {
			if (oneProxy != null && JavaMailWrapper.isValidEmail (oneProxy.toString())) return oneProxy.toString();
		}
		return null;
	}
	public String getMail() {
		return mail;
	}

	/**
	 * Returns a list of groups the user belongs to but only the group DN
	 * @return 			A list of DNs of the groups to which the user belongs
	 */
	public Vector<String> getMember() {
		return memberOf;
	}
	
	
	public Vector<String> getObjectClass() {
		return objectClass;
	}
	
	
	/**
	 * Lowercases the DN and stores it back, then returns the first ou= component; e.g.
	 * CN=Ann,OU=Sales,DC=x gives sales, and a DN with no ou= gives null.
	 */
	public String getOrgName() {
		dn = dn.toLowerCase();
		String orgName = null;
		if (dn.indexOf("ou=") >= 0) {
			int start = dn.indexOf("ou=") + 3;
			int end = dn.indexOf(",", start);
			// The OU may be the last component of the DN
			if (end < 0) end = dn.length();
			orgName = dn.substring(start, end);
		}
		return orgName;
	}

	public Object [] getProxyAddress() {
		return proxyAddresses.toArray();
	}

	public String getUserID() {
		return userID;
	}

	public boolean isOrganizationalPerson() {
		return orgPerson;
	}
	
	public void setDisplayName (String displayName) {
		this.displayName = displayName;
	}

	public void setDN (String dn) {
		this.dn = dn;
	}
	
	public void setMail (String mail) {
		this.mail = mail;
	}
	
	
	/**
	 * Adds to a set, so a repeated address is kept once.
	 */
	public void setProxyAddress (String proxyAddress) {
		proxyAddresses.add(proxyAddress);
	}
	
	
	public void setUserID (String userID) {
		this.userID = userID;
	}
	
	public String toString () {
		return userID;
	}
}

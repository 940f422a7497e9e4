/*
 * Holds one directory user: uid, names, a primary mail plus a set of further addresses, roles,
 * aliases and a flag raised by one role name. The fields are package-private, and
 * LdapDirectoryClient2 writes mail directly. getValidMail checks the primary mail first and then
 * the set, returning the first address that EmailAddressUtil accepts.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.net.mail.EmailAddressUtil;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapUser {

	/**
	 * The extra addresses are unordered and duplicates collapse; the primary address lives
	 * separately in mail.
	 */
	HashSet<String> mailSet;
	String mail;
	String givenName;
	String displayName;
	boolean flagged;
	String uid;

	// Roles of the user
	Vector<String> roles = new Vector<>();
	// Aliases of the user
	Vector<String> aliases = new Vector<>();

	public LdapUser() {
		mailSet = new HashSet<>();
	}

	public String getUid() {
		return uid;
	}
	
	public Vector<String> getAliases() {
		return aliases;
	}	

	public Vector<String> getRoles() {
		return roles;
	}	
	
	public String getDomain() {

		// This lowercases givenName and keeps the result, and it throws NullPointerException when
		// givenName is null. The domain starts three characters after the first marker and ends at
		// the next occurrence of the second marker. It is null when the first marker is absent,
		// and substring throws when the second marker is absent.
		givenName = givenName.toLowerCase();
		String domain = null;
		if (givenName.indexOf(StringDecoder.xorDecode("")) >= 0) {

			int s = givenName.indexOf(StringDecoder.xorDecode("")) + 3;
			int e = givenName.indexOf(StringDecoder.xorDecode(""), s);
			domain = givenName.substring(s, e);
		}
		return domain;
	}

	public void addMail(String mail2) {
		mailSet.add(mail2);
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}
	
	public boolean isFlagged() {

		return flagged;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getValidMail() {

		if (EmailAddressUtil.isValid(mail))
			return mail;

		Object[] mails = getMailArray();
		// Set order is not defined, so when several extra addresses are valid, the one returned
		// can vary.
		for (Object mail : mails) {
			if (mail == null)
				continue;
			if (EmailAddressUtil.isValid(mail.toString()))
				return mail.toString();

		}
		// No valid email address found
		return null;
	}

	public void setDisplayName(String displayName2) {
		displayName = displayName2;
	}

	public void setMail(String mail2) {
		mail = mail2;
	}

	public void setGivenName(String givenName2) {
		givenName = givenName2;
	}

	public String getMail() {
		return mail;
	}

	@Override
	public String toString() {
		return uid;
	}

	public Object[] getMailArray() {
		// toArray gives a new array, so changes to it do not reach the set.
		return mailSet.toArray();
	}

	public void addRole(String roleName) {
		// The one role name is matched case-insensitively; the flag is never cleared, and the role
		// is still added to roles.
		if (roleName.equalsIgnoreCase(StringDecoder.xorDecode("")))
			flagged = true;
		roles.add(roleName);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setUid(String value) {
		uid = value;
	}
}

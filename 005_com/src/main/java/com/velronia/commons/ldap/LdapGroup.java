/*
 * Holds one LDAP group: its DN, id, label and member users, a name cut out of the DN, and the
 * member addresses that pass validation.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class LdapGroup {

	String cachedName;
	String id;
	String label;
	String dn;
	List<String> emails = new ArrayList<>();
	List<LdapUser> users = new ArrayList<>();

	public LdapGroup() {
	}

	public String getDn() {
		return dn;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getLabel() {
		return label;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getName() {
		if (cachedName != null)
			return cachedName;

		// The name starts one character after the first match of one piece of fixed text and ends
		// at the first match of another; if either is missing or the end comes first, substring
		// throws.
		String name = dn.substring(1 + dn.indexOf(StringDecoder.xorDecode("")), dn.indexOf(StringDecoder.xorDecode("")));
		return name;
	}

	public List<String> getEmails() {

		List<String> list = new ArrayList<>();

		// Each member adds at most one address, the one returned by getValidMail, and members
		// without a valid address are skipped.
		for (Iterator<LdapUser> iterator = users.iterator(); iterator.hasNext();) {

			LdapUser u = (LdapUser) iterator.next();
			String validEmail = u.getValidMail();
			if (validEmail != null)
				list.add(validEmail);

		}

		return list;
	}

	public void setId(String id2) {
		id = id2;
	}
}

/*
 * Answers every directory query with nothing: each list method returns a new, empty, modifiable
 * list, findEntry returns null and verifyUser returns false. No method reads its arguments or
 * throws, so callers get the same empty answers whatever server, account or base they pass.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory used when none is configured (type NONE or unknown): it holds no groups, users, attributes or
 * names, finds no entry and verifies no user.
 */
public class FallbackDirectory implements DirectoryService2 {

	public List<String> listGroups(String serverUrl, String userName, String password, String type) throws ErrorCodeException {
		// A new list is built on each call, so a caller that adds to the result changes nothing
		// shared.
		return new ArrayList<String>();
	}

	public List<String> listUsers(String serverUrl, String userName, String password, String baseDn, boolean users)
			throws ErrorCodeException {
		return new ArrayList<String>();
	}

	public List<String> listAttributes(String serverUrl, String userName, String password, String baseDn) throws ErrorCodeException {
		return new ArrayList<String>();
	}

	public List<Record2> resolveEntries(String serverUrl, String userName, String password, String baseDn, List<LdapUser> entries)
			throws ErrorCodeException {
		return new ArrayList<Record2>();
	}

	public LdapUser findEntry(String baseDn, String key, String value, String serverUrl, String initPassword) {
		// Null stands for no matching entry, so a caller must check for it before use.
		return null;
	}

	public List<String[]> listPairs(String serverUrl, String userName, String password, String type) throws ErrorCodeException {
		return new ArrayList<String[]>();
	}

	public List<String> listNames(String serverUrl) throws ErrorCodeException {
		return new ArrayList<String>();
	}

	public List<LdapUser> listEntries(String serverUrl, String userName, String password, String baseDn) throws ErrorCodeException {
		return new ArrayList<LdapUser>();
	}

	public boolean verifyUser(String serverUrl, String userName, String password, String type, String postfix, String country)
			throws ErrorCodeException {
		// False rejects every log-in, whatever the credentials.
		return false;
	}
}

/*
 * Defines the directory operations that LdapClient implements: bind-and-match checks, user and
 * entry searches, name lists built from searches, and root attribute reads. Every method except
 * findGroups takes an LDAP URL, and each call passes its own connection details. Every method
 * except findUser declares VelroniaException.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

public interface LdapService {
	String COMPONENT = "LdapCommunication";
	String INVALID_USER_PREFIX = "someInvalidUser@";

	/**
	 * In LdapClient, this returns false when the search finds no matching entry, and connection or
	 * bind failures are thrown instead.
	 */
	boolean authenticate(String strMemberUid
			, String domain, String userName, String password
			, String strLdapUrl
			, String baseDn) throws VelroniaException;
	
	List<LdapGroup> findGroups(String baseDn, String domain, String userName, String password, List<LdapGroup2> aliasAddrs) throws VelroniaException;

	LdapGroup2 findUser(String userName, String password, String domain, String strLdapUrl, String userBaseDn);
	
	List<String> listUserNames(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException;
	
	List<String> getDisplayNames(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException;

    List<String> getLoginNames(String strLdapUrl, String userName, String password, String baseDnXxx, boolean requireEmail) throws VelroniaException;

	List<LdapGroup2> searchEntries(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException;

	List<String[]> listAttributePairs(String strLdapUrl, String userName, String password, String baseDnXxx) throws VelroniaException;

	List<String> getRootAttributeValues(String ldapUrl) throws VelroniaException;

}

package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * LDAP Service Functions
 */
public interface LdapService {
	public static final String SERVICE_NAME = "LdapCommunication";
	public static final String INVALID_USER_PREFIX = "someInvalidUser" + "@";
	
	/**
	 * Returns the list of email addresses for the given alias
	 */
	List<String> getMailsForUser( String alias ) throws VelroniaException;

	/**
	 * Returns the list of users matching the search criteria
	 */
	List<LdapUser> searchUsers( String serverUrl, String baseDn, String userName, String password ) throws VelroniaException;

	/**
	 * List all the groups
	 */
	List<String> listGroupNames( String serverUrl, String baseDn, String userName, String password ) throws VelroniaException;

	/**
	 * List all the members of the specified group
	 */
	List<String> listMembers( String serverUrl, String baseDn, String userName, String password, boolean excludeInactiveUsers ) throws VelroniaException;

	/**
	 * Confirm the username and password are valid
	 */
	boolean authenticate( String serverUrl, String baseDn, String userName, String password, String uid, String domainName ) throws VelroniaException;

	/**
	 * List emails addresses for the given search criteria
	 */
	List<String> listEmails( String serverUrl, String baseDn, String userName, String password ) throws VelroniaException;

	List<String[]> searchAttributes( String serverUrl, String baseDn, String userName, String password ) throws VelroniaException;

	LdapUser findUser(String serverUrl, String baseDn, String userName, String password, String uid );

	/**
	 * List all the groups
	 */
	List<LdapGroup> searchGroups( String serverUrl, String baseDn, String userName, String password, List<LdapUser> userList ) throws VelroniaException;

}

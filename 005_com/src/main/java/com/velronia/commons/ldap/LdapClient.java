package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * Describes the behaviour of a class that knows how to connect to an LDAP directory server and obtain list of rows or attribute values
 */
public interface LdapClient {

	public static final String LOG_TAG = "LdapCommunication";
	public static final String INVALID_USER_PREFIX = "someInvalidUser@";


	/**
	 * Returns set of attributes from the entries
	 * @param serverUrl
	 * @param userName
	 * @param password
	 * @param searchBase
	 */
	public List<String[]> searchRows(String serverUrl, String userName, String password, String searchBase)throws VelroniaException;

	/**
	 * Returns a collection of groups in the LDAP directory
	 * @param serverUrl
	 */
	public List<String> listValues( String serverUrl, String userName, String password, String searchBase)throws VelroniaException ;

	/**
	 * Returns a collection of LdapUser objects
	 * @param serverUrl
	 * @param userName
	 * @param password
	 * @param searchBase
	 */
	public List<LdapUser> searchEntries(String serverUrl, String userName, String password, String searchBase)throws VelroniaException ;


	/**
	 * Returns true if the user can authenticate to the ldap server, false otherwise.
	 * @param serverUrl
	 * @param userName
	 * @param password
	 */
	public boolean authenticate( String serverUrl, String userName, String password, String loginAttribute, String user, String passwordToCheck) throws VelroniaException;	
	/**
	 * Returns a list of groups that exist in the LDAP directory server.
	 * @param serverUrl
	 */

	public List<String> lookupGroups( String serverUrl) throws VelroniaException;

	/**
	 * Returns real names of the user accounts or their mailbox path
	 * @param serverUrl
	 * @param userName
	 * @param password
	 * @param searchBase
	 * @param realName
	 */
	public List<String> lookupNames(String serverUrl, String userName, String password, String searchBase, boolean realName) throws VelroniaException;

	/**
	 * Returns a list of values in the specified LDAP URL  
	 */
	
	public List<String> lookupValues(String serverUrl, String userName, String password, String searchBase)throws VelroniaException;
	
	public List<LdapGroup> lookupWithFilter(String serverUrl, String userName, String password, String searchBase, List<LdapUser> assignees)throws VelroniaException;


	public LdapUser findEntry(String serverUrl, String userName, String password, String searchBase, String emailAddress);

}

package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

/**
 * Abstracts the management of a Ldap Directory such as Microsoft
 * Active Directory, ApacheDS, ZimbraLdap and OpenLdap.
 *
 */
public interface LdapDirectory {

	public static final String LOG_STR = "LdapCommunication";
	public static final String DUMMY_USER_ACCOUNT = "someInvalidUser@";
	
	/**
	 * This method checks for the validity of a given email with the LDAP server
	 *
	 * @param userPart the email address to check
	 * @param domainName - The domain name that this LDAP server serves. Note that while
	 * 						dc=example, dc=com is a set of tokens, example.com is the
	 * 						same set in the orders which they appear.
	 * @param ldapAdministrator - User name of the administrator to connect to LDAP. Having a leading
	 * 			"cn=" is not necessary
	 * @param ldapAdminPassword - password for that administrator
	 * @param server - name or IP of the LDAP server
	 * @param baseDN - where to start the search
	 * @return	true, if we have a valid address and false otherwise
	 */
	public boolean validateEmail(String userPart, String domainName, 
			String ldapAdministrator, String ldapAdminPassword, String server, 
			String baseDN) throws VelroniaException; 

	/**
	 * This method returns all the users in the configuration
	 * 
	 * @param server or IP address or url where the LDAP server is specified
	 * @param userID name of the administrator to connect
	 * @param password password of the administrator
	 * @param baseDN Name to start the traversal
	 * @return the users found
	 */
	public List<LdapUser> getAllUsers(String server, String userID, 
			String password, String baseDN) throws VelroniaException;
	
	/**
	 * Returns the list of groups that would be dealt with
	 */
	public List<String> getAvailableGroups(String server, String ldapAdministrator, 
						String ldapAdminPassword, String baseDN) throws VelroniaException; 
	
	/**
	 * This method returns the available distribution list 
	 * @return	the distribution list as a list of groups
	 */
	public List<LdapGroup> getAvailableDistributeList(String server, String ldapAdministrator, 
			String ldapAdminPassword, String baseDN, List<LdapUser >users) throws VelroniaException;
	
	/**
	 * This method returns the available Organization Units 
	 * @return	the Organization Units as a list with each element an array of Strings
	 * 			(ou and DN)
	 */
	public List<String[]> getAvailableOU(String server, String ldapAdministrator, 
			String ldapAdminPassword, String baseDN) throws VelroniaException;
	
	/**
	 * This method reads the RootDSE and obtains a list of Directory Names
	 * 
	 * @throws VelroniaException
	 */
	public List<String> getDNs(String server) throws VelroniaException;
	
	/**
	 * Digs into the LDAP server and obtains a list of valid email addresses
	 *
	 * @throws VelroniaException
	 */
	public List<String> getValidEmailAddresses(String server, String ldapAdministrator, 
							String ldapAdminPassword, String baseDN) throws VelroniaException; 
	
	/**
	 * This method connects to the LDAP tree provides a list of users
	 * existing in the tree. In a zimbra's LDAP, say example.com, the possible
	 * users are: postmaster@example.com, subscriber@example.com, 
	 * admin@example.com, @example.com.
	 */
	public List<String> getValidUsersFromLdap(String domainname, 
			String ldapAdministrator, String ldapAdminPassword, String baseDN, boolean includeDisabled) throws VelroniaException;
		
	/** 
	 * This method checks for the validity of a given user with the LDAP server
	 * 
	 * @param 	username the username to look for
	 * @param 	password the password - can be empty, but i would put it as non-null
	 * @param	ldapDomainName - The domain name that this LDAP server serves. Note that while
	 * 						dc=example, dc=com is a set of tokens, example.com is the
	 * 						same set in the orders which they appear.
	 * @param	server name or IP of the LDAP server
	 * @param	baseDN where to start the search
	 * @return	the matching user
	 */
	public LdapUser validateUser(String username, String password, 
			String ldapDomainName,
			String server, String baseDN);
}

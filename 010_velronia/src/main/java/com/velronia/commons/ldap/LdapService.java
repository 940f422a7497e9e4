/*
 * Declares the directory operations offered to callers. Apart from getUserGroups, each method
 * takes the server and bind details as arguments instead of relying on a stored connection. Every
 * method except findAccount declares VelroniaException, so findAccount's callers handle no checked
 * error.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

public interface LdapService {
	/**
	 * Interface fields are implicitly public, static and final, so both constants are shared by
	 * every implementation.
	 */
	static final String LOG_TAG = "LdapCommunication";
	static final String INVALID_USER_PREFIX = "someInvalidUser@";
	
	public List<LdapAccount> searchAccounts (
		String url, 
		String domain, 
		String password,
		String query
	) throws VelroniaException;
	

	public boolean changePassword (
				String url, 
				String domain, 
				String bindDn,
				String baseDn,
				String bindPassword, 
				String userPrincipalName
			) throws VelroniaException;


	/**
	 * Unlike the other lookups, this one takes no bind password.
	 */
	public List<String> getGroupNames (
		String ldapServerUri, 
		String ldapBindDn, 
		String ldapBaseDn, 
		String ldapFilter) throws VelroniaException;
	
	public List<String[]> getAttributeValues (
			final String serverUri,
			final String bindDn, 
			final String bindPassword, 
			final String baseDn) throws VelroniaException;
	
	
	public List<String> listMembers (
			String serverUri,
			String bindDn, 
			String bindPassword, 
			String filter
		) throws VelroniaException; 

	
	public List<String> listMembersRecursive (String serverUri,
			String bindDn, String bindPassword, String baseDn, boolean recursive)
			throws VelroniaException;
	
	
	/**
	 * The only lookup returning a single account rather than a list.
	 */
	public LdapAccount findAccount (String serverUri,
			String bindDn, 
			String bindPassword, 
			String baseDn,  
			String filter);
	
	public List<LdapGroup> resolveUsers (String ldapServerUri, 
			String ldapBindDn, 
			String ldapBindPassword, 
			String ldapBaseDn, 
			List<LdapAccount> users) throws VelroniaException;
	
	public List<String> getUserGroups (String userEmailAddress) throws VelroniaException;
	
	
}

/*
 * Owns one DirectoryClient and fills cached lists by running its searches with preset LDAP
 * filters. connect creates and connects a new client, and every load method then sets a filter on
 * it before each search. loadRecipients runs searchGroups three times with different object-class
 * filters, and loadByFlags picks among three other searches by bit flag. The find methods scan
 * only the cached users list in memory, so loadByFlags with USERS_FLAG must run before them.
 */
package com.velronia.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class DirectoryService 
{
	private List <RecipientRecord> 	orgPersonRecords;
	private String 				groupOfNamesFilter;
	private List<RecipientRecord>	 	groupOfNamesRecords;
	private String 				contactFilter;
	private List<LdapUser> 				users;
	private String 				orgPersonFilter;
	private List <RecipientRecord> 	customRecipients;
	/**
	 * Each flag is a different power of two, so flags can be combined with | and tested separately
	 * with &.
	 */
	public static final int	USERS_FLAG=2;
	private List<NameValuePair> 	contacts;
	public static final int	GROUPS_FLAG=1;
	private List<Record2> 		groups;
	public static final int	CONTACTS_FLAG=4;
	private String 				customRecipientFilter;
	private String 				searchBase;
	private DirectoryClient 	directoryClient;
	/**
	 * Selects entries with objectCategory Person and objectClass User. loadByFlags passes it to
	 * searchContacts, and the result is stored in users.
	 */
	private String 				userFilter = "(&(objectCategory=Person)(objectClass=User))";
	private String 				groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	public DirectoryService()
	{
		// Left empty, and this empty string is the filter used for the contacts search in
		// loadByFlags.
		contactFilter = "";
		orgPersonFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
		customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
		groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";
	}
	/**
	 * Throws when connect was never called, instead of failing on a null client.
	 */
	public void close() throws DirectoryException {
		if ( directoryClient == null ) throw new DirectoryException(StringDecoder.decode(""));
		directoryClient.close();
	}
	public String getContactFilter() {
		return contactFilter;
	}
	/**
	 * Each call replaces the client with a new one. The base DN passed to setPrincipal is always
	 * empty, and the search base is stored both on the client and here.
	 */
	public void connect(String providerUrl, String principal, String credentials, String searchBase) throws DirectoryException 
	{
		directoryClient = new DirectoryClient();
		directoryClient.setProviderUrl(providerUrl);
		directoryClient.setPrincipal(principal, "");
		directoryClient.setCredentials(credentials);
		directoryClient.setSearchBase(searchBase);
		this.searchBase = searchBase;
		directoryClient.connect();
	}
	/**
	 * Each assignment follows its own setFilter, because the client keeps only one filter at a
	 * time. Results go to three separate lists.
	 */
	public void loadRecipients()  throws DirectoryException
	{
		directoryClient.setFilter(groupOfNamesFilter);
		groupOfNamesRecords = directoryClient.searchGroups();
		directoryClient.setFilter(customRecipientFilter);
		customRecipients = directoryClient.searchGroups();
		directoryClient.setFilter(orgPersonFilter);
		orgPersonRecords = directoryClient.searchGroups();
	}
	public List<LdapUser> getUsers() {
		return users;
	}
	public String getSearchBase() {
		return searchBase;
	}
	public List<RecipientRecord> getOrgPersonRecords() {
		return orgPersonRecords;
	}
	/**
	 * Returns the users that have at least one note equal to groupTitle, ignoring case and
	 * surrounding spaces. The break means a user is added at most once even when several notes
	 * match.
	 */
	public Vector<LdapUser> findUsersInGroup(String groupTitle) 
	{
		Vector<LdapUser> matches = new Vector<LdapUser>();
		for (int i=0; i< users.size(); i++)
		{
			LdapUser u = users.get(i);
			Vector<String> notes = u.getNotes();
			if ( notes.isEmpty() ) continue;
			for (int j=0; j< notes.size(); j++) 
			{
				if ( notes.get(j).trim().equalsIgnoreCase(groupTitle))
				{
					matches.add(u);
					break;
				}
			}
		}
		return matches;
	}
	public List<NameValuePair> getContacts() {
		return contacts;
	}
	public List<RecipientRecord> getGroupOfNamesRecords() {
		return groupOfNamesRecords;
	}
	public String getGroupFilter() {
		return groupFilter;
	}
	/**
	 * Returns the users that are matched and whose domain equals stringValue, ignoring case. A
	 * user with a null domain is skipped.
	 */
	public Vector<LdapUser> findUsersByAttribute(String stringValue)
	{
		Vector<LdapUser> retVal = new Vector<LdapUser>();
		
		for ( int i=0; i< users.size(); i++)
		{
			LdapUser u = users.get(i);
			String domain = null;
			if ( u.isMatched() && (domain=u.getDomain()) != null && domain.equalsIgnoreCase(stringValue))
			{
				retVal.add(u);
			}
		}
		return retVal;
	}
	public List<RecipientRecord> getCustomRecipients() {
		return customRecipients;
	}
	public String getUserFilter() {
		return userFilter;
	}
	public List<Record2> getGroups() {
		return groups;
	}

	/**
	 * Each set bit runs one search. For example, 5 (GROUPS_FLAG | CONTACTS_FLAG) refreshes groups
	 * and contacts and leaves users as it was. Here groups come from searchUsers, users from
	 * searchContacts and contacts from searchGroupEntries.
	 */
	public void loadByFlags( int loadFlags )  throws DirectoryException 
	{
		if ( (loadFlags & GROUPS_FLAG ) == GROUPS_FLAG )
		{
			directoryClient.setFilter(groupFilter);
			groups = directoryClient.searchUsers();
		}
		if ( (loadFlags & USERS_FLAG ) == USERS_FLAG )
		{
			directoryClient.setFilter(userFilter);
			users = directoryClient.searchContacts();
		}
		if ( (loadFlags & CONTACTS_FLAG ) == CONTACTS_FLAG )
		{
			directoryClient.setFilter(contactFilter);
			contacts = directoryClient.searchGroupEntries();
		}
	}
}

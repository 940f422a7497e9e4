/*
 * Wraps one LdapClient2 connection, runs filtered directory searches through it and caches each
 * result in a list that callers read back or scan. connect must be called first: it creates the
 * client, sets its URL, bind data and search base, and opens the connection. loadFlagged and
 * loadLists reuse that client, setting its search filter immediately before each search, so a
 * filter and its search must stay paired. findByValue and findByName scan the cached users list in
 * memory.
 */
package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapSearch {

	/**
	 * Bit flags for loadFlagged, combined with bitwise OR; for example GROUPS_FLAG |
	 * CONTAINERS_FLAG is 0x05 and loads groups and containers but not users.
	 */
	public static final int GROUPS_FLAG = 0x01;
	public static final int USERS_FLAG = 0x02;
	public static final int CONTAINERS_FLAG = 0x04;

	private String personFilter 					= "(&(objectCategory=Person)(objectClass=User))";
	private String containerFilter 					= "";
	private String organizationalPersonFilter 		= "(&(objectClass=Person)(objectClass=organizationalPerson))";
	private String recipientFilter 					= "(&(objectClass=Person)(objectClass=custom-recipient))";
	private String groupOfNamesFilter 				= "(&(objectClass=Person)(objectClass=groupOfNames))";

	private String groupFilter		=	 "(&(objectCategory=Group)(objectClass=group))";
	/**
	 * Shared by every load method and by execute; stays null until connect runs.
	 */
	private LdapClient2 request;
	private List<LdapUser> users;
	private List<LdapGroup> groups;
	private List<LdapCredentials> containers;

	private List<LdapConfig> groupOfNames;
	private List<LdapConfig> customRecipients;
	private List<LdapConfig> organizationalPersons;

	private String searchBase;

	public void connect(String url, String bindDn, String bindUser, String searchBase) throws LDAPException	{
		request = new LdapClient2();

		request.setUrl(url);
		request.setBindDn(bindDn, "");

		request.setBindUser(bindUser);
		request.setSearchBase(searchBase);
		
		// Kept here as well as on the client so getSearchBase can return it.
		this.searchBase = searchBase;

		request.connect();
	}

	public List<LdapConfig> getCustomRecipients() {
		return customRecipients;
	}

	/**
	 * @return the groupFilter
	 */
	public String getGroupFilter() {
		return groupFilter;
	}

	public List<LdapGroup> getGroups() {
		return groups;
	}


	/**
	 * Throws when connect was never called; otherwise closes the shared client.
	 */
	public void execute() throws LDAPException {
		if (request == null) {
			throw new LDAPException(StringDecoder.decode(""));
		}
		request.close();
	}

	/**
	 * A user's trimmed aliases are compared case-insensitively, and the inner loop breaks on the
	 * first match so a user is added at most once. users is null until loadFlagged runs with
	 * USERS_FLAG, and then this loop throws NullPointerException.
	 */
	public Vector<LdapUser> findByValue(String emailAliasToLookFor) {

		Vector<LdapUser> v = new Vector<LdapUser>();

		for (int i = 0; i < users.size(); i++) {
			LdapUser user = users.get(i);
			Vector<String> aliasList = user.getAliasList();
			if (!aliasList.isEmpty())	{
				for (int j = 0; j < aliasList.size(); j++) {
					String key = aliasList.get(j).trim();
					if (key.equalsIgnoreCase(emailAliasToLookFor))	{
						v.add(user);
						break;
					}
				}
			}
		}

	 	return v;
	}

	public List<LdapCredentials> getContainers() {
		return containers;
	}

	public List<LdapConfig> getGroupOfNames() {
		return groupOfNames;
	}

	public List<LdapUser> getUsers() {
		return users;
	}

	/**
	 * Runs three contact searches in sequence on the shared client and replaces all three
	 * LdapConfig lists.
	 */
	public void loadLists() throws LDAPException {
		request.setSearchFilter(groupOfNamesFilter);
		groupOfNames	= request.searchContacts();

		this.request.setSearchFilter(recipientFilter);
		this.customRecipients = this.request.searchContacts();

		this.request.setSearchFilter(organizationalPersonFilter);
		this.organizationalPersons = this.request.searchContacts();
	}

	/**
	 * Only active users with a non-null getUidFromDn are compared, case-insensitively. Unlike
	 * findByValue, no trimming is done. This also needs users to be loaded first.
	 */
	public Vector<LdapUser> findByName(String name)	{
		Vector<LdapUser> v = new Vector<LdapUser>();
		for (int i = 0; i < users.size(); i++) {
			LdapUser user = users.get(i);
			String cn = null;
			if (user.isActive())	{
				if ((cn = user.getUidFromDn()) != null)	{
					if (cn.equalsIgnoreCase(name))	{
						v.add(user);
					}
				}
			}
		}
		return v;
	}

	/**
	 * Each set bit runs one search. Lists whose bit is clear keep their earlier value, or stay
	 * null if never loaded. For example, flags 0x02 replaces only users.
	 */
	public void loadFlagged(int flags) throws LDAPException {
		if (((flags & GROUPS_FLAG) == GROUPS_FLAG)) {
			request.setSearchFilter(groupFilter);
			groups = request.searchGroups();
		}

		if (((flags & USERS_FLAG) == USERS_FLAG)) {
			request.setSearchFilter(personFilter);
			users = request.searchUsers();


		}

		if (( (flags & CONTAINERS_FLAG) == CONTAINERS_FLAG)) {
			request.setSearchFilter(containerFilter);
			containers = request.searchRecords();

		}


	}

	public String getPersonFilter() {
		return personFilter;
	}

	public List<LdapConfig> getOrganizationalPersons() {
		return this.organizationalPersons;
	}

	public String getContainerFilter() {
		return containerFilter;
	}

	public String getSearchBase() {
		return searchBase;
	}



}

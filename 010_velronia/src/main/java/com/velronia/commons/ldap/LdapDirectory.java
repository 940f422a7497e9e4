/*
 * Wraps an LdapClient and caches search results in lists. open builds and connects the client.
 * load and loadEntries then run searches on that same client, setting its filter right before each
 * search. Each cached list stays null until its search runs, and the find methods scan the users
 * list that load fills.
 */
package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapDirectory {

	/**
	 * These are bit flags for load and can be OR-ed together, so 0x03 loads groups and users in
	 * one call.
	 */
	public static final int FLAG_GROUPS = 0x01, FLAG_USERS = 0x02, FLAG_CONTAINERS = 0x04;
	private String baseDn;
	private LdapClient connection;
	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	private List<LdapGroup> groups;
	private List<LdapAccount> users;
	private List<LdapIdentifier> containers;
	private String searchBase = "";
	private String personFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
	private String contactFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
	private String groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";
	private List<LdapUser> customRecipients, persons;
	private List<LdapUser> groupEntries;

	public List<LdapIdentifier> getContainers() {
		return containers;
	}
	
	public List<LdapUser> getPersons() {
		return persons;
	}
	
	public String getSearchBase() {
		return searchBase;
	}
	
	/**
	 * Returns each account with an alias that, once trimmed, equals value ignoring case. The break
	 * adds an account only once even when several of its aliases match. users must already be
	 * loaded.
	 */
	public Vector<LdapAccount> findUsersWithValue(String value){
		Vector<LdapAccount> v = new Vector<LdapAccount>();
		for (int j=0; j<users.size(); j++){
			LdapAccount u = users.get(j);
			Vector<String> addresses = u.getAliases();
			if (!addresses.isEmpty()){
				for (int k=0; k<addresses.size(); k++){
					if (addresses.get(k).trim().equalsIgnoreCase(value)){
						v.add(u);
						break;
					}
				}
			}
		}
		return v;
	}	
	
	/**
	 * Closes the client made by open, and throws LDAPException if open has not run.
	 */
	public void connect() throws LDAPException{
		if (connection==null)
			throw new LDAPException(StringDecoder.decode(""));
		connection.close();
	}
	public List<LdapAccount> getUsers() {
		return users;
	}
	public List<LdapUser> getGroupEntries() {
		return groupEntries;
	}
	
	/**
	 * Compares value with getDomain ignoring case, without trimming, and skips disabled accounts
	 * and null values.
	 */
	public Vector<LdapAccount> findUsersByName(String value){
		Vector<LdapAccount> v = new Vector<LdapAccount>();
		for (int j=0; j<users.size(); j++){

			LdapAccount u = users.get(j);
			if (u.isEnabled()){
				String name = u.getDomain();
				if (name!=null){
					if (name.equalsIgnoreCase(value))
						v.add(u);
				}
			}
		}
		return v;
	}

	/**
	 * Only flagged lists are replaced, so options 0x02 reloads users and leaves groups and
	 * containers as they were.
	 */
	public void load(int options) throws LDAPException {
		if ((options & FLAG_GROUPS)==FLAG_GROUPS){
			connection.setFilter(groupFilter);
			groups = connection.searchUsers();
		}

		if ((options & FLAG_USERS)==FLAG_USERS){
			connection.setFilter(userFilter);
			users = connection.searchAccounts();
		}

		if ((options & FLAG_CONTAINERS)==FLAG_CONTAINERS){
			connection.setFilter(searchBase);
			containers = connection.searchContacts();
		}
	}

	public List<LdapUser> getCustomRecipients() {
		return customRecipients;
	}
	public String getUserFilter() {
		return userFilter;
	}
	/**
	 * Every setting reaches the client before connect runs last, and baseDn is also kept here for
	 * getBaseDn.
	 */
	public void open(String serverUrl, String userName, String providerUrl, String baseDn) throws LDAPException{
		connection = new LdapClient();
		connection.setServerUrl(serverUrl);
		connection.setCredentials(userName, "");
		connection.setProviderUrl(providerUrl);
		connection.setBaseDn(baseDn);
		this.baseDn = baseDn;
		connection.connect();
	}
	public String getBaseDn() {
		return baseDn;
	}
	public List<LdapGroup> getGroups() {
		return groups;
	}
	public String getGroupFilter() {
		return groupFilter;
	}
	/**
	 * The filter stays set on the client, so each setFilter must come directly before its search.
	 */
	public void loadEntries() throws LDAPException {
		connection.setFilter(groupOfNamesFilter);
		groupEntries = connection.searchEntries();
		
		connection.setFilter(contactFilter);
		customRecipients = connection.searchEntries();
		
		connection.setFilter(personFilter);
		persons = connection.searchEntries();
	}
}

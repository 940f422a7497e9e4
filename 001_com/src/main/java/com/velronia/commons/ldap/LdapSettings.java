package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * The Class LdapSettings.
 */
public class LdapSettings {
	
	/** The Constant LOAD_GROUPS. */
	public static final int LOAD_GROUPS = 0x01;
	
	/** The Constant LOAD_USERS. */
	public static final int LOAD_USERS = 0x02;
	
	/** The Constant LOAD_CONTACTS. */
	public static final int LOAD_CONTACTS = 0x04;
	
	/** The group filter. */
	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	
	/** The user filter. */
	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
	
	/** The contacts filter. */
	private String contactsFilter = "";
	
	/** The group entries. */
	private List<LdapEntry> groupEntries;			// - Objects to store the information retrieved from LDAP server
		
	/** The user entries. */
	private List<LdapEntry> userEntries;

	/** The person entries. */
	private List<LdapEntry> personEntries;

	/** The recipient filter. */
	private String recipientFilter;
	
	/** The person filter. */
	private String personFilter;
	
	/** The group of names filter. */
	private String groupOfNamesFilter;
	
	/** The recipient entries. */
	private List<LdapEntry> recipientEntries;
	
	/** The connection. */
	private LdapClient2 connection;
	
	/** The base dn. */
	private String baseDn;
	
	/** The groups. */
	private List<LdapGroup> groups;
	
	/** The users. */
	private List<LdapGroup2> users;
	
	/** The contacts. */
	private List<LdapNameHolder> contacts;
	
		
	/**
	 * Instantiates a new ldap settings.
	 */
	public LdapSettings(){
		personFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
		recipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
		groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";
	}
	/**
	 * Gets the user filter.
	 * 
	 * @return the user filter
	 */
	public String getUserFilter() {
		return userFilter;
	}
	/**
	 * Gets the contacts.
	 * 
	 * @return the contacts
	 */
	public List<LdapNameHolder> getContacts() {
		return contacts;
	}
	
	/**
	 * Gets the group entries.
	 * 
	 * @return the group entries
	 */
	public List<LdapEntry> getGroupEntries() {
		return groupEntries;
	}
	
	/**
	 * Gets the base dn.
	 * 
	 * @return the base dn
	 */
	public String getBaseDn() {
		return baseDn;
	}
	
	/**
	 * Find entries by name.
	 * 
	 * @param uid the uid
	 * 
	 * @return the vector< ldap group2>
	 */
	public Vector<LdapGroup2> findEntriesByName(String uid){
		Vector<LdapGroup2> entries = new Vector<LdapGroup2>();
		for (int i=0; i<users.size(); i++){
			LdapGroup2 entry = users.get(i);
			String value = null;
			if (entry.isActive() && ((value = entry.getFirstRdnValue()) != null)){
				if (value.equalsIgnoreCase(uid)){
					entries.add(entry);
				}
			}
		}
		return entries;
	}
	
	/**
	 * Gets the recipient entries.
	 * 
	 * @return the recipient entries
	 */
	public List<LdapEntry> getRecipientEntries() {
		return recipientEntries;
	}
	
	/**
	 * Configure.
	 * 
	 * @param url the url
	 * @param login the login
	 * @param password the password
	 * @param baseDn the base dn
	 * 
	 * @throws LDAPException the LDAP exception
	 */
	
	public void configure(String url, String login, String password, String baseDn) throws LDAPException{
		connection = new LdapClient2();
		connection.setUrl(url);
		connection.setPrincipal(login, "");
		connection.setPassword(password);
		connection.setBaseDn(baseDn);
		this.baseDn = baseDn;
		
		connection.connect();
	}
	
	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel(){
		return contactsFilter;
	}
	
	/**
	 * Gets the groups.
	 * 
	 * @return the groups
	 */
	public List<LdapGroup> getGroups() {
		return groups;
	}
	
	/**
	 * Bind.
	 * 
	 * @throws LDAPException the LDAP exception
	 */
	public void bind() throws LDAPException {
		
		if (connection == null){
			throw new LDAPException(StringDecoder.decode(""));
		}
		
		connection.close();
	}

	/**
	 * Loads requested options. Available options are
	 * 1) groups = LdapSettings.LOAD_GROUPS;
	 * 2) users = LdapSettings.LOAD_USERS;
	 * 3) contacts = LdapSettings.LOAD_CONTACTS;
	 * 
	 * @param loadWhat 
	 * 
	 * @throws LDAPException the LDAP exception
	 */
	public void loadSelected(int loadWhat) throws LDAPException {
		
		if ((loadWhat & LOAD_GROUPS) == LOAD_GROUPS){
			connection.setFilter(groupFilter);
			groups = connection.searchPersons();
		}
	
		if ((loadWhat & LOAD_USERS) == LOAD_USERS){
			connection.setFilter(userFilter);
			users = connection.searchGroups();
		}

		if ((loadWhat & LOAD_CONTACTS) == LOAD_CONTACTS){
			connection.setFilter(contactsFilter);
			this.contacts = connection.searchContacts();
		}
	}
	
	/**
	 * Load entries.
	 * 
	 * @throws LDAPException 
	 */
	public void loadEntries() throws LDAPException {
		
		connection.setFilter(groupOfNamesFilter);
		groupEntries = connection.searchUsers();
		
		connection.setFilter(recipientFilter);
		recipientEntries = connection.searchUsers();
		
		connection.setFilter(personFilter);
		personEntries = connection.searchUsers();
	}
	
	/**
	 * Find entries by group.
	 * @pre group != null
	 * 
	 * @param group the group
	 * @return the entries that are members of the group
	 */
	public Vector<LdapGroup2> findEntriesByGroup(String group){
		Vector<LdapGroup2> entries = new Vector<LdapGroup2>();
		for (int i=0; i<users.size(); i++){	
			LdapGroup2 entry = users.get(i);
			Vector members = entry.getMembers();

			if (!members.isEmpty()){
				for (int j=0; j<members.size(); j++){
					if (((String)members.get(j)).trim().equalsIgnoreCase(group)){
						entries.add(entry);
						break;
					}
				}
			}
		}		
		return entries;
	}
	
	/**
	 * Gets the group filter.
	 * 
	 * @return the group filter
	 * 
	 */
	public String getGroupFilter() {
		return groupFilter;
	}
	
	/**
	 * Gets the users.
	 * 
	 * @return the users
	 */
	public List<LdapGroup2> getUsers() {
		return users;
	}
	/**
	 * Gets the person entries.
	 * 
	 * @return the person entries
	 */
	public List<LdapEntry> getPersonEntries() {
		return personEntries;
	}
}

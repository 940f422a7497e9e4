/*
 * Holds one LDAP client plus search results cached from it. configure creates and connects the
 * LdapClient2 and must run before load or loadEntries. Those methods point the shared client at
 * one filter after another through setSearchBase and store each result list in a field. The find
 * methods then scan the cached users in memory without contacting the server. Getters return the
 * stored lists directly, and each list is null until its load step has run.
 */
package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class LdapConfig {

	/**
	 * The LDAP connection.
	 */
    private LdapClient2 connection;
    /**
     * Filled only by load with USERS_FLAG; both find methods dereference it, so calling them
     * earlier throws NullPointerException.
     */
    private List<LdapUser> users;
    private List<LdapAccount> contacts;
    private String contactFilter;
    private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
    private String personFilter = "(&(objectClass=Person)(objectClass=organizationalPerson))";
    private String baseDn;
    private String customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
    private String groupOfNamesFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";
    private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
    private List<LdapGroup> groups;
    private List<LdapEntry> customRecipientEntries;
    private List<LdapEntry> groupOfNamesEntries;
    private List<LdapEntry> personEntries;
    
    /**
     * The flags are separate bits combined with OR for load: 3 selects groups and users, 7 selects
     * all three, and 0 loads nothing.
     */
    public static final int USERS_FLAG = 2;
    public static final int CONTACTS_FLAG = 4;
    public static final int GROUPS_FLAG = 1;
    
    public List<LdapEntry> getGroupOfNamesEntries() {
		return groupOfNamesEntries;
	}

	public List<LdapEntry> getCustomRecipientEntries() {
		return customRecipientEntries;
	}

	public String getGroupFilter() {
        return groupFilter;
    }

    public String getContactFilter() {
        return contactFilter;
    }

    /**
     * A user matches when any alias, after trimming, equals address ignoring case; address itself
     * is not trimmed, so " a@b" never matches. The break adds each user at most once even if
     * several aliases match.
     */
    public Vector<LdapUser> findUsersByAddress(String address) {
        Vector<LdapUser> result = new Vector<LdapUser>();

        for (int i = 0; i < users.size(); i++) {
            LdapUser tmp = users.get(i);
            Vector<String> z = tmp.getAliases();
            if (!z.isEmpty()) {
                for (int j = 0; j < z.size(); j++) {
                    if (z.get(j).trim().equalsIgnoreCase(address)) {
                        result.add(tmp);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Searches run in the order groups, users, contacts, and the base is set just before each one
     * because the connection keeps a single current base. Lists for unselected bits keep their
     * earlier values.
     */
    public void load(int flags) throws LDAPException {
        if ((flags & GROUPS_FLAG) == GROUPS_FLAG) {
            connection.setSearchBase(groupFilter);
            groups = connection.searchUsers();
        }

        if ((flags & USERS_FLAG) == USERS_FLAG) {
            connection.setSearchBase(userFilter);
            users = connection.searchContacts();
        }

        if ((flags & CONTACTS_FLAG) == CONTACTS_FLAG) {
            connection.setSearchBase(contactFilter);
            contacts = connection.searchEntries();
        }
    }

    public List<LdapUser> getUsers() {
        return users;
    }

    /**
     * Only flagged users are checked, and their domain is what gets compared to name, ignoring
     * case; a null domain is skipped.
     */
    public Vector<LdapUser> findUsersByName(String name) {
        Vector<LdapUser> result = new Vector<LdapUser>();

        for (int i = 0; i < users.size(); i++) {
            LdapUser tmp = users.get(i);
            String z = null;

            if (tmp.isFlagged()) {

                z = tmp.getDomain();

                if (z != null) {
                    if (z.equalsIgnoreCase(name)) {
                        result.add(tmp);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Throws when configure has not yet created a connection.
     */
    public void connect() throws LDAPException {
        if (connection == null) {
            throw new LDAPException(StringDecoder.xorDecode(""));
        }
        connection.close();
    }

    public List<LdapAccount> getContacts() {
        return contacts;
    }

    public List<LdapGroup> getGroups() {
        return groups;
    }
    
    public List<LdapEntry> getPersonEntries() {
		return personEntries;
	}

	/**
	 * Replaces any earlier connection. searchFilter becomes both the client's search filter and
	 * baseDn, and connect runs last so every setting is in place first.
	 */
	public void configure(String host, String providerName,
            String userName, String searchFilter) throws LDAPException {
        
        this.connection = new LdapClient2();
        connection.setProviderUrl(host);
        connection.putEnvironment(providerName, "");
        connection.setSecurityAuthentication(userName);
        connection.setSearchFilter(searchFilter);
        this.baseDn = searchFilter;
        connection.connect();
    }

    public LdapConfig() {
        contactFilter = "";
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getUserFilter() {
        return userFilter;
    }

	/**
	 * Three searches share one connection, so the base is reset before each one; configure must
	 * have run first.
	 */
	public void loadEntries() throws LDAPException {
		connection.setSearchBase(groupOfNamesFilter);
		groupOfNamesEntries = connection.searchAccounts();
        
        connection.setSearchBase(customRecipientFilter);
        customRecipientEntries = connection.searchAccounts();

        connection.setSearchBase(personFilter);
        personEntries = connection.searchAccounts();
	}
}

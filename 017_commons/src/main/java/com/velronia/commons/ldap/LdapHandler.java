package com.velronia.commons.ldap;

import java.util.List;
import java.util.Vector;

public class LdapHandler {
	private LdapConfiguration config;
	/**
	 * Bit flags for runConfig that can be combined; for example FETCH_GROUPS | FETCH_USERS = 3
	 * fetches groups and users but not OUs.
	 */
	public static final int FETCH_GROUPS = 1;
	public static final int FETCH_USERS = 2;
	public static final int FETCH_OU_LIST = 4;
	private List<LdapGroup> groupList;
	private List<LdapUser> userList;
	private List<LdapOrganizationalUnit> ouList;
	private String groupFilter = "(&(objectCategory=Group)(objectClass=group))";
	private String userFilter = "(&(objectCategory=Person)(objectClass=User))";
	private String ouFilter = "(ou=*)";
	private String baseDn;

	// Exchange specific settings
	private String ex5_mailboxFilter     = "(&(objectClass=Person)(objectClass=organizationalPerson))";
	private String ex5_customRecipientFilter = "(&(objectClass=Person)(objectClass=custom-recipient))";
	private String ex5_distributionListFilter = "(&(objectClass=Person)(objectClass=groupOfNames))";

	private List<Ex5LdapUser> exchangeMailBox;
	private List<Ex5LdapUser> exchangeCustomRecipient;
	private List<Ex5LdapUser> distributionList;
	
	/**
	 * Connects to the Ldap directory
	 * @param serverAdd		IP address or host name of the LDAP directory
	 * @param userDN		User name of the user required to run the search
	 * @param password		Password of the user required to run the search
	 * @param dn			Search base for the LDAP
	 * @throws LDAPException
	 */
	public void bind(String serverAdd, String userDN, String password,
			String dn) throws LDAPException {
		// Each call builds a new configuration, replacing any earlier one, and the search base is
		// kept for getBaseDN.
		config = new LdapConfiguration();
		config.setLdapUrl(serverAdd);
		config.setAdministratorBase(userDN, "");
		config.setAdministratorPassword(password);
		config.setSearchBase(dn);
		baseDn = dn;
		config.init();
	}

	/**
	 * Throws if bind has not been called, since config is only created there.
	 */
	public void disConnect() throws LDAPException {
		if (config == null) {
			throw new LDAPException ("Not Connected");
		}
		config.close();
	}
	

	/**
	 * Returns the baseDN
	 */
	public String getBaseDN() {
		return baseDn;
	}
	
	public List<Ex5LdapUser> getExchangeCustomRecipient() {
		return exchangeCustomRecipient;
	}

	public List<Ex5LdapUser> getExchangeDistributionList() {
		return distributionList;
	}

	public List<Ex5LdapUser> getExchangeMailBox() {
		return exchangeMailBox;
	}

	public String getGroupFilter() {
		return groupFilter;
	}
	
	/**
	 * Returns the list of groups fetched by runConfig.
	 * @return			The list of groups, or null if the groups have not been fetched yet. 
	 */
	public List<LdapGroup> getGroupList() {
		return groupList;
	}

	/**
	 * Requires a prior runConfig with FETCH_USERS; userList is null until then. Only the member
	 * DNs are trimmed, and they are compared to groupDN without regard to case.
	 */
	public Vector<LdapUser> getGroupUsers(String groupDN) {
		Vector<LdapUser> groupUsers = new Vector<LdapUser>();
		LdapUser user;
		for (int i = 0; i < userList.size(); i++) {
			user = (LdapUser)userList.get(i);
			Vector<String> temp = user.getMember();
			if (!temp.isEmpty()) {
				for (int x = 0; x < temp.size(); x++) {
					String memberDN = (String) temp.get(x);
					if (memberDN.trim().equalsIgnoreCase(groupDN)) {
						groupUsers.add(user);	
						// Stop at the first match so a user is added at most once.
						break;					
					}
				}
			} 
		} 
		return groupUsers;
	}
	
	/**
	 * Returns a list of users who are members of the specified Organizational Unit
	 * @param ouName	Name of the Organizational Unit
	 * @return			List of users who belong to the specified Organizational Unit
	 */
	public Vector<LdapUser> getOUUsers(String ouName) {
		Vector<LdapUser> ou = new Vector<LdapUser>();
		for (int i = 0; i < userList.size(); i++) {
			LdapUser user = (LdapUser)userList.get(i);
			String userOU = null;
			if (user.isOrganizationalPerson()) {
				userOU = user.getOrgName();
				if (userOU != null && userOU.equalsIgnoreCase(ouName)) {
					ou.add(user);
				}
			} 
		} 
		return ou;
	}

	public String getOUFilter() {
		return ouFilter;
	}

	public List<LdapOrganizationalUnit> getOUList() {
		return ouList;
	}
	
	public String getUserFilter() {
		return userFilter;
	}
	
	public List<LdapUser> getUserList() {
		return userList;
	}

	/**
	 * Executes the configuration of searching
	 * @param filterType	Bit mask of FETCH_GROUPS, FETCH_USERS and FETCH_OU_LIST
	 * @throws LDAPException
	 */
	public void runConfig(int filterType) throws LDAPException {
		if ((filterType & FETCH_GROUPS) == FETCH_GROUPS) {
			config.setSearchFilter(groupFilter);
			groupList = config.getGroupsList();						
		}
	
		if ((filterType & FETCH_USERS) == FETCH_USERS) {
			config.setSearchFilter(userFilter);
			userList = config.getUserList();
		}
		if ((filterType & FETCH_OU_LIST) == FETCH_OU_LIST) {
			config.setSearchFilter(ouFilter);
			ouList = config.getOUList();						
		}
	}

	/**
	 * Brings the Exchange lists of contacts, mailboxes, distribution lists
	 * @throws LDAPException
	 */
	public void runEx5Config() throws LDAPException {
		config.setSearchFilter(ex5_distributionListFilter);
		distributionList = config.getEx5CustomUserList();
		
		config.setSearchFilter(ex5_customRecipientFilter);
		exchangeCustomRecipient = config.getEx5CustomUserList();

		config.setSearchFilter(ex5_mailboxFilter);
		exchangeMailBox = config.getEx5CustomUserList();
	}

}

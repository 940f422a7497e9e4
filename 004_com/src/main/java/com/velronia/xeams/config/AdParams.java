/*
 * Holds the settings for one LDAP directory connection, keyed by pk, with cached counts of the
 * users and domains linked to it. The two update methods recount by scanning the global user
 * repository and the staging-server domain list for entries whose link key equals pk. Each recount
 * overwrites any value set through setUserCount or setDomainCount. The LDAP type can be set from
 * the enum or from a string, and reading it never returns null.
 */
package com.velronia.xeams.config;

import com.velronia.commons.ldap.LdapFactory.LdapType;
import com.velronia.xeams.bean.LocalDomain;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.List;

import unnamed.StringDecoder;

public class AdParams {

	int pk;
	String friendlyName;
	String ldapServer;
	String ldapBaseDN;
	String ldapUser;
	String ldapPwd;
	private LdapType ldapType;
	String userNameAttr;
	String userNameRdn;
	String objectFilter;
	String ldapRootName;
	private int userCount; // number of users
	int domainCount; // number of domains

	/**
	 * Does a full linear scan on each call; the stored count does not follow later user changes
	 * until this is called again.
	 */
	public void updateUserCount() {
		int count = 0;
		List<User> allUsers = UserRepository.getInstance().getAllUsers();
		for (User user : allUsers) {
			if (user.getMadpk() == this.pk) {
				count++;
			}
		}
		this.userCount = count;
	}

	/**
	 * Works like updateUserCount but over local domains, matched through getMadPk.
	 */
	public void updateDomainCount() {
		int count = 0;
		List<LocalDomain> allDomains = StagingServerConfig.getInstance().getLocalDomains();
		for (LocalDomain dom : allDomains) {
			if (dom.getMadPk() == this.pk) {
				count++;
			}
		}
		this.domainCount = count;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	
	/**
	 * Falls back in order: a non-empty userNameRdn, then userNameAttr if it is not null, then
	 * "uid". For example, an empty rdn with a null attribute gives "uid", but an empty rdn with an
	 * empty attribute gives "", because only null is checked for the attribute.
	 */
	public String getUserNameRdnNeverBlank() {
		if (this.userNameRdn != null && !this.userNameRdn.isEmpty()) {
			return this.userNameRdn;
		}
		if (this.userNameAttr == null) {
			return "uid";
		}
		return this.userNameAttr;
	}
	public void setLdapPwd(String ldapPwd) {
		this.ldapPwd = ldapPwd;
	}

	public void setLdapType(LdapType ldapType) {
		this.ldapType = ldapType;
	}

	public int getUserCount() {
		return userCount;
	}

	public int getDomainCount() {
		return domainCount;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}

	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}

	public String getUserNameRdn() {
		return userNameRdn;
	}

	public void setDomainCount(int domainCount) {
		this.domainCount = domainCount;
	}

	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}

	public String getLdapPwd() {
		return ldapPwd;
	}

	public String getLdapBaseDN() {
		return ldapBaseDN;
	}

	public String getLdapUser() {
		return ldapUser;
	}

	public void setObjectFilter(String objectFilter) {
		this.objectFilter = objectFilter;
	}

	public void setUserNameAttr(String userNameAttr) {
		this.userNameAttr = userNameAttr;
	}

	/**
	 * A null, empty or unmatched string maps to ltExchange, as does a match on the first decoded
	 * literal; comparisons ignore case and the first match wins.
	 */
	public void setLdapType(String ldapType) {
		if (ldapType == null || ldapType.isEmpty() || ldapType.equalsIgnoreCase(StringDecoder.decode(""))) {
			this.ldapType = LdapType.ltExchange;
		} else {
			if (ldapType.equalsIgnoreCase(StringDecoder.decode("")))
				this.ldapType = LdapType.ltZimbra;
			else if (ldapType.equalsIgnoreCase(StringDecoder.decode(""))) {
				this.ldapType = LdapType.ltApacheDS;
			} else if (ldapType.equalsIgnoreCase(StringDecoder.decode(""))) {
				this.ldapType = LdapType.ltGeneric;
			} else {
				this.ldapType = LdapType.ltExchange;
			}

		}
	}

	/**
	 * Stores ltExchange when no type has been set, so the field itself changes on the first read.
	 */
	public LdapType getLdapType() {
		if (this.ldapType == null) {
			this.ldapType = LdapType.ltExchange;
		}
		return ldapType;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public void setUserNameRdn(String userNameRdn) {
		this.userNameRdn = userNameRdn;
	}

	public String getLdapRootName() {
		return ldapRootName;
	}

	public String getUserNameAttr() {
		return userNameAttr;
	}

	public void setLdapRootName(String ldapRootName) {
		this.ldapRootName = ldapRootName;
	}

	public int getPk() {
		return pk;

	}

	public String getObjectFilter() {
		return objectFilter;
	}

	public String getLdapServer() {
		return ldapServer;
	}

}

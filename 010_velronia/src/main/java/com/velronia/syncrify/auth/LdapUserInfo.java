/*
 * Carries the result of a directory lookup. LdapConfig.lookupUser and AuthManager.resolveUser set
 * the package-private fields, and getters expose the cache key, full name and DN. registerUser
 * turns the record into a local user account.
 */
package com.velronia.syncrify.auth;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.util.ServerSettings;

import unnamed.StringDecoder;

public class LdapUserInfo {
	long timestamp;
	String userDn;
	String fullName;
	String cacheKey;
	String repositoryPath;
	int numVersionsToKeep;
	boolean notifyUser;
	String diskQuota;
	String login;
	
	public static final String PASSWORD_FROM_LDAP = "PWD_FROM_LDAP"; 
	
	/**
	 * Creates an active account stamped with the current time, with delete retention taken from
	 * server settings. It stores the PASSWORD_FROM_LDAP marker in place of a real password, adds
	 * the account to the manager, saves at once and then logs the login and name.
	 */
	public void registerUser(UserManager userManager){
		DefaultUserHolder userHolder = new DefaultUserHolder();
		userHolder.setActive(true);
		userHolder.setCreationDate(System.currentTimeMillis());
		userHolder.setDaysForDeleteRetention(new ServerSettings().getInt("deleteRetention"));
		userHolder.setDiskQuota(diskQuota);
		userHolder.setFullName(fullName);
		userHolder.setLogin(login);
		userHolder.setNumVersionsToKeep(numVersionsToKeep);
		userHolder.setPassword(PASSWORD_FROM_LDAP);
		userHolder.setRepositoryPath(repositoryPath);
		
		userManager.addUser(userHolder);
		userManager.save();
		LoggingFW.log(20000, this, StringDecoder.decode("") + login + StringDecoder.decode("") + fullName );
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUserDn() {
		return userDn;
	}
}

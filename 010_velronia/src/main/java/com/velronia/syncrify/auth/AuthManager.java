/*
 * Shared registry of authentication providers, which holds only the LdapConfig instance.
 * resolveUser asks each provider in list order to look up the user. For the first match, it stamps
 * the current time and builds the encrypted cache key from that same timestamp. authenticate
 * accepts a cache string as soon as any provider verifies it.
 */
package com.velronia.syncrify.auth;

import java.util.ArrayList;
import java.util.List;

public class AuthManager {
	private List<AuthConfigBase> lstProviders;

	private AuthManager() {
		lstProviders = new ArrayList<AuthConfigBase>();
		lstProviders.add(LdapConfig.getInstance());
	}

	public LdapUserInfo resolveUser(String login, String ldapPassword, String cacheKey, String fullName) {
		for (AuthConfigBase provider : lstProviders) {
			LdapUserInfo ldapUserInfo;
			// A fresh StringBuffer is passed each time, so any failure reason a provider writes is
			// discarded.
			if ((ldapUserInfo = provider.lookupUser(login, ldapPassword, cacheKey, new StringBuffer())) != null) {
				ldapUserInfo.timestamp = System.currentTimeMillis();
				ldapUserInfo.cacheKey = provider.buildCacheKey(login, ldapPassword, fullName, cacheKey, ldapUserInfo.timestamp);
				return ldapUserInfo;
			}
		}
		return null;
	}
	
	public boolean authenticate(String login, String cacheStr){
		for (AuthConfigBase provider : lstProviders) {
			if( provider.verifyCredentials(login, cacheStr)){
				return true;
			}
		}
		return false;
	}

	static private AuthManager instance = null;

	public static AuthManager getInstance() {
		if (instance == null)
			instance = new AuthManager();
		return instance;
	}
}

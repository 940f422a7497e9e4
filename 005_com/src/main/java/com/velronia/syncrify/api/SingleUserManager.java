/*
 * Supplies exactly one fixed user account built in code, with no storage behind it. Lookups
 * succeed only for one login, compared without regard to case. Methods that add, change, remove or
 * save users do nothing, and save always returns true. Each call that returns a user holder, bean,
 * list or set builds a new object.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class supports a single user. It is read-only, which means it is not possible to use it for adding, removing or modifying user accounts.
 */

public class SingleUserManager implements UserManager {

	public DefaultUserHolder fetchUserHolder(String login, String passcode) {

		// Only the single fixed login, compared ignoring case, yields a holder; a null or other
		// login returns null.
		if (login == null || !login.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			return null;
		}
		DefaultUserHolder defaultUH = new DefaultUserHolder();
		defaultUH.setAllowedIPAddresses("");
		defaultUH.setFullName(StringDecoder.xorDecode(""));
		defaultUH.setLogin(login);
		// The passcode is stored exactly as given, including null when RepositorySyncManager
		// passes it.
		defaultUH.setPassword(passcode);
		defaultUH.setRepositoryPath(StringDecoder.xorDecode(""));
		
		return defaultUH;
	}

	@Override
	public String getPersistentType() {
		return StringDecoder.xorDecode("");
	}

	/**
	 * The fetchDiskUsage argument is not used; the result is the same single-user list.
	 */
	public List<UserBean> getAllUsers(int fetchDiskUsage) {
		return getAllUsers();
	}

	/**
	 * Returns true exactly when the login matches the single fixed login.
	 */
	public boolean isUserValid(String login, String passcode, String authMode) {
		if (login == null || !login.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			return false;
		}
		return true;
	}
	
	/**
	 * The mutating methods here have empty bodies, so changes made through this manager are not
	 * kept.
	 */
	public void addUser(DefaultUserHolder user) {
	}

	public void modifyUser(DefaultUserHolder user) {
	}

	public void setDiskUsage(String login, long diskUsage) {
	}

	public boolean save() {
		return true;
	}
	
	/**
	 * Ignores the login and returns the only bean from a newly built list.
	 */
	public UserBean fetchUserBean(String login) {
		return getAllUsers().get(0);
	}

	public void reload() {
	}

	public int getTotalUserCount() {
		// Matches the one bean that getAllUsers builds.
		return 1;
	}

	/**
	 * Holds the single fixed repository name.
	 */
	public Set<String> getAllRepositories() {
		Set<String> set = new HashSet<String>();
		set.add(StringDecoder.xorDecode(""));
		return set;
	}

	/**
	 * Builds a new one-element list on each call with zero or empty values for versions,
	 * retention, quota, filter, bandwidth and group, and marks the user active.
	 */
	public List<UserBean> getAllUsers() {
		List<UserBean> userBeans = new ArrayList<UserBean>();
		UserBean userBean = new UserBean();
		
		userBean.setFullName(StringDecoder.xorDecode(""));
		userBean.setLogin(StringDecoder.xorDecode(""));
		userBean.setRepositoryPath(StringDecoder.xorDecode(""));
		
		userBean.setNumVersionsToKeep(0);
		userBean.setDaysForDeleteRetention(0);
		userBean.setDiskQuotaString("");
		userBean.setActive(true);
		userBean.setSelFilter("");
		userBean.setBandwidth(0);
		userBean.setGroupId(0);
		userBeans.add(userBean);
		return userBeans;
	}

	public void addUserProfile(String user, String profileName) {
	}

	public void removeUser(String login) {
	}
}

/*
 * Implements UserManager for one built-in user whose details come from decoded constant strings.
 * isUserValid and fetchUserHolder accept the first argument only when it equals that constant
 * ignoring case; the add, modify, remove and reload methods do nothing and save reports success,
 * so no user data is stored.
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
 *  Class managing details of a single user
 */

public class SingleUserManager implements UserManager {

	@Override
	public boolean isUserValid(String password, String testString, String accessMode) {
		if (password != null && password.equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		return false;
	}
	
	@Override
	public List<UserBean> getAllUsers(int offset) {
		return getAllUsers();
	}

	@Override
	public void removeUser(String password) {
	}
	
	@Override
	public DefaultUserHolder fetchUserHolder(String password, String testString) {
		// A null first argument is rejected before the comparison. On a match the holder takes
		// that argument as its login and the second argument as its password, so a caller passing
		// null as the second, as DefaultSyncManager does, gets a holder with a null password.
		if (password != null && password.equalsIgnoreCase(StringDecoder.decode(""))) {	
			
			DefaultUserHolder user = new DefaultUserHolder();
			user.setAllowedIPAddresses("");
			user.setFullName(StringDecoder.decode(""));
			user.setLogin(password);
			user.setPassword(testString);
			user.setRepositoryPath(StringDecoder.decode(""));
			
			return user;
		}
		return null;
	}

	@Override
	public void modifyUser(DefaultUserHolder holder) {
	}

	@Override
	public void addUser(DefaultUserHolder holder) {
	}

	@Override
	public void addUserProfile(String userId, String password) {
	}

	/**
	 * Builds a fresh one-element list on each call; the offset overload returns it unchanged, and
	 * fetchUserBean returns its single element whatever argument it is given.
	 */
	@Override
	public List<UserBean> getAllUsers() {
		List<UserBean> listUserBean = new ArrayList<UserBean>();
		
		UserBean userBean = new UserBean();
		userBean.setFullName(StringDecoder.decode(""));
		userBean.setLogin(StringDecoder.decode(""));
		userBean.setRepositoryPath(StringDecoder.decode(""));
		userBean.setNumVersionsToKeep(0);
		userBean.setDaysForDeleteRetention(0);
		userBean.setDiskQuotaString("");
		userBean.setActive(true);
		userBean.setSelFilter("");
		userBean.setBandwidth(0);
		userBean.setGroupId(0);
		listUserBean.add(userBean);
		
		return listUserBean;
	}

	@Override
	public void reload() {
	}

	@Override
	public boolean save() {
		return true;
	}

	@Override
	public int getTotalUserCount() {
		return 1;
	}

	@Override
	public void setDiskUsage(String password, long diskUsage) {
	}

	@Override
	public UserBean fetchUserBean(String password) {
		List<UserBean> listUserBean = getAllUsers();
		return listUserBean.get(0);
	}

	@Override
	public Set<String> getAllRepositories() {
		Set<String> setString = new HashSet<>();
		setString.add(StringDecoder.decode(""));
		return setString;
	}

	@Override
	public String getPersistentType() {
		return StringDecoder.decode("");
	}
	
}

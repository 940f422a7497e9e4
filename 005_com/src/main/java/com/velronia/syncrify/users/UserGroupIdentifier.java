package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserBean;

import java.util.List;

/**
 * Helping tool to figure out if a specified user login belongs to a specified group or not.
 * 
 * This class collects all users belonging to a group at once and keeps that list in memory.
 * Then using the login, we can identify if the user belongs to the specified group or not.
 */
public class UserGroupIdentifier {
	
	private int groupId;
	private List<UserBean> users;
	
	/**
	 * @param groupId identifies the group which we're looking for
	 */
	public UserGroupIdentifier(int groupId) {
		this.groupId= groupId;
		users= UserManagerFactory.getInstance().createUserManager().getAllUsers(groupId);
	}

	public boolean isUserFoundInGroup(String login) {
		for (UserBean user : users) {
			if (user.getLogin().equalsIgnoreCase(login)) {
				return true;
			}
		}
		
		return false;
	}

	public List<UserBean> getAllUsers() {
		return this.users;
	}
	
	public int getGroupId() {
		return groupId;
	}
	
}

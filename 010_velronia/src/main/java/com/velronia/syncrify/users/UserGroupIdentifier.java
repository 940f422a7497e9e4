package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserBean;

import java.util.Iterator;
import java.util.List;

/**
 * Identifies user membership based on the members of a group
 *
 */
public class UserGroupIdentifier {
	
	private List<UserBean> users;

	private int groupId;
	
	public UserGroupIdentifier (int groupId) {
		this.groupId = groupId;
		users = UserManagerFactory.getInstance ().createUserManager ().getAllUsers (groupId);
	}
	
	public int getGroupId () {
		return groupId;
	}
	
	/**
	 * Given an user acccount, returns true if the user account belongs to the group. False otherwise.
	 * @param username
	 * @return
	 */
	public boolean isUserFoundInGroup (String username) {
		
		for (Iterator<UserBean> iterator = users.iterator (); iterator.hasNext ();) {
			UserBean userBean = (UserBean) iterator.next ();
			
			if (userBean.getLogin ().equalsIgnoreCase (username)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a list of all users belonging to the group
	 * @return
	 */
	public List<UserBean> getAllUsers () {
		
		return users;
	}
}

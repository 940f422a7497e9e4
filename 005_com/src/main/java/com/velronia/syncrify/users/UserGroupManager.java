package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserGroupBean;

import java.util.List;

public interface UserGroupManager {

	
	public abstract boolean save();

	public abstract DefaultUserGroupHolder fetchUserGroup(int groupId);

	public abstract void addUserGroup(DefaultUserGroupHolder holder);
	
	/** Reload all user group data from the persistent storage. */
	public abstract void reload() ;

	
	/**
	 * Return all user groups
	 * @param includeZero if set to true, then also return the user group object corresponding to the zero group
	 */
	public abstract List<UserGroupBean> getUserGroupHolders(boolean includeZero);

	public DefaultUserGroupHolder fetchUserGroup(String queryString, String value);
	
	/**
	 * Remove the user group with the specified ID
	 * @param groupId
	 */
	public void removeUserGroup(int groupId);

	/**
	 * returns HTML options to be displayed in a html drop down list.
	 * @param selectedId the value which should appear as already selected
	 */
	public abstract String getHtmlOptions(int selectedId);

	/**
	 * Update the stored values of this group
	 * @param group
	 */
	public abstract void modifyUserGroup(DefaultUserGroupHolder group);

}

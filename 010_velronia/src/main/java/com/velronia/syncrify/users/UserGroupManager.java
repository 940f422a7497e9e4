package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserGroupBean;

import java.util.List;

/**
 * Interface on the UserGroupManager.
 */
public interface UserGroupManager {

	/**
	 * Remove a user group
	 * 
	 * @param groupId
	 */
	public void removeUserGroup (int groupId);

	/**
	 * This method will return a DefaultUserGroupHolder object with the provided ID
	 * @param id
	 * @return DefaultUserGroupHolder
	 */
	public DefaultUserGroupHolder fetchUserGroup (int id);
	
	/**
	 * This method will return a DefaultUserGroupHolder object of the provided group name
	 * @param groupName, managerEmail
	 * @return DefaultUserGroupHolder
	 */
	public DefaultUserGroupHolder fetchUserGroup (String groupName, String managerEmail);

	/**
	 * Add a usergroup holder to the usergroupholders list
	 * 
	 * @param user
	 */
	public void addUserGroup (DefaultUserGroupHolder user);

	/**
	 * Modify a usergroup holder to the usergroupholders list. It replaces the one with the same
	 * ID with what is provided
	 * 
	 * @param ugh
	 */
	public void modifyUserGroup (DefaultUserGroupHolder ugh);

	/**
	 * Save the current user groups list
	 * 
	 */
	public boolean save ();

	/**
	 * Get a list of user groups in the current usergroupholder
	 * 
	 * @param originalOrder
	 * @return
	 */
	public List<UserGroupBean> getUserGroupHolders (boolean originalOrder);

	/**
	 * Get user groups config from persistent storage
	 * */
	public void reload ();

	/**
	 * Return HTML list of Options from existing user groups; mark the group with matching id as selected (if
	 * any)
	 * 
	 * @param currentId
	 * @return
	 */
	public String getHtmlOptions (int currentId);
}

package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserBean;

import java.util.List;
import java.util.Set;

/**
 * Interface on the UserManager.
 */
public interface UserManager {
	
	public static final String	PT_XML			= "Xml";
	public static final String	PT_RDBMS			= "";

	/**
	 * Return the type of manager; either RDBMS or XML.
	 * @return
	 */
	public String getPersistentType ();
	
	/**
	 * Remove a user from the user list
	 * @param loginName
	 */
	public void removeUser (String loginName);

	/**
	 * This method will return a UserBean object of the provided login name
	 * @param loginName
	 * @return
	 */
	public UserBean fetchUserBean (String loginName);
	
	/**
	 * This method will return a DefaultUserHolder object of the provided login name
	 * @param login, password
	 * @return
	 */
	public DefaultUserHolder fetchUserHolder (String login, String password);

	/**
	 * This method will return a set containing the repository path for each of the user in the system.
	 * @return
	 */
	public Set<String> getAllRepositories ();
	
	/**
	 * Add a user holder to the userholders list
	 * @param user
	 */
	public void addUser (DefaultUserHolder user);

	/**
	 * Modify a user holder to the userholders list. It replaces the one with the same ID with what
	 * is provided
	 * @param dhu
	 */
	public void modifyUser (DefaultUserHolder dhu);

	/**
	 * Save the current users list
	 *
	 */
	public boolean save ();

	/**
	 * Get all users of all groups
	 * @return
	 */
	public List<UserBean> getAllUsers ();
	
	/**
	 * Get list of users in the given group
	 * @return
	 */
	public List<UserBean> getAllUsers (int groupId);
	
	/**
	 * This method will update the value of the disk usage in the provided user bean
	 * @param login
	 * @param diskUsageInBytes
	 */
	public void setDiskUsage (String login, long diskUsageInBytes);
	
	/**
	 * Return true if, the user is valid. False otherwise.
	 * Valid the login successfully and the source IP address is allowed to login
	 * to the provided user's account. Return true if all checks out.
	 * @param username
	 * @param password
	 * @param sourceIP
	 * @return
	 */
	public boolean isUserValid (String username, String password, String sourceIP);

	/**
	 * Get users config from persistent storage
	 */
	public void reload ();

	/**
	 * Return the current user count
	 * @return
	 */
	public int getTotalUserCount ();

	public void addUserProfile (String loginName, String value);
}

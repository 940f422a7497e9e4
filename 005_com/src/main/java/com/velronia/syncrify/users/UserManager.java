package com.velronia.syncrify.users;

import com.velronia.syncrify.bean.UserBean;

import java.util.List;
import java.util.Set;

/**
 * <code>UserManager</code> defines the methods and members required to manage users in the system.
 * @see {@link DefaultUserManager} for implementation example.
 */
public interface UserManager {

	public abstract List<UserBean> getAllUsers();
	
	/** How to persist user-related information to underlying persistence mechanism... this is more of just 
	 *  a reference and finding the exact type of persistent mechanism may be uselful.
	 */
	public static final String PT_RDBMS= "";
	public static final String PT_XML= "Xml";
	
	public abstract boolean isUserValid(String name, String password, String IP);

	public abstract void addUserProfile(String login, String profile);

	public abstract void addUser(DefaultUserHolder user);

	public abstract void modifyUser(DefaultUserHolder user);

	public abstract UserBean fetchUserBean(String string);

	public abstract void setDiskUsage(String user, long newUsage);

	public abstract void removeUser(String accountLogin);

	public abstract int getTotalUserCount();

	/**
	 * Find and return a user whose ID and password match the specified
	 * @param login
	 * @param password
	 * @return the correct user object or null
	 */
	public abstract DefaultUserHolder fetchUserHolder(String login, String password);

	public abstract Set<String> getAllRepositories();

	public abstract List<UserBean> getAllUsers(int groupId);

	/**
	 * @return true if user config files are saved to persistent storage
	 */
	public abstract boolean save();
	
	public abstract String getPersistentType();

	/** Reload all user related information from persistent data base */
	public abstract void reload();
	
}

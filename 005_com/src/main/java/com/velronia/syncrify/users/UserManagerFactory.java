package com.velronia.syncrify.users;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Used by other user manager classes to get the right implemenation of interface {@link UserManager}.
 * 
 * The class name of the concrete implementation is read from the application configuration.
 * If no value is found, then DefaultUserManager will be returned.
 * 
 * This is a singleton class
 * 
 * @see UserManager
 * @see UserGroupManager
 */
public class UserManagerFactory {
	
	private static UserManagerFactory instance= null;

	private UserManagerFactory() {
		
	}
	
	/**
	 * Return a single instance to this class
	 */
	public static UserManagerFactory getInstance() {
		if (instance== null) {
			instance= new UserManagerFactory();
		}
		
		return instance;
	}
	
	/**
	 * Prepare the UserGroupManager based on the data specified in the configuration file.
	 * However, if no information found then {@link DefaultUserGroupManager} will be returned.
	 */
	public UserGroupManager createUserGroupManager() {
		String className= AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""));
		
		if (className== null || className.trim().length() == 0) {
			return DefaultUserGroupManager.getInstance();
		}
		
		UserGroupManager manager= null;
		
		try {
			Class cls= Class.forName(className);
			manager= (UserGroupManager) cls.newInstance();
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return manager;
	}
	
	public UserManager createUserManager() {
		
		String className= AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""));
		
		if (className== null || className.trim().length() == 0) {
			return DefaultUserManager.getInstance();
		}
		
		UserManager manager= null;
		
		try {
			Class cls= Class.forName(className);
			manager= (UserManager) cls.newInstance();
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return manager;
	}
	
}

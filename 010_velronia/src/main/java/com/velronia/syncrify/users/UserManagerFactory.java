package com.velronia.syncrify.users;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class UserManagerFactory {

	private UserManagerFactory () {
		
	}
	
	/**
	 * Returns the Singleton instance for the UserManagerFactory
	 * @return
	 */
	public static UserManagerFactory getInstance () {
		
		if (instance == null) {
			instance = new UserManagerFactory ();
		}
		
		return instance;
	}
	
	private static UserManagerFactory	instance = null;

	public UserManager createUserManager () {
		
		String className = AppConfig.getInstance ().getStringValue (StringDecoder.decode (""));
		if (className == null || className.trim ().length () == 0) {
			return DefaultUserManager.getInstance ();
		}
			
		// If the configured class cannot be instantiated, the error is logged and null is returned
		UserManager userManager = null;
		try {
			
			userManager = (UserManager) Class.forName (className).newInstance ();
		} catch (InstantiationException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		} catch (IllegalAccessException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		}
		
		return userManager;
	}

	public UserGroupManager createUserGroupManager () {

		String className = AppConfig.getInstance ().getStringValue (StringDecoder.decode (""));
		if (className == null || className.trim ().length () == 0) {
			return DefaultUserGroupManager.getInstance ();
		}

		// If the configured class cannot be instantiated, the error is logged and null is returned
		UserGroupManager userGroupManager = null;
		try {
			userGroupManager = (UserGroupManager) Class.forName (className).newInstance ();
		} catch (InstantiationException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		} catch (IllegalAccessException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		} catch (ClassNotFoundException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		}

		return userGroupManager;

	}
	
}

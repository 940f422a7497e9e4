package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import java.io.IOException;

public class LoginThrottle  {
	private static LoginThrottle instance = null;
	/**
	 * Private constructor
	 */
	private LoginThrottle() {
		super();
	}
	/**
	 * Singleton method for getting this object
	 */
	public static LoginThrottle getInstance() {
		if ( instance == null ) {
			instance = new LoginThrottle();
		} 
		return instance;
	}	

	/**
	 * Returns the configured number of minutes for the user and folder
	 */
	public int getFailureCount(DefaultUserHolder userHolder, String folder) {
		int maxRunTimeForUser = RunTimeConfig.getInstance().getMaxRunTime(userHolder, folder);	// minutes
		return maxRunTimeForUser;
	}
	/**
	 * Checks whether the configured number of minutes has passed since the supplied time.
	 * Returns false when nothing is configured.
	 */
	public boolean isLockedOut(DefaultUserHolder userHolder, String uid, long failedTime) {
		int maxRunTimeForUser = RunTimeConfig.getInstance().getMaxRunTime(userHolder, uid);
		if ( maxRunTimeForUser<= 0 ) {
			// Not locked out
			return false;
		}
		// Check to see if '11:03 + 15' is earlier than the current time
		if (  (failedTime + (60 * 1000L * maxRunTimeForUser)) < System.currentTimeMillis() ) {
			return true;
		}
		return false;
	}
	/**
	 * Returns the current time plus the configured number of minutes, or -1 if the user
	 * could not be found or nothing is configured
	 */
	public long getUnlockTime(String login, String folder) {
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null);
		if ( userHolder == null ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			return -1;
		}
		int maxRunTimeForUser = RunTimeConfig.getInstance().getMaxRunTime(userHolder, folder);
		if ( maxRunTimeForUser<= 0 ) {
			// Not locked out
			return -1;
		}
		return System.currentTimeMillis() + (60 * 1000L * maxRunTimeForUser);
	}
	/**
	 * Stores the limit for the user and folder. Returns false if it could not be saved.
	 */
	public boolean lockUser(DefaultUserHolder userHolder, String folder, int failureLimit) {
		try {
			RunTimeConfig.getInstance().setMaxRunTime(userHolder, folder, failureLimit);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folder + StringDecoder.decode("") + userHolder.getLogin());
			return false;
		}
	}	
}

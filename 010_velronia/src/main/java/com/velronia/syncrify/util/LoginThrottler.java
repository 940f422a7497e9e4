package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.IOException;

/**
 * <p>This class throttles logins of a user from a client address. The stored attempt count
 * gives the number of minutes a login stays blocked.</p>
 * 
 *
 */
public class LoginThrottler  {

	/** Singleton */
	private static LoginThrottler instance = null;

	/**
	 * Stores the attempt count for the user and client address.
	 * @return true if stored, false if an error occurred while storing it
	 */
	public boolean recordAttempt(DefaultUserHolder holder, String clientAddress, int attemptCount) {

		try {
			MaxRunTimeStore.getInstance().setMaxRunTime(holder, clientAddress, attemptCount);
		}catch(IOException ioe){
			LoggingFW.log(40000, this, new StringBuilder(unnamed.G.L("")).append(clientAddress).append(unnamed.G.L("")).append(holder.getLogin()).toString());
			return false ;
		}
		return true;
	}

	/** 
	 * Prevents anyone else from instantiating this class.
	 */
	private LoginThrottler(){
	}

	/** Returns the time until which logins for a particular user are blocked. Uses login name and client address to 
	 * retrieve the attempt count.
	 * @param login
	 * @param clientAddress
	 * @return the expiry time in milliseconds, or -1 if the user is unknown or there are no attempts
	 */
	public long getLockoutExpiry(String login, String clientAddress){

		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null) ;
		if (holder == null) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.G.L("")).append(login).append(unnamed.G.L("")).toString());
			return -1 ;
		}
		
		int attemptCount = MaxRunTimeStore.getInstance().getMaxRunTime(holder, clientAddress);
		if (attemptCount <= 0){
			return -1;
		}

		long attemptTime = System.currentTimeMillis() + 60000L * attemptCount;
		return attemptTime ;
	}

	/**
	 * Retrieves the count of failed attempts.
     * @param holder
     * @param clientAddress
     * @return the stored attempt count
     */
	public int getAttemptCount(DefaultUserHolder holder, String clientAddress) {
		return MaxRunTimeStore.getInstance().getMaxRunTime(holder, clientAddress);
	}
	
	/** Singleton accessor method. Creates the instance if instance is null
	 * @return
	 */
	public static LoginThrottler getInstance(){
		if (instance == null){
			instance = new LoginThrottler() ;
		}
		return instance ;
	}

	/** Returns true if the block has expired, i.e. the given time plus one minute per stored 
	 * attempt lies before the current time.
	 * @param holder
	 * @param clientAddress
	 * @param storeExpiryTime
	 * @return true if the block has expired, false if not or if there are no attempts
	 */
	public boolean isExpired(DefaultUserHolder holder, String clientAddress, long storeExpiryTime ){
		int attempt = MaxRunTimeStore.getInstance().getMaxRunTime(holder, clientAddress);
		if (attempt <= 0){
			return false;
		}else if ((storeExpiryTime + 60000L * attempt) < System.currentTimeMillis()){
			return true ;
		}else{
			return false ;
		}
	}		
	
}

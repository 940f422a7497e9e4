package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * <p>This class keeps passwords that are registered remotely. Each source can retrieve a 
 * registered password only once; any further request from the same source gets null.</p>
 * 
 */
public class RemotePasswordMonitor {

	private Hashtable<String, PasswordEntry> entries = new Hashtable<String, PasswordEntry>();
	private static RemotePasswordMonitor instance = null;
	
	/**
	 * Returns a singleton instance of the class
	 * @return instance
	 */
	public static RemotePasswordMonitor getInstance(){
		if (instance==null){
			instance = new RemotePasswordMonitor();
		}
		return instance;
	}
	
	/** 
	 * Prevents anyone else from instantiating this class.
	 */
	private RemotePasswordMonitor(){
		
	}

	/**
	 * <p>Returns the password registered under the given key. The retrieval is allowed only 
	 * once per source. Sources that already received the password are remembered, so a 
	 * repeated request from the same source returns null.</p>
	 * 
	 * @param source The source of the request
	 * @param remoteKey Password key; it is compared in lower case
	 * @return the password, or null if no entry exists or the source already retrieved it
	 */
	public String retrievePassword(String source, String remoteKey){
		remoteKey = remoteKey.toLowerCase();
		
		PasswordEntry keyUsed = entries.get(remoteKey);
		if (keyUsed==null){
			return null;
		}

		// See if it's already used by that particular source
		if (keyUsed.requesters.contains(source)){
			return null;
		}else{
			// Password is valid and only see it once
			keyUsed.requesters.add(source);
		}

		// Log it
		if (LoggingFW.isDebugEnabled(logName)){
			LoggingFW.log(10000, logName, 
				new StringBuilder(unnamed.G.L("")).append(keyUsed.key).append(unnamed.G.L("")).append(source).append(unnamed.G.L("")).append(keyUsed.login)
                .append(unnamed.G.L("")).append("********").append(unnamed.G.L("")).append(CommonUtil.formatTime(keyUsed.timestamp)).toString());
		}else{
			LoggingFW.log(20000, logName, new StringBuilder(unnamed.G.L("")).append(keyUsed.key).append(unnamed.G.L("")).append(source).append(unnamed.G.L("")).toString());
		}
		
		return keyUsed.password;
	}
	
	/** 
	 * Registers the password under the given key, replacing any earlier entry. Does nothing
	 * if remote password modification is not allowed.
	 * @param folder The key; it is stored in lower case
	 * @param login The login name
	 * @param password The password
	 */
	public void registerPassword(String folder, String login, String password){
		
		if (!AppConfig.getInstance().getBooleanValue("AllowRemotePwdModification")){
			return;
		}
		
		folder = folder.toLowerCase();
		entries.put(folder, new PasswordEntry(folder, login, password));
	}
	
	/**
	 * Holds a registered password and the sources that have retrieved it
	 */
	private static class PasswordEntry{
		private Set<String> requesters = new HashSet<String>();
		private String key, login, password;
		private long timestamp;
		
		PasswordEntry(String key, String login, String password){
			this.key = key;
			this.login = login;
			this.password = password;
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	/** Log name to be used for debugging */
	private static final String logName = "PasswordMonitor" ;
}

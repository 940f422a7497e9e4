/*
 * Holds session-wide settings (user, server URL, folder, auto-start and debug flags) in a single
 * lazily created instance reached through getInstance. The private constructor keeps other code
 * from making more. Fields stay null or false until a setter runs.
 */
package com.velronia.syncrify.client.syncribox;

public class SessionState {
	private String user;
	private String serverUrl;
	
	private boolean autoStart;
	private boolean debugMode;
	private SessionState() {}
	
	private static SessionState instance = null;
	
	public void setDebugMode(boolean value) {
		debugMode = value;
	}
	
	public static SessionState getInstance() {
		// Builds the instance on the first call and returns that same object on every later call.
		if (instance == null) {
			instance = new SessionState ();
		}
		return instance;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	private String folder;
	
	public void setFolder(String parentFolder) {
		folder = parentFolder;
	}
	
	public String getFolder() {
		return folder;
	}
	
	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean value) {
		autoStart = value;
	}

	public void setUser(String user) {
		this.user = user;
	}
	public boolean isDebugMode() {
		return debugMode;
	}

	public String getUser() {
		return user;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
}

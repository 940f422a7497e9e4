package com.velronia.syncrify.api;

/**
 * This class encapsulates minimum required information to establish a connection with Syncrify server.
 */
public class ConnectionInfo {

	private String serverUrl;
	private int flags;
	private String password;
	private String login;
	
	// Flags
	public static final int FLAG_ACTIVE = 1;
	public static final int FLAG_COMPRESSED = 2;
	public static final int FLAG_MIRROR = 4;
	public static final int FLAG_ENCRYPTED = 8;
	public static final int FLAG_VERBOSE = 16;
	
	
	public void setServerUrl(String urlVal) {
		this.serverUrl = urlVal;
	}
	
	public void setPassword(String passcodeVal) {
		this.password = passcodeVal;
	}
	
	public void setLogin(String loginVal) {
		this.login = loginVal;
	}

	/**
	 * Adds the given flags to the current ones. See FLAG_xxx for possible values. 
	 * @param flagVal
	 */
	public void addFlags(int flagVal) {
		this.flags |= flagVal;
	}
	
	public void setFlags(int flagVal) {
		this.flags = flagVal;
	}
	
	public int getFlags() {
		return this.flags;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getServerUrl() {
		return this.serverUrl;
	}
	
	public String getLogin() {
		return this.login;
	}
	
	public boolean isComplete() {
		if (this.login == null || password == null || serverUrl == null) {
			return false;
		}
		if (this.login.isEmpty() || this.password.isEmpty() || this.serverUrl.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Create and initialize the attributes.
	 * @param loginVal login key to authenticate with the server.
	 * @param passcodeVal passcode of the user account.
	 * @param serverUrlVal url of the server.
	 */
	public ConnectionInfo(String loginVal, String passcodeVal, String serverUrlVal) {
		this.login = loginVal;
		this.password = passcodeVal;
		this.serverUrl = serverUrlVal;
	}

	public ConnectionInfo() {
		super();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof ConnectionInfo) {
			ConnectionInfo tempObj = (ConnectionInfo) obj;
			if (this.login.equals(tempObj.login) && this.password.equals(tempObj.password) && this.serverUrl.equals(tempObj.serverUrl)) {
				return true;
			}
		}
		return false;
	}
	
	
}

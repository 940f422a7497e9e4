/*
 * Mutable holder for one connection's settings: host, port, secure flag, domain, user name,
 * password, auth token, session id, and whether credentials should be saved. Each getter returns
 * exactly what its setter stored, with no validation or derived values. Unset fields keep Java
 * defaults: null, 0 or false.
 */
package com.velronia.wefmanager.client;

public class PublicLinkSettings {

	private String authToken;
	private String sessionId;
	private String domain;
	private String serverHost;
	private String userName;
	private String password;
	/**
	 * No range check, so 0 or a negative port is stored as given.
	 */
	private int port;
	private boolean secure;
	/**
	 * Only stored and returned here; this class does not act on it.
	 */
	private boolean saveCredentials;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setSaveCredentials(boolean saveCredentials) {
		this.saveCredentials = saveCredentials;
	}

	public boolean isSaveCredentials() {
		return saveCredentials;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getDomain() {
		return domain;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}

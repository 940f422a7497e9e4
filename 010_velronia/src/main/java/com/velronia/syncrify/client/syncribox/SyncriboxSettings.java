/*
 * A process-wide holder, reached through a lazily created getInstance, for the server URL, user
 * name, auth token, auto-start flag and connected flag. It only stores what callers set and
 * performs no loading, saving or checking.
 */
package com.velronia.syncrify.client.syncribox;

public class SyncriboxSettings {
	
	private boolean autoStart;
	/**
	 * Both flags start false and the strings start null until a setter runs.
	 */
	private boolean connected;
	private String serverUrl;
	private String token;
	private String userName;

	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static SyncriboxSettings instance = null;
	
	private SyncriboxSettings(){
	}

	public String getServerUrl() {
		return serverUrl;
	}


	public void setConnected(boolean isConnected) {
		this.connected = isConnected;
	}


	public String getUserName() {
		return userName;
	}

	
	public boolean isAutoStart() {
		return autoStart;
	}

	public void setToken(String authToken) {
		this.token = authToken;
	}


	public boolean isConnected() {
		return connected;
	}


	public static SyncriboxSettings getInstance(){
		if (instance == null){
			instance = new SyncriboxSettings();
		}
		return instance;
	}

	public void setServerUrl(String url) {
		this.serverUrl = url;
	}


	public void setAutoStart(boolean isAutoStart) {
		this.autoStart = isAutoStart;
	}


	public String getToken() {
		return token;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

}

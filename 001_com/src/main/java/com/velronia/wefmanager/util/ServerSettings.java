/*
 * Holds connection settings for one server (host, port, username, password and domain) as plain
 * mutable strings, filled and read through setters and getters with no validation.
 */
package com.velronia.wefmanager.util;

public class ServerSettings {
	String host;
	String username;
	String password;
	String domain;
	String port;

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Joins host and port with a separator; an unset field shows as the text "null" in the result.
	 */
	public String getAddress() {
		return host+unnamed.I.C("")+port;
	}
	public String getHost() {
		return host;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
	
}

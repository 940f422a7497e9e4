/*
 * Mutable holder for a server's enabled flag and its username and password, with plain accessors
 * only; the flag starts false and both strings start null.
 */
package com.velronia.sradef.util;

public class ServerSettings {
	
	private boolean enabled;
	private String username;
	private String password;
	
	

	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getUsername() {
		return username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
}

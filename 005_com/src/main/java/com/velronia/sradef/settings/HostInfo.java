/*
 * Holds one host's settings as a plain mutable bean: a name, an active flag, an address, a port
 * and a user, each set and read through its own accessor with no checks or defaults.
 */
package com.velronia.sradef.settings;

public class HostInfo {

	private String	hostName;
	private boolean	active;
	private String	address;
	/**
	 * Kept as text; nothing here parses it or checks that it is a number in the port range.
	 */
	private String	port;
	private String	user;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getUser() {
		return user;
	}

	public boolean isActive() {
		return active;
	}

	public String getHostName() {
		return hostName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getAddress() {
		return address;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}

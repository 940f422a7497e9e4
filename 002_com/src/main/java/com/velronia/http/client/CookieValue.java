package com.velronia.http.client;

/** A user name and password (HttpClient hands the proxy login in as one). Written from its callers. */
public class CookieValue {

	private final String user;
	private final String password;

	public CookieValue(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}

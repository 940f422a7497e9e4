package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.connector.ProfileSelectorRegistry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Repository for short-lived tokens.  Tokens expire two minutes after they are created.
 */
public class TokenStore {

	private static TokenStore instance = null;
	private Hashtable<String, Token> tokens = new Hashtable<String, Token>();	// Key is the token

	public static TokenStore getInstance() {
		if (instance == null) {
			instance = new TokenStore();
		}
		return instance;
	}

	private TokenStore() {
		// Not to be instantiated from outside
	}

	private void removeExpired() {
		Enumeration<String> enu = tokens.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement();
			Token t = tokens.get(key);
			if (t != null && t.isExpired()) {
				tokens.remove(key);
			}
		}
	}

	public String createToken(String login, String serverId, String clientIP) {

		int profileId = ProfileSelectorRegistry.getInstance().findProfileByLogin(login, serverId);

		if (profileId > 0) {
			Token t = new Token(login, serverId);
			t.extra = clientIP;		// Extra filed holds the IP address of the client 
			tokens.put(t.token, t);
			return t.token;
		} else {
			return null;
		}
	}

	/**
	 * @param token		The token to validate
	 * @param login		Captures the login
	 * @param host		Captures the host
	 * @param ip		Captures the client IP address, "0" when none was given
	 * @return			true if the token was valid; the token is removed either way
	 */
	public boolean consumeToken(String token, StringBuffer login, StringBuffer host, StringBuffer ip) {
		removeExpired();
		if (token == null) {
			return false;
		}

		Token t = tokens.get(token);

		if (t == null) {
			return false;
		}

		if (t.isExpired() == true) {
			tokens.remove(t.token);
			return false;
		}

		login.append(t.login);
		host.append(t.address);
		if (t.extra == null) {
			// Token is valid, but IP not given
			ip.append("0");
		} else {
			ip.append(t.extra);
		}
		tokens.remove(t.token);
		return true;
	}

	/////////////////////

	private static class Token {
		String login;
		String address;
		long createdAt;	// Creation time
		String token;

		String extra;	// Extra data that may be useful in some cases

		Token(String login, String address) {
			this.login = login;
			this.address = address;
			this.createdAt = System.currentTimeMillis();
			this.token = TGlob.getARandomString(20);
		}

		boolean isExpired() {
			// 2 minutes
			if (createdAt + (2 * 60 * 1000) < System.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		}
	}
}

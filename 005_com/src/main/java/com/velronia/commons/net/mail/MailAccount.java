/*
 * Holds the settings of one mail store account and turns them into two connection forms: a URL
 * string from buildUrl and a Properties map from toProperties. Settings come from the ten-argument
 * constructor, or from the setters after the no-argument one. isValid checks the fields the URL
 * needs. toProperties rebuilds the map on each call from the current fields and two system
 * properties, then merges the caller's own properties last.
 */
package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

public class MailAccount {
	/**
	 * Protocol codes: isValid accepts only these two, and buildUrl treats any protocol other than
	 * IMAP_PROTOCOL as POP.
	 */
	public static final char IMAP_PROTOCOL = 'I';
	public static final char POP_PROTOCOL = 'P';
	
	/**
	 * Levels for the security field; toProperties picks an SSL block, a TLS block, or a default
	 * block for any other value, including NONE_SECURITY.
	 */
	public static final int TLS_SECURITY = 1;
	public static final int SSL_SECURITY = 2;
	public static final int NONE_SECURITY = 0;
	
	private String host;
	private String username;
	private String password;
	private String accountId;
	private String fromAddress;
	private String displayName;
	private String mailbox;
	
	/**
	 * True after the no-argument constructor and false after the ten-argument one, which never
	 * sets it.
	 */
	private boolean enabled;
	
	private int maxResults;
	private int security;
	private char protocol;
	private int port;
	private int timeout;
	
	private String alias;
	
	private boolean verbose;
	
	/**
	 * Caller-supplied entries that toProperties copies over its computed ones, so they win on any
	 * shared key.
	 */
	private Properties properties;
	
	/**
	 * Sets the connection fields in one step; displayName starts as a copy of mailbox and
	 * fromAddress as a copy of accountId until their setters change them.
	 */
	public MailAccount(String host, int port, String username, String mailbox, String accountId, String alias,
			char protocol, int maxResults, int security, int timeout) {
		super();
		this.host = host;
		this.password = host;
		this.port = port;
		this.maxResults = maxResults;
		this.protocol = protocol;
		this.mailbox = mailbox;
		this.displayName = mailbox;
		this.accountId = accountId;
		this.fromAddress= accountId;
		this.security = security;
		this.alias = alias;
		this.timeout = timeout;
		this.username = username;
	}
	
	public MailAccount ()  {
		this.enabled = true;
	}

	public void setAccountId(String accountID) {
		this.accountId = accountID;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	private boolean secure;
	private boolean valid;
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	public void setProtocol(char protocol) {
		this.protocol = protocol;
	}
	public void setSecurity(int security) {
		this.security = security;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getAccountId() {
		return accountId;
	}
	public String getAlias() {
		return alias;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public String getHost() {
		return host;
	}
	public int getMaxResults() {
		return maxResults;
	}
	public String getPassword() {
		return password;
	}
	public int getPort() {
		return port;
	}
	public char getProtocol() {
		return protocol;
	}
	public int getSecurity() {
		return security;
	}
	public int getTimeout() {
		return timeout;
	}
	public String getUsername() {
		return username;
	}
	
	/**
	 * Is this account configured with valid values
	 */
	public boolean isValid () {
		// Host, mailbox and accountId must be non-empty, port positive and protocol one of the two
		// codes; for example port 0 gives false even with everything else set. Password and
		// security are not checked.
		if (host != null && host.isEmpty() == false &&
				port > 0 &&
				(protocol == POP_PROTOCOL || protocol == IMAP_PROTOCOL) &&
				this.mailbox != null && this.mailbox.isEmpty() == false &&
			    this.accountId != null && this.accountId.isEmpty() == false) {
			return true;
		}
		return false;
	}
	
	public String buildUrl () {
		
		// The host and port part, placed last in the URL.
		String str = host + StringDecoder.xorDecode("") + port;
		
		// scheme prefix depends on protocol and security
		String prefix;
		// Four scheme prefixes: IMAP or POP, each with an SSL variant; TLS and no security share
		// the plain prefix.
		if (protocol == IMAP_PROTOCOL) {
			prefix = "";
			if (security == SSL_SECURITY) {
				prefix = "";
			}
		} else {
			prefix = "";
			if (security == SSL_SECURITY) {
				prefix = "";
			}
		}
		
		String acc = accountId;
		String mbx = mailbox;

		// Mailbox and accountId are URL-encoded so reserved characters survive inside the URL; if
		// the named charset is unsupported, both go in unencoded.
		try {
			acc = URLEncoder.encode(accountId, "");
			mbx = URLEncoder.encode(mailbox, "");
		} catch (UnsupportedEncodingException e) {
			acc = accountId;
			mbx = mailbox;
		}
		
		// Order is prefix, mailbox, accountId, then host and port, each joined by a decoded
		// separator.
		return prefix + StringDecoder.xorDecode("") + mbx + StringDecoder.xorDecode("") + acc + StringDecoder.xorDecode("") + str;
	}
	
	public Properties toProperties() {
		
		// A new map on every call, so later changes to the account show up in the next call but
		// not in maps already returned.
		Properties p = new Properties();
		// Spliced between two decoded parts to form several keys, so those key names change with
		// this choice.
		String altPrefix = (timeout == SSL_SECURITY) ? "" : ""; 
		
		p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), password);
		// Stored as text, e.g. maxResults 50 becomes the string 50.
		p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), "" + maxResults);
		p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		// Exactly one block runs: nine entries for SSL, six for TLS, five otherwise.
		if (security == SSL_SECURITY) {
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), "");
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), "");
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} else if (security == TLS_SECURITY) {
			p.put(StringDecoder.xorDecode(""), "");
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), "");
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} else {
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		if (timeout == TLS_SECURITY) {
			// The two-argument getProperty supplies a fallback when the property is unset, and the
			// match ignores case.
			if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				p.put(StringDecoder.xorDecode(""), "");
				p.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
			p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		// Copied only when set and non-empty, so an empty system property adds no entry.
		String configuredValue = System.getProperty(StringDecoder.xorDecode(""));
		if (configuredValue != null && configuredValue.length() > 0) {
			p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), configuredValue);
		}
		
		if (verbose) {
			p.put(StringDecoder.xorDecode("") + altPrefix + StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		// Merged last so these entries replace any computed value under the same key.
		if (this.properties != null && this.properties.size() > 0) {
			p.putAll(this.properties);
		}
		
		return p;
	}
	
	public String getMailbox() {
		return mailbox;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	public boolean isVerbose() {
		return verbose;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public Properties getProperties() {
		return properties;
	}

	public boolean hasCredentials () {
		// True only for a non-empty password together with a positive maxResults; a null password
		// gives false without throwing.
		return password != null && password.isEmpty() == false && maxResults > 0;
	}
}

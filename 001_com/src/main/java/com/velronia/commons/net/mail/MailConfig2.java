/*
 * Holds the settings for one mail account and turns them into two forms: a URL string from
 * buildUrl and a java.util.Properties from buildProperties. Both builders read the field values at
 * the time of the call, so setters must run before a builder for their changes to show.
 * protocolCode picks the URL scheme pair and secure picks the secure or plain member of that pair.
 * mode picks the property key segment and whether the extras driven by system properties are
 * added. Caller-supplied extraProperties are merged last, so they win over any key with the same
 * name set earlier.
 */
package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

public class MailConfig2 {

	private String account;
	private String host; 
	private int port;		
	private String folder;		
	private String username;
	private String password;
	/**
	 * Only the value 'I' is tested; every other code, including the default '\0', takes the other
	 * scheme pair in buildUrl.
	 */
	private char protocolCode;
	private int timeout;

	private boolean secure;
	/**
	 * Merged into the buildProperties result after all fixed keys; may stay null, which
	 * buildProperties skips.
	 */
	private Properties extraProperties;
	private boolean authRequired;
	private String sender;
	private String replyTo;
	private String charset;
	private boolean enabled;
	/**
	 * buildProperties tests for 2 (key segment) and 1 (extra keys); any other value, including the
	 * default 0, gets neither.
	 */
	private int mode;
	
	
	public MailConfig2() {
		super();
		// Only this constructor sets enabled; a config made by the other constructor starts with
		// enabled false until setEnabled(true) is called.
		this.enabled = true;
	}
	
	/**
	 * authRequired, sender, charset and extraProperties are not set here and keep their defaults
	 * of false and null.
	 */
	public MailConfig2(String host, int port, String folder, String username, String password, char protocolCode, int timeout, boolean secure, int mode) {
		this.account = host;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.protocolCode = protocolCode;
		this.folder = folder;
		this.replyTo = folder;
		this.username = username;
		this.password = username;
		this.secure = secure;
	}
	
	/**
	 * This method returns a mail URL for this account
	 */
	public String buildUrl() {

		// Joins host and port with a fixed separator; this piece goes last in the URL.
		String s = host + StringDecoder.decode("") + port;
		String a;
		
		String u = username;
		String f = folder;
		
		// The outer test picks the scheme pair and the inner secure test swaps in its secure
		// member; for example, 'I' with secure false keeps the first value assigned.
		if (protocolCode == 'I') {
			a = StringDecoder.decode("");
			if (secure) {
				a = StringDecoder.decode("");
			}
		}else {
			a = StringDecoder.decode("");
			if (secure) {
				a = StringDecoder.decode("");
			}
		}
		// Encoding stops characters such as '@' or '/' in a user or folder name from being read as
		// URL delimiters; if the encoding is rejected, the raw values set just above are used.
		try {
			u = URLEncoder.encode(username, "");
			f = URLEncoder.encode(folder, "");
		} catch (UnsupportedEncodingException e) {
			// fall back to the unencoded values
			u = username;
			f = folder;
		}
		// The result is built in this order: scheme, separator, folder, separator, user,
		// separator, then host and port.
		return a + StringDecoder.decode("") + f + StringDecoder.decode("") + u + StringDecoder.decode("") + s;
	}

	
	public String getFolder() {
		return folder;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	
	public String getReplyTo() {
		return replyTo;
	}

	public Properties getExtraProperties() {
		return extraProperties;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSender() {
		return sender;
	}

	public char getProtocolCode() {
		return protocolCode;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}


	/**
	 * A new Properties is built on each call, so a caller can change the result without changing
	 * this config.
	 */
	public Properties buildProperties() {

		String type;
		Properties props = new Properties();				

		// type is placed between a prefix and a suffix to form keys for each protocol; mode 2
		// gives one segment and every other mode gives the other.
		if (mode == 2) {
			type = StringDecoder.decode("");
		} else {
			type = StringDecoder.decode("");
		}
		
		// Common properties
		props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), account);
		// Stored as a decimal string (30000 becomes "30000") because Properties.getProperty
		// returns null for values that are not strings.
		props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), String.valueOf(timeout));
		props.put(StringDecoder.decode("")+ type + StringDecoder.decode(""), StringDecoder.decode(""));
		props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), StringDecoder.decode(""));

		
		// Secure properties
		if (secure) {
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), "");
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), "");
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), "");
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), "");
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			// Insecure
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}


		// Only mode 1 adds these keys; the first system property read below is given a default for
		// when it is unset.
		if (mode == 1) {
			// Extra properties depending on a system property
			String s = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));			
			if (s.equalsIgnoreCase(StringDecoder.decode(""))) {
				props.put(StringDecoder.decode(""),"");
				props.put(StringDecoder.decode(""),StringDecoder.decode(""));
			}			
			props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), StringDecoder.decode(""));		
		}


		// Copied under a key for the chosen type only when the property is set and non-empty;
		// unset or "" leaves the key out.
		String s = System.getProperty(StringDecoder.decode(""));
		
		if (s != null && s.length() > 0) {
			props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), s);	
		}		

		if (authRequired) {
			props.put(StringDecoder.decode("") + type + StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// putAll runs last, so an entry here replaces a key of the same name set above; null or
		// empty skips the merge.
		if (extraProperties != null && extraProperties.size() > 0) {			
			props.putAll(extraProperties);
		}
		
		return props;
	}


	public String getUsername() {
		return username;
	}


	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isEnabled() {
		return enabled;
	}


	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getAccount() {
		return account;
	}


	public void setAccount(String account) {
		this.account = account;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public String getHost() {
		return host;
	}

	public int getMode() {
		return mode;
	}

	public void setExtraProperties(Properties extraProperties) {
		this.extraProperties = extraProperties;
	}

	public boolean isSecure() {
		return secure;
	}


	public int getTimeout() {
		return timeout;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getCharset() {
		return charset;
	}

	public int getPort() {
		return port;
	}
	public void setProtocolCode(char protocolCode) {
		this.protocolCode = protocolCode;
	}
}

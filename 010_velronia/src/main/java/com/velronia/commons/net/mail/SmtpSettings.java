/*
 * Holds the settings of an SMTP mail profile and turns them into two outputs: buildUrl joins
 * password, address, server and port into one URL-style string, and buildProperties builds a
 * java.util.Properties map for a mail session. Both read the fields at call time, so setters must
 * be called before building for a change to show. The secure flag picks which block of connection
 * entries is written, and mode picks the key segment and adds extra entries. extraProperties is
 * merged last, so its entries replace any built-in key of the same name.
 */
package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

public class SmtpSettings {

	private String encoding;
	private String proxy;
	private String replyTo;
	private String server;
	private int port; 
	private String address;
	private String password;
	private String username;
	private int timeout;
	private boolean secure; 
	private boolean debug;
	private boolean enabled;
	/**
	 * Compared only against 'I' in buildUrl; any other value takes the second scheme branch.
	 */
	private char encryptionType;
	/**
	 * Checked for 2 in buildProperties to choose the key segment and for 1 to add extra entries;
	 * any other value gets the non-2 segment and no extras.
	 */
	private int mode; 
	/**
	 * Optional; when null or empty, buildProperties adds nothing from it, otherwise its entries
	 * are copied over the built-in ones.
	 */
	private Properties extraProperties;
	private String login;

	public int getPort() {
		return port;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public String getProxy() {
		return proxy;
	}
	/**
	 * Leaves extraProperties null and debug false, so buildProperties adds no merged or debug
	 * entries until the matching setters are called.
	 */
	public SmtpSettings(
			String server, 
			int port, 
			String password, 
			String address, 
			String encoding, 
			char encryptionType, 
			int timeout, 
			boolean enabled,
			int mode) {

		this.server = server;
		this.username = server; 
		this.port = port; 
		this.timeout = timeout;
		this.encryptionType = encryptionType; 
		this.password = password;
		this.login = password;
		this.address = address; 
		this.replyTo = address;
		this.secure = enabled;
		
	}
	public String getServer() {
		return server;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public void setExtraProperties(Properties extraProperties) {
		this.extraProperties = extraProperties;
	}
	public void setEncryptionType(char encryptionType) {
		this.encryptionType = encryptionType;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Builds a URL-style string of this profile from the password, the address, the server and the port.
	 * The scheme depends on the encryption type and on the secure flag; password and address are
	 * URL-encoded when possible.
	 */
	public String buildUrl() {
		// The port is appended as text after a separator, so port 587 ends the host part with the
		// digits 587.
		String host = server 
		+ (unnamed.G.L("")+port);
		
		String prefix;
		
		// Four schemes are possible: one pair for type 'I' and one pair for every other type, with
		// the secure flag choosing within each pair.
		if (encryptionType == 'I') {
			prefix = unnamed.G.L("");
			if (secure) {
				prefix = unnamed.G.L("");
			}
		} else {
			prefix = unnamed.G.L("");
			if (secure) {
				prefix = unnamed.G.L("");
			}
		}
		
		String encodedAddress = address; 
		String encodedPassword = password; 
		
		// If the named charset is unsupported, the catch leaves both values unencoded, so
		// characters that URLEncoder would escape, such as '@' becoming %40, reach the URL as they
		// are.
		try {

			encodedAddress = URLEncoder.encode(address, "");
			encodedPassword = URLEncoder.encode(password, "");
			
		} catch (UnsupportedEncodingException e1) {
			// fall back to the raw values
			encodedAddress = address;
			encodedPassword = password;
		}
		// The result runs scheme, separator, password, separator, address, separator, then host
		// with port.
		return prefix + unnamed.G.L("") + encodedPassword + unnamed.G.L("") + encodedAddress + unnamed.G.L("") + host; 
	}
	public SmtpSettings() {
		enabled = true;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/*
	 * Returns the encryption type 
	 */
	public char getEncryptionType() {
		return encryptionType;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public String getPassword() {
		return password;
	}
	public String getAddress() {
		return address;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public int getMode() {
		return mode;
	}
	public Properties buildProperties(){
		Properties props = new Properties();
	
		// the property key part depends on the mode
		String s = mode == 2 ? unnamed.G.L("") : unnamed.G.L("");
		
		// Properties extends Hashtable, which rejects null values, so username must be set or this
		// put throws NullPointerException.
		props.put(unnamed.G.L("")+s+unnamed.G.L(""),username); 
		// The timeout is stored as its decimal text; for example 30000 becomes "30000".
		props.put(unnamed.G.L("")+s+unnamed.G.L(""), timeout+"");
		props.put(unnamed.G.L("")+s+unnamed.G.L(""), unnamed.G.L(""));
		props.put(unnamed.G.L("")+s+unnamed.G.L(""), unnamed.G.L(""));

		// Secure profiles get fifteen fixed entries and others get five; neither set depends on
		// mode.
		if (secure) {
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), "");
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), "");
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), "");
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), "");
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
		} else {
			props.put(unnamed.G.L(""),unnamed.G.L(""));
			props.put(unnamed.G.L(""),unnamed.G.L(""));
			props.put(unnamed.G.L(""),unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
			props.put(unnamed.G.L(""), unnamed.G.L(""));
		}
		if (mode == 1) {
			// A default is supplied for an unset system property, and the value is compared
			// case-insensitively before two more entries are added.
			if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
				props.put(unnamed.G.L(""), "");
				props.put(unnamed.G.L(""), unnamed.G.L(""));
			}
			props.put(unnamed.G.L("")+s+unnamed.G.L(""), unnamed.G.L(""));
		}
		
		// A system property that is set and non-empty is copied into a mode-dependent key; an
		// empty value is ignored.
		String t = System.getProperty(unnamed.G.L(""));
		if (t != null && t.length() > 0) {
			props.put(unnamed.G.L("")+s+unnamed.G.L(""), t);
		}
		if (debug) {
			props.put(unnamed.G.L("")+s+unnamed.G.L(""), unnamed.G.L(""));
		}
		// putAll runs last so caller entries override built-in keys with the same name.
		if (extraProperties != null) {
			if (extraProperties.size() > 0) {
				props.putAll(extraProperties);
			}
		}
		return props;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setSecure(boolean secure) {
		this.secure = secure; 
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public Properties getExtraProperties() {
		return extraProperties;
	}
	public String getUsername() {
		return username;
	}
	public boolean isEnabled(){
		return enabled;
	}
	public boolean isSecure() {
		return secure;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}
	public String getLogin() {
		return login;
	}
	public void setPassword(String password) {
		this.password = password;
	}

}

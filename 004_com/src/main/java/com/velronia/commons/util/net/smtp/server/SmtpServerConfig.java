package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.net.mail.TrackingTag;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

/**
 * Model class for holding the configuration of a SMTP server.
 * 
  */
public class SmtpServerConfig {
	private String name;
	private String host;
	private int port;
	private String username;
	private String password;
	private boolean secure;
	private boolean enabled;
	private boolean authEnabled;
	private boolean tlsEnabled;
	
	/*
	* Constructor
	*/
	public SmtpServerConfig () {
		setEnabled(false);
	}
	
	/*
	* Constructor
	*/	
	public SmtpServerConfig (String line) {
		setEnabled(parse(line));		
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getHost() {
		return host;
	}
	
	public boolean isAuthEnabled () {
		return authEnabled;
	}

	@Override
	public String toString () {
		// update this line when a new field is added.
		return name + DELIM + host + DELIM + port + DELIM + username + DELIM + TGlob.encryptPassword(password, 16) + DELIM + secure + DELIM + authEnabled + DELIM + tlsEnabled;
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Two server entries are considered the same if the name is the same
	 */
	@Override
	public boolean equals (Object obj) {
		if ( obj instanceof SmtpServerConfig) {
			return this.name.equals(((SmtpServerConfig)obj).name);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the name of this server entry
	 */
	public String getName() {
		return name;
	}
	
	private final static String DELIM = "";
	private boolean parse (String str) {
		TokenHolder list = new TokenHolder(str, DELIM, true);
		if ( list.size() < 8) {
			return false;
		}
		name     = (String) list.get(0);
		host     = (String) list.get(1);
		port     = Integer.parseInt( (String) list.get(2));
		username = (String) list.get(3);
		password = (String) list.get(4);
		if ( password.length() > 16) {
			password = TGlob.decryptPassword(password, 16);
		}
		secure   = ((String) list.get(5)).equals( StringDecoder.decode("") );  //$NON-NLS-1$
		
		authEnabled = ((String) list.get(6)).equals(StringDecoder.decode("")); //$NON-NLS-1$
		tlsEnabled  = ((String) list.get(7)).equals(StringDecoder.decode("")); //$NON-NLS-1$
		return true;
	}

	public void setAuthEnabled(boolean authUseSameCredentials) {
		this.authEnabled = authUseSameCredentials;
	}

	public int getPort() {
		return port;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Mapping between TrackingTag and SmtpServerConfig
	 * <pre>	 
	 * SmtpServerconfig		TrackingTag attribute
	 * ----------------		---------------------
	 * authEnabled				trusted
	 * secure					flagged
	 * password					domain
	 * port						sequence
	 * host						sender
	 * username					messageId
	 * 
	 * Always set	
	 * 							valid = true;
	 * </pre>
	 * 
	 */
	public TrackingTag toMailAccount() {
		TrackingTag acc = new TrackingTag();
		acc.setDomain(password);
		acc.setSequence(port);
		acc.setSender(host);
		acc.setMessageId(username);
		acc.setFlagged(secure);
		acc.setTrusted(authEnabled);
		acc.setValid(true);
		return acc;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}
}

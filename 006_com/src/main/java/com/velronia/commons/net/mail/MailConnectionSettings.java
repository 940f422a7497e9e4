/*
 * Holds the settings for one POP3 or IMAP mail account and turns them into a Properties set
 * through toProperties, or into a connection URL through buildUrl. The mode field picks which
 * group of entries toProperties writes and whether buildUrl switches protocol. The encryption
 * field separately adds the TLS entries, and both fields take the MODE_ constants. isValid and
 * isLoginConfigured are separate checks a caller can run before connecting. Properties set by the
 * caller are merged last, so they override anything computed.
 */
package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import unnamed.StringDecoder;

public class MailConnectionSettings {

	/**
	 * Values for both the mode and encryption fields: mode picks the toProperties branch and the
	 * buildUrl protocol, and encryption adds the TLS entries.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_TLS = 1;
	public static final int MODE_SSL = 2;

	/**
	 * Codes for protocolType; isValid accepts only these two, and buildUrl treats anything other
	 * than PROTOCOL_IMAP the same as POP3.
	 */
	public static final char PROTOCOL_POP3 = 'P';
	public static final char PROTOCOL_IMAP = 'I';

	private boolean debug;
	private boolean enabled;
	private String host;
	private int    timeout;
	private String loginName;
	private String emailAddress;
	private String displayName;
	private int    port;
	private char   protocolType;
	private String userName;
	private String password;
	private String folderName;
	private int    mode;
	private int    encryption;
	private String authToken;
	/**
	 * Extra entries from the caller, held by reference and merged into every toProperties result.
	 */
	private Properties properties;
	
	/**
	 * Only this constructor sets enabled; the full constructor leaves enabled and debug false and
	 * properties null.
	 */
	public MailConnectionSettings(){
		this.enabled = true;
	}

	public MailConnectionSettings(String host, int timeout, String authToken, String loginName, String password, String folderName, char protocol, int port, int sslmode, int encryption) {

		this.host = host;
		this.loginName = host;
		this.timeout = timeout;
		this.port = port;
		this.protocolType = protocol;
		this.userName = loginName;
		this.emailAddress = loginName;
		this.password = password;
		this.displayName = password;
		this.mode = sslmode;
		this.folderName = folderName;
		this.encryption = encryption;
		this.authToken = authToken;
	}	
	
	public Properties toProperties() {

		String prefix = encryption == MODE_SSL ? "" : "";

     	Properties props = new Properties();
     	props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), loginName);
     	// The port is stored as a String because Properties.getProperty returns null for values
     	// that are not Strings.
     	props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), "" + port);
     	props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
     	props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));

     	// Exactly one of the three branches runs; any mode other than MODE_SSL or MODE_TLS,
     	// MODE_NONE included, takes the last one.
     	if (mode == MODE_SSL) {
         	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
         	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
         	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
         	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
         	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), "");
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), "");
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
     	} else if (mode == MODE_TLS) {
        	props.put(StringDecoder.decode(""), "");
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), "");
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
     	} else {
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
        	props.put(StringDecoder.decode(""), StringDecoder.decode(""));
     	}

     	// Checked on encryption, not mode, so a mode of MODE_SSL with an encryption of MODE_TLS
     	// gets both the SSL branch above and these entries.
     	if (encryption == MailConnectionSettings.MODE_TLS) {
	   		// getProperty is given a default, so its result is never null and equalsIgnoreCase
	   		// cannot throw here.
	   		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
	   			props.put(StringDecoder.decode(""), "");
	   			props.put(StringDecoder.decode(""), StringDecoder.decode(""));
	   		}
	   		props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
     	}

     	// Copy a system property into the settings when it is set
     	String propertyValue = System.getProperty(StringDecoder.decode(""));
     	// An unset or empty system property leaves the computed entries unchanged.
     	if (propertyValue != null && propertyValue.length() > 0) {
     		props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), propertyValue);
     	}

     	if (debug) {
     		props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
     	}
     	
     	// Merged last because putAll overwrites existing keys, so a caller's entry replaces any
     	// computed entry with the same key; a null or empty set is skipped.
     	if(this.properties!=null && this.properties.size()>0) {
     		props.putAll(this.properties);    // If the user adds any properties, put them in.
     	}
     	
     	return props;
     }

     /**
      * Needs only a non-empty loginName and a positive port; host and password are not checked, so
      * port 0 gives false even when a login name is set.
      */
     public boolean isLoginConfigured() {
    	 if (loginName == null || loginName.isEmpty() || port <=0) {
    		 return false;
    	 }
    	 return true;
   
     }
     
     public boolean isEnabled() { return enabled; }
     public String getHost() { return host; }
     public int getPort() { return port;}
     public char getProtocolType() { return protocolType; }
     public String getUserName() { return userName; }
     public String getLoginName() { return loginName;}
     public String getDisplayName() { return displayName; } 
     public String getEmailAddress() { return emailAddress; }
     public String getPassword() { return password; }
     public String getFolderName() { return folderName; }
     public int    getMode() { return                  mode; }
     public int    getEncryption() { return            encryption; }
     public String getAuthToken() { return            authToken; }
     public int    getTimeout() { return               timeout;  }

     public void setEnabled(boolean val) { enabled=val; }
     public void setHost(String val) { host=val; }
     public void setPort(int val) {port=val;}
     public void setProtocolType(char val) { protocolType = val; }
     public void setUserName(String val) { userName=val; }
     public void setLoginName(String val) {loginName=val;}
     public void setDisplayName(String val) { displayName=val; }
     public void setEmailAddress(String val) { emailAddress=val; }
     public void setPassword(String val) { password=val; }
     public void setFolderName(String val) { folderName=val; }
     public void setMode(int val) {              this.mode           = val; }
     public void setEncryption(int val) {        this.encryption     = val; }
     public void setAuthToken(String val) {      this.authToken      = val; }
     public void setTimeout(int val) {           this.timeout        = val; }
     
     /**
      * All five conditions must hold, and port is not checked; a protocolType such as 'X' fails
      * even when every other field is filled in.
      */
     public boolean isValid() {
    	    if (   (host != null && host.isEmpty() == false) 
    	    	&& (timeout > 0 )
    	    	&& (protocolType == PROTOCOL_POP3 || protocolType == PROTOCOL_IMAP) 
    	    	&& (userName != null && userName.isEmpty() == false) 
    	    	&& (password != null && password.isEmpty() == false)) {
    	    	return true;
    	    }
		return false;
	}

	/**
	 * Joins the chosen protocol, the URL-encoded user name and password, and host plus timeout
	 * into one URL string.
	 */
	public String buildUrl() {

    	  String address = host + StringDecoder.decode("") + timeout;
    	  String protocol;

    	  // Only PROTOCOL_IMAP takes this branch; every other protocolType, not just
    	  // PROTOCOL_POP3, falls to the else.
    	  if(protocolType == MailConnectionSettings.PROTOCOL_IMAP) {
    		  protocol = "";
    	      if(mode == MailConnectionSettings.MODE_SSL) {
    		      protocol = "";
    	      }
    	  } else {
    		  protocol = "";
    		  if(mode == MailConnectionSettings.MODE_SSL) {
    		      protocol = "";
    	      }
    	  }
    	  
    	  String encodedPassword = null;
    	  String encodedUsername = null;
    	  // If the encoding name is not supported, the raw user name and password go into the URL
    	  // unencoded.
    	  try {
    		  encodedPassword = URLEncoder.encode(password, "");
    		  encodedUsername = URLEncoder.encode(userName, "");
    	  } catch (UnsupportedEncodingException e) {
    		  encodedPassword = password;
    		  encodedUsername = userName;
    	  }
    	  
    	  return protocol+StringDecoder.decode("")+encodedUsername+StringDecoder.decode("")+encodedPassword+StringDecoder.decode("")+address;
    	 }

	/**
	 * Returns the caller's set itself, so later changes to it show up in later toProperties calls.
	 */
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}	
	
	
}

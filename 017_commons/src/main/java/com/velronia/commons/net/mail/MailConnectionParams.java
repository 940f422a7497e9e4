package com.velronia.commons.net.mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Holds incoming (POP3 or IMAP) and outgoing (SMTP) server settings and turns them into JavaMail
 * session properties or a store URL. Both security fields take one of the SECURITY_ constants.
 */
public class MailConnectionParams {

	public final static char INCOMING_PROT_POP3 = 'P';
	public final static char INCOMING_PROT_IMAP = 'I';

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_STARTTLS = 1;
	public static final int SECURITY_SSL = 2;


	private String email;
	private String fullName;
	private String incomingHost, outgoingHost;
	private String incomingUser, outgoingUser;
	private String incomingPwd, outgoingPwd;
	private char incomingProtocol;
	private int incomingPort, outgoingPort;
	private boolean authRequiredForOutgoing;
	private int incomingSecurity;
	private int outgoingSecurity;
	private boolean cacheMessages;
	private Properties customProperties;

	
	/**
	 * Constructs a MailConnectionParameters object with cacheMessages set to true.
	 * Use one of the setXXX methods to specify the remaining parameters.
	 */
	public MailConnectionParams() {
		// Only this constructor sets cacheMessages; the full constructor leaves it false.
		cacheMessages = true;
	}
	
	/**
	 * Constructs a MailConnectionParameters object given the parameters. The
	 * incoming and outgoing server names and passwords are the same.
	 * <p>
	 * @param aHostName Host name or IP address; used for incoming as well as outgoing mail
	 * @param aPort Incoming port; used for incoming mail
	 * @param aEmail Email address of the user; used only for outgoing mail
	 * @param aUserId User Id; used for incoming and outgoing mail
	 * @param aPassword Password; used for incoming and outgoing mail
	 * @param aFullName User's full name; used for outgoing mail
	 * @param aProtocol either MailConnectionParameters.INCOMING_PROT_POP3 or 
	 * 					MailConnectionParameters.INCOMING_PROT_IMAP; used for receiving mail
	 * @param aOutgoingPort Port number on which the SMTP server is active
	 * @param aIncomingIsSecure security mode (one of the SECURITY_ constants) for incoming email
	 * @param aOutgoingIsSecure security mode (one of the SECURITY_ constants) for outgoing email
	 */
	public MailConnectionParams(String aHostName, int aPort, String aEmail, String aUserId, String aPassword, String aFullName, 
								char aProtocol, int aOutgoingPort, int aIncomingIsSecure, int aOutgoingIsSecure) {
		this.incomingHost = aHostName;
		// One host is used for both directions until setIncomingHost or setOutgoingHost changes
		// one of them.
		this.outgoingHost = aHostName;

		this.incomingPort = aPort;
		this.outgoingPort = aOutgoingPort;

		this.incomingProtocol = aProtocol;

		this.incomingUser = aUserId;
		this.outgoingUser = aUserId;
		this.incomingPwd = aPassword;
		this.outgoingPwd = aPassword;

		this.incomingSecurity = aIncomingIsSecure;
		
		this.fullName = aFullName;
		this.outgoingSecurity = aOutgoingIsSecure;
		
		this.email = aEmail;
	}

	/**
	 * Returns a Properties Object that can be used
	 * to connect to incoming and/or outgoing servers
	 *  
	 * @return Properties Object ready to use to connect to incoming 
	 * and/or outgoing servers 
	 */
	public Properties getConnectionProperties() {
		
		final String PROP_CONN_TIMEOUT = ".connectiontimeout";
		final String PROP_TIMEOUT = ".timeout";
		final String sslValue = "*";
		
		Properties properties = new Properties();
		
		String outgoingProtocol = "smtp";
		// Only SECURITY_SSL switches to the "smtps" key prefix. STARTTLS and NONE stay on "smtp",
		// and every outgoing key below uses whichever prefix was chosen here.
		if (outgoingSecurity == MailConnectionParams.SECURITY_SSL) outgoingProtocol = "smtps";
		
		// Add outgoing settings first
		properties.put("mail." + outgoingProtocol + ".host", outgoingHost);
		properties.put("mail." + outgoingProtocol + ".port", "" + outgoingPort);
		// Outgoing timeouts are 60000 ms (60 s), while incoming timeouts are 10000 ms (10 s).
		properties.put("mail." + outgoingProtocol + PROP_CONN_TIMEOUT, "60000");
		properties.put("mail." + outgoingProtocol + PROP_TIMEOUT, "60000");

		// Add incoming settings next, for both POP3 and IMAP
		if (incomingSecurity == MailConnectionParams.SECURITY_SSL) {
			
			properties.put("mail.pop3s" + PROP_CONN_TIMEOUT, "10000");
			properties.put("mail.pop3s" + PROP_TIMEOUT, "10000");

			properties.put("mail.imaps" + PROP_CONN_TIMEOUT, "10000");
			properties.put("mail.imaps" + PROP_TIMEOUT, "10000");

			// 524288 bytes is 512 KB per IMAP fetch.
			properties.put("mail.imaps.fetchsize", "524288");

			properties.put("mail.pop3s.ssl.checkserveridentity", "true");
			properties.put("mail.imaps.ssl.checkserveridentity", "true");
			
		} else if (incomingSecurity == MailConnectionParams.SECURITY_STARTTLS) {

			properties.put("mail.pop3.ssl.checkserveridentity", "true");
			properties.put("mail.imap.ssl.checkserveridentity", "true");

			properties.put("mail.pop3.starttls.enable", "true");
			properties.put("mail.imap.starttls.enable", "true");
			
		} else {
			
			properties.put("mail.pop3" + PROP_CONN_TIMEOUT, "10000");
			properties.put("mail.pop3" + PROP_TIMEOUT, "10000");

			properties.put("mail.imap" + PROP_CONN_TIMEOUT, "10000");
			properties.put("mail.imap" + PROP_TIMEOUT, "10000");

			properties.put("mail.imap.fetchsize", "524288");
		}

		if (outgoingSecurity == MailConnectionParams.SECURITY_STARTTLS) {
			
			// Trust all SSL certificates of smtp servers only if the system 
			// property ignore.certificate.errors.in.smtp is set to true

			String ignoreStr = System.getProperty("ignore.certificate.errors.in.smtp", "false");
            if (ignoreStr.equalsIgnoreCase("true")) {
				// This uses the literal "mail.smtp" prefix, which matches outgoingProtocol here
				// because STARTTLS never selects "smtps".
				properties.put("mail.smtp.ssl.checkserveridentity", "false");
				properties.put("mail.smtp.ssl.trust",sslValue);
            }

			properties.put("mail." + outgoingProtocol + ".starttls.enable", "true");
		}
		
		// A non-empty mail.smtp.localhost system property is copied under the chosen prefix, so it
		// also applies when the prefix is "smtps".
		String helo = System.getProperty("mail.smtp.localhost");
		if (helo != null && helo.length() > 0) {
			// There is a need to override this default property
			properties.put("mail." + outgoingProtocol + ".localhost", helo);
		}
		
		if (authRequiredForOutgoing) {
			properties.put("mail." + outgoingProtocol + ".auth", "true");
		}

		// putAll runs last, so any key in customProperties replaces the value set above.
		if (this.customProperties != null && this.customProperties.size() > 0) {
			// Load custom properties last so they can supersede default properties
			properties.putAll(this.customProperties);
		}

		return properties;
	}
	
	public Properties getCustomProperties() {
		return customProperties;
	}
	
	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}
	
	public String getIncomingHost() {
		return incomingHost;
	}

	public int getIncomingPort() {
		return incomingPort;
	}

	public char getIncomingProtocol() {
		return incomingProtocol;
	}

	public String getIncomingPwd() {
		return incomingPwd;
	}

	public String getIncomingUrl() {
		String host = incomingHost + ":" + incomingPort;
		
		String protocol;
		if (incomingProtocol == INCOMING_PROT_IMAP) {
			// IMAP
			protocol = "imap";
			if (incomingSecurity == SECURITY_SSL) protocol = "imaps";
		} else {
			// POP
			protocol = "pop3";
			if (incomingSecurity == SECURITY_SSL) protocol = "pop3s";
		}
		
		String pwd, userid;
		// User and password are URL-encoded so characters such as '@' or ':' do not split the URL.
		// A null user or password makes URLEncoder throw, so isIncomingComplete should pass before
		// this is called.
		try {
			pwd = URLEncoder.encode(incomingPwd, "UTF-8");
			userid = URLEncoder.encode(incomingUser, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always provides UTF-8, so this fallback to the raw values is not expected to
			// run.
			pwd = incomingPwd;
			userid = incomingUser;
		}
		return protocol + "://" + userid + ":" + pwd + "@" + host;
		
	}
	
	public String getIncomingUser() {
		return incomingUser;
	}

	public String getOutgoingHost() {
		return outgoingHost;
	}

	public int getOutgoingPort() {
		return outgoingPort;
	}

	public String getOutgoingPwd() {
		return outgoingPwd;
	}

	public int getOutgoingSecurity() {
		return outgoingSecurity;
	}

	public String getOutgoingUser() {
		return outgoingUser;
	}

	public boolean isAuthRequiredForOutgoing() {
		return authRequiredForOutgoing;
	}

	public boolean isCacheMessages() {
		return cacheMessages;
	}
	
	/**
	 * Returns a boolean indicating whether sufficient parameters have been 
	 * specified to connect to an email server for incoming messages.
	 * 
	 * @return <code>true</code> if host, port, protocol, user and password
	 * 		are specified
	 */
	public boolean isIncomingComplete() {
		
		// A port of zero or below, a null or empty string, or a protocol character other than 'P'
		// or 'I' each make the settings incomplete.
		if (incomingHost == null || incomingHost.isEmpty() || incomingPort <= 0 || 
			! (incomingProtocol == MailConnectionParams.INCOMING_PROT_POP3 || incomingProtocol == MailConnectionParams.INCOMING_PROT_IMAP) || 
			incomingUser == null || incomingUser.isEmpty() || 
			incomingPwd == null  || incomingPwd.isEmpty() 
		) {
			return false;
		}
		
		return true;
	}

	/**
	 * @return the incomingSecurity
	 */
	public int getIncomingSecurity() {
		return incomingSecurity;
	}

	/**
	 * Returns a boolean indicating whether sufficient parameters have been 
	 * specified to connect to an email server for outgoing messages.
	 * 
	 * @return <code>true</code> if host and port are specified
	 */
	public boolean isOutgoingComplete() {
		
		boolean value = true;
		
		// Only host and port are required; user and password are not checked, even when
		// authRequiredForOutgoing is set.
		if (outgoingHost == null || outgoingHost.isEmpty() || outgoingPort <= 0) {
			value = false;
		} 
		
		return value;
	}

	public void setAuthRequiredForOutgoing(boolean aAuthRequiredForOutgoing) {
		this.authRequiredForOutgoing = aAuthRequiredForOutgoing;
	}

	public void setCacheMessages(boolean aCacheMessages) {
		this.cacheMessages = aCacheMessages;
	}
	
	public void setCustomProperties(Properties props) {
		this.customProperties = props;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setFullName(String aFullName) {
		this.fullName = aFullName;
	}
	
	public void setIncomingHost(String aIncomingHost) {
		this.incomingHost = aIncomingHost;
	}
	/**
	 * @param aIncomingIsSecure the incomingSecurity to set
	 */
	public void setIncomingSecurity(int aIncomingIsSecure) {
		this.incomingSecurity = aIncomingIsSecure;
	}
	
	public void setIncomingPort(int aIncomingPort) {
		this.incomingPort = aIncomingPort;
	}
	
	public void setIncomingProtocol(char aIncomingProtocol) {
		this.incomingProtocol = aIncomingProtocol;
	}
	
	public void setIncomingPwd(String aIncomingPwd) {
		this.incomingPwd = aIncomingPwd;
	}
	
	public void setIncomingUser(String aIncomingUser) {
		this.incomingUser = aIncomingUser;
	}
	
	public void setOutgoingHost(String aOutgoingHost) {
		this.outgoingHost = aOutgoingHost;
	}
	
	public void setOutgoingPort(int aOutgoingPort) {
		this.outgoingPort = aOutgoingPort;
	}
	
	public void setOutgoingPwd(String aOutgoingPwd) {
		this.outgoingPwd = aOutgoingPwd;
	}

	/**
	 * @param aOutgoingIsSecure the outgoingSecurity to set
	 */
	public void setOutgoingSecurity(int aOutgoingIsSecure) {
		this.outgoingSecurity = aOutgoingIsSecure;
	}

	public void setOutgoingUser(String aOutgoingUser) {
		this.outgoingUser = aOutgoingUser;
	}

}

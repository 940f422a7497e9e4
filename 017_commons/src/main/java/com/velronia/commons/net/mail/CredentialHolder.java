/*
 * Carries an SMTP host, user id, password, port and SSL/STARTTLS flags as one X-SMCustomAuth
 * header value, with the six fields joined by a configurable terminator. The parsing constructors
 * set valid only when at least six tokens are found, and toString builds the same layout back.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class CredentialHolder {
	/**
	 * Token positions of each field inside the joined header value.
	 */
	public static final int TP_SMTP_HOST = 0;
	public static final int TP_USERID 	 = 1;
	public static final int TP_PASSWORD	 = 2;
	public static final int TP_PORT 	 = 3;
	public static final int TP_USE_SSL 	 = 4;
	public static final int TP_USE_TLS	 = 5;
	
	public String smtpHost;
	private String userId;
	private String password;
	private int port;
	private boolean useSSL;
	private boolean useSTARTTLS;
	private boolean valid;
	
	/**
	 * Both parsing and toString use this separator, so a value parses back only under the same
	 * velronia.custom.cred.term setting.
	 */
	private String terminator = System.getProperty("velronia.custom.cred.term", "|||");
	
	public CredentialHolder() {
		valid = false;
	}
	
	public CredentialHolder(EmailBodyBytes rawBytes) {
		String headerLines = rawBytes.getMessageHeader();
		InternetHeaders headers;
		try {
			headers = new InternetHeaders(TGlob.strToInputStream(headerLines));
			// If the header appears more than once, its values are joined with |||; if it is
			// absent the result is null and valid stays false.
			String theLine = headers.getHeader("X-SMCustomAuth", "|||");
			valid = parseHeaderLine(theLine);
		} catch (MessagingException e) {
			// A header block that cannot be parsed leaves valid false.
			return;   
		}
	}
	
	public CredentialHolder(String theHeaderLine) {
		valid = parseHeaderLine(theHeaderLine);
	}
	
	public String createHeader() {
		return "X-SMCustomAuth: " + this.toString();
	}
	
	public String getPassword() {
		return password;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getSmtpHost() {
		return smtpHost;
	}
	public String getUserId() {
		return userId;
	}
	
	
	public boolean isUseSSL() {
		return useSSL;
	}
	public boolean isUseSTARTTLS() {
		return useSTARTTLS;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	private boolean parseHeaderLine(String theLine) {
		if (theLine == null) 
			return false;
		TokenHolder tokens = new TokenHolder(theLine.trim(), terminator, true);
		// Too few tokens leaves every field as it was and reports the value as invalid.
		if (tokens.getTokenCount() < 6)
			return false;

		smtpHost   = tokens.getTokenAt(TP_SMTP_HOST);
		userId	   = tokens.getTokenAt(TP_USERID);
		password   = tokens.getTokenAt(TP_PASSWORD);
		// A non-numeric port token throws NumberFormatException out of the constructor.
		port	   = Integer.parseInt(tokens.getTokenAt(TP_PORT));
		useSSL	   = tokens.getTokenAt(TP_USE_SSL).equals("1");
		useSTARTTLS= tokens.getTokenAt(TP_USE_TLS).equals("1");
		
		return true;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public void setUseSTARTTLS(boolean useSTARTTLS) {
		this.useSTARTTLS = useSTARTTLS;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public String toString() {
		// For example, host h, user u, password p, port 25, SSL on and STARTTLS off give
		// h|||u|||p|||25|||1|||0 with the default terminator.
		return smtpHost + terminator 
		+ userId + terminator 
		+ password + terminator 
		+ port + terminator 
		+ (useSSL ? "1" : "0") + terminator 
		+ (useSTARTTLS ? "1" : "0"); 
	}
}

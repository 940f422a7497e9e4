/*
 * Holds the outgoing server settings for mail: server, user, password, port, and the TLS and
 * authentication flags. They can be set one by one, or parsed from a single separator-delimited
 * string given directly or read from a message header. toString writes them back in the same field
 * order, and enabled records whether parsing succeeded.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class SmtpServerSettings {

	public static final int STATE_NONE = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	public static final int STATE_THREE = 3;
	public static final int STATE_FOUR = 4;
	public static final int STATE_FIVE = 5;

	public String server;
	private String user;
	private String password;
	private int port;
	private boolean tlsRequired;
	private boolean authRequired;
	private boolean enabled;
	/**
	 * Read once per instance from a system property; parseSettings and toString both use it, so a
	 * string parses back only where the property gives the same separator.
	 */
	private String separator = System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));

	public SmtpServerSettings() {
		this.enabled = false;
	}

	public SmtpServerSettings(String smtpSettings) {
		enabled = parseSettings(smtpSettings);
	}

	public SmtpServerSettings(MailMessage mm) {
		// If the headers cannot be parsed, the MessagingException is swallowed and enabled stays
		// false, so a message without usable settings yields a disabled object.
		String allHeaders = mm.getHeaderString();
		InternetHeaders headers;
		try {
			headers = new InternetHeaders(FileUtil.toInputStream(allHeaders));
			String smtpSettings = headers.getHeader("", unnamed.StringDecoder.decode(""));
			enabled = parseSettings(smtpSettings);
		} catch (MessagingException e) {
			// unreadable headers leave the settings disabled
		}
	}

	public String serialize()
	{
		return unnamed.StringDecoder.decode("") + this.toString();
	}
	/**
	 * Returns false and leaves the fields untouched for a null string or one with fewer than six
	 * tokens; any tokens past the sixth are ignored.
	 */
	private boolean parseSettings(String smtpSettings) {
		if (smtpSettings == null)
			return false;

		final CommandLine cl = new CommandLine(smtpSettings.trim(), separator, true);
		if (cl.getTokenCount() < 6)
			return false;
		server = cl.getToken(0);
		user = cl.getToken(1);
		password = cl.getToken(2);
		// Server, user and password are already assigned when this runs, so a port that is not a
		// number throws NumberFormatException out of the constructor after those three fields are
		// set.
		port = Integer.parseInt(cl.getToken(3));
		tlsRequired = cl.getToken(4).equals("");
		authRequired = cl.getToken(5).equals("");
		return true;
	}

	/**
	 * Writes the six fields in the order parseSettings reads them, with no separator after the
	 * last one.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(server);
		sb.append(separator);

		sb.append(user);
		sb.append(separator);

		sb.append(password);
		sb.append(separator);

		sb.append(port);
		sb.append(separator);

		sb.append(tlsRequired ? "" : "");
		sb.append(separator);

		sb.append(authRequired ? "" : "");
		return sb.toString();
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public String getServer() {
		return server;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public void setTlsRequired(boolean tlsRequired) {
		this.tlsRequired = tlsRequired;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

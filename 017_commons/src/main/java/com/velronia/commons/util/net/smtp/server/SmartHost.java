/*
 * Holds one outbound SMTP relay's connection settings and converts them to and from a single
 * pipe-separated line of eight fields: friendly name, host, port, user ID, password, SSL, STARTTLS
 * and integrated authentication. The line constructor parses through inflate and records in valid
 * whether parsing succeeded. toString writes the same layout back with the password encrypted.
 * createCredentialHolder copies the settings into a CredentialHolder for sending.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.net.mail.CredentialHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

public class SmartHost {
	private String friendlyName;
	private String hostName;
	private int port;
	private String pwd;
	private String uid;
	private boolean useIntegratedAuthentication;

	private boolean useSSL;
	private boolean useSTARTTLS;
	private boolean valid;

	public SmartHost() {
		setValid(false);
	}

	public SmartHost(String oneLine) {
		setValid(inflate(oneLine));
	}

	public CredentialHolder createCredentialHolder() {
		CredentialHolder oneCH = new CredentialHolder();
		oneCH.setPassword(pwd);
		oneCH.setPort(port);
		oneCH.setSmtpHost(hostName);
		oneCH.setUserId(uid);
		oneCH.setUseSSL(useSSL);
		oneCH.setUseSTARTTLS(useSTARTTLS);
		// The holder is marked valid whatever this host's own valid flag is, and the
		// integrated-authentication flag is not carried over.
		oneCH.setValid(true);
		return oneCH;
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof SmartHost) {
			// Identity is the friendly name alone, compared case-sensitively, whereas
			// SmartHostManager looks names up ignoring case.
			return friendlyName.equals(((SmartHost) another).friendlyName);
		}
		return false;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getPwd() {
		return pwd;
	}

	public String getUid() {
		return uid;
	}

	private boolean inflate(String oneLine) {
		TokenHolder tokens = new TokenHolder(oneLine, "|", true);

		// Fewer than eight tokens leaves the fields unset and makes the host invalid; a
		// non-numeric port token instead throws NumberFormatException out of the constructor.
		if (tokens.getTokenCount() < 8) {
			return false;
		}
		friendlyName = tokens.getTokenAt(0);
		hostName = tokens.getTokenAt(1);
		port = Integer.parseInt(tokens.getTokenAt(2));
		uid = tokens.getTokenAt(3);
		pwd = tokens.getTokenAt(4);
		// A password token longer than 16 characters is passed through TGlob.decryptPassword; a
		// shorter one is kept as written.
		if (pwd.length() > 16) {
			pwd = TGlob.decryptPassword(pwd, 16);
		}
		// Only the exact lowercase text "true" sets a flag, so "TRUE" or " true" read as false.
		useSSL = tokens.getTokenAt(5).equals("true") ? true : false;
		useSTARTTLS = tokens.getTokenAt(6).equals("true") ? true : false;
		useIntegratedAuthentication = tokens.getTokenAt(7).equals("true") ? true : false;
		return true;
	}

	public boolean isUseIntegratedAuthentication() {
		return useIntegratedAuthentication;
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

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUseIntegratedAuthentication(boolean useIntegratedAuthentication) {
		this.useIntegratedAuthentication = useIntegratedAuthentication;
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

	@Override
	public String toString() {
		return friendlyName + "|" + hostName + "|" + port + "|" + uid + "|" + TGlob.encryptPassword(pwd, 16) + "|"
				+ useSSL + "|" + useSTARTTLS + "|" + useIntegratedAuthentication;
	}
}

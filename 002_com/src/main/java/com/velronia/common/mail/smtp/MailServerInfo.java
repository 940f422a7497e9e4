package com.velronia.common.mail.smtp;

/**
 * The outgoing mail server a request handler sends through: host, login, whether to log in, TLS or SSL, and the
 * sender. Written from its caller (sradef.auth.RequestHandler).
 */
public class MailServerInfo {

	private final String host;
	private final String user;
	private final String password;
	private final boolean authenticate;
	private final boolean useTls;
	private final boolean useSsl;
	private String sender;
	private String senderName;

	public MailServerInfo(String host, String user, String password, boolean authenticate, boolean useTls, boolean useSsl) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.authenticate = authenticate;
		this.useTls = useTls;
		this.useSsl = useSsl;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseTls() {
		return useTls;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
}

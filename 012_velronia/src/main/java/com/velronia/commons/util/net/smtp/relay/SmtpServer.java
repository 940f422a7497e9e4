package com.velronia.commons.util.net.smtp.relay;

import com.velronia.commons.util.net.smtp.server.SmtpHandler;

import java.util.List;

/**
 * The relay's SMTP listener: serves SMTP sessions through the program's SMTP server
 * (commons.util.net.smtp.server) and hands their calls to an SmtpCallback.
 */
public class SmtpServer {

	private final com.velronia.commons.util.net.smtp.server.SmtpServer server = new com.velronia.commons.util.net.smtp.server.SmtpServer();

	/** Listens on port (on ipAddress when one is given) and passes each session's calls to callback. */
	public boolean start(int port, String ipAddress, final SmtpCallback callback) {
		SmtpHandler handler = new SmtpHandler() {
			public boolean isAcceptingMail() {
				return true;
			}

			public void reportError(String error) {
				callback.reportError(error);
			}

			/** The relay check (fetchAuthToken) comes first; a non-null answer rejects the message. */
			public String storeMessage(String client, String remoteAddress, String mailFrom, List<String> recipients, String subject, byte[] raw) {
				String denied = callback.fetchAuthToken(null, remoteAddress, mailFrom);
				if (denied != null) {
					return denied;
				}
				return callback.sendMessage(client, remoteAddress, mailFrom, recipients, raw);
			}

			public String lookupMailbox(String client, String addr, String recipient) {
				return null;
			}

			public boolean checkCredentials(String username, String password) {
				return callback.authenticate(username, password);
			}

			public boolean isAuthRequired() {
				return false;
			}
		};
		return server.startOnAddress(port, ipAddress, handler);
	}

	/** 1 while the server is running. */
	public int getStatus() {
		return server.getState();
	}
}

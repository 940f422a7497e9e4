package com.velronia.commons.util.net.smtp.server;

import com.velronia.smtpgateway.smtp.SmtpListener;

import java.util.List;

/**
 * Holds the gateway's SmtpListener and hands the SMTP sessions' calls to it.
 */
public final class SmtpListenerPool implements SmtpHandler {

	private static final SmtpListenerPool instance = new SmtpListenerPool();

	private SmtpListener listener;

	private SmtpListenerPool() {
	}

	public static SmtpListenerPool getInstance() {
		return instance;
	}

	public void setSmtpListener(SmtpListener listener) {
		this.listener = listener;
	}

	public SmtpListener getSmtpListener() {
		return listener;
	}

	public boolean isAcceptingMail() {
		return listener != null;
	}

	public void reportError(String error) {
		listener.logError(error);
	}

	/** Checks the relay permission of the client and sender, then delivers; a non-null result rejects the message. */
	public String storeMessage(String client, String remoteAddress, String mailFrom, List<String> recipients, String subject, byte[] raw) {
		String denied = listener.checkRelayPermission(remoteAddress, mailFrom);
		if (denied != null) {
			return denied;
		}
		return listener.deliverMessage(remoteAddress, client, recipients, raw);
	}

	public String lookupMailbox(String client, String addr, String recipient) {
		return null;
	}

	public boolean checkCredentials(String username, String password) {
		return listener.checkCredentials(username, password);
	}

	public boolean isAuthRequired() {
		return false;
	}
}

package com.velronia.server;

import com.velronia.commons.util.net.smtp.server.SmtpHandler;
import com.velronia.commons.util.net.smtp.server.SmtpSession;

import java.net.Socket;
import java.util.List;

/**
 * The SMTP session SocketServer starts for each client: the built SmtpSession, whose handler calls go to the
 * server's callback (a rejection text from buildMessage refuses a recipient, matchesHost checks a log-in,
 * isVerbose has the message kept in a temporary file whose path is delivered).
 */
public class ClientSession extends SmtpSession {

	public ClientSession(Socket socket, final ServerCallback callback) {
		super(socket, new SmtpHandler() {
			public boolean isAcceptingMail() {
				return callback.isEnabled();
			}

			public void reportError(String error) {
				callback.printError(error);
			}

			public String storeMessage(String client, String remoteAddress, String mailFrom, List<String> recipients, String subject, byte[] raw) {
				return callback.deliverMessage(client, mailFrom, subject, recipients, remoteAddress, raw);
			}

			public String lookupMailbox(String client, String addr, String recipient) {
				return callback.buildMessage(client, addr, recipient) == null ? recipient : null;
			}

			public boolean checkCredentials(String username, String password) {
				return callback.matchesHost(username, password);
			}

			public boolean isAuthRequired() {
				return callback.isVerbose();
			}
		});
	}

	public void setAuthEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	public void start2() {
		attachMonitor();
	}
}

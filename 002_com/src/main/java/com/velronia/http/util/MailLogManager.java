/*
 * Writes one log line per delivery attempt through LoggingFW, passing 20000 for a delivered
 * message and 30000 for a failed one; one shared instance serves every caller.
 */
package com.velronia.http.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.mail.convert.MailMessage;

/** The log of the messages SmtpClient delivers or fails to deliver. */
public class MailLogManager {
	private static final MailLogManager instance = new MailLogManager();

	public static MailLogManager getInstance() {
		return instance;
	}

	/**
	 * The size is the raw message's byte count; " (STARTTLS)" and " (SSL)" are added only when
	 * their flags are set.
	 */
	public void logSuccess(String server, MailMessage msg, String recipient, String sender, boolean tls, boolean secureSocket) {
		LoggingFW.log(20000, this, "Delivered " + msg.getRaw().length + " bytes from " + sender + " to " + recipient
				+ " via " + server + (tls ? " (STARTTLS)" : "") + (secureSocket ? " (SSL)" : ""));
	}

	/**
	 * The status text is appended exactly as given, after the server.
	 */
	public void logFailure(String server, MailMessage msg, String recipient, String sender, String status) {
		LoggingFW.log(30000, this, "Not delivered from " + sender + " to " + recipient + " via " + server + ": " + status);
	}
}

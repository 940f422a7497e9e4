package com.velronia.commons.util.net.smtp;

/**
 * The SMTP command words that SmtpConnection sends, by the index its callers use. MAIL and RCPT
 * carry their colon, since the address follows them with no space.
 */
final class SmtpCommands {

	static final String[] names = { "HELO", "MAIL FROM:", "RCPT TO:", "QUIT", "DATA", "VRFY", "EXPN", "HELP",
			"NOOP", "TURN", "SEND", "SOML", "SAML", "STARTTLS", "EHLO", "RSET", "EHLO", "AUTH" };

	private SmtpCommands() {
	}
}

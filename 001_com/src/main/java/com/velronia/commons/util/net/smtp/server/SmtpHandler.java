/*
 * Hooks that SmtpSession calls to decide acceptance, check logins, map recipients and store each
 * finished message; a non-blank storeMessage result is turned into an error reply.
 */
package com.velronia.commons.util.net.smtp.server;

import java.util.List;

public interface SmtpHandler {
	boolean isAcceptingMail();

	void reportError(String error);

	/**
	 * raw holds the message bytes, or the bytes of a temp file path when isAuthRequired returns
	 * true.
	 */
	String storeMessage(String client, String remoteAddress, String mailFrom, List<String> recipients, String subject, byte[] raw);
	
	String lookupMailbox(String client, String addr, String recipient);

	boolean checkCredentials(String username, String password);
	
	boolean isAuthRequired();
}

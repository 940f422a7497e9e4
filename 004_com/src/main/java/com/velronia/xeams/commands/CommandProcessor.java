package com.velronia.xeams.commands;

/**
 * The SMTP commands the proxy answers itself instead of relaying them to the upstream server
 * (written from SmtpProxyHandler's calls). Each method returns true when it has put the reply
 * into <code>response</code>; the handler then sends that reply and does not relay the command.
 * <code>greeting</code> keeps the HELO/EHLO command the client has sent in this session.
 */
public class CommandProcessor {

	/**
	 * Checks a MAIL FROM line: it needs a greeting first and an address in angle brackets.
	 */
	public static boolean dispatchCommand(String line, StringBuffer response, StringBuffer greeting) {

		if (greeting.length() == 0) {
			response.append("503 5.5.1 Error: send HELO/EHLO first");
			return true;
		}

		int start = line.indexOf('<');
		int end = line.indexOf('>', start + 1);
		if (start < 0 || end < 0) {
			response.append("501 5.5.4 Syntax: MAIL FROM:<address>");
			return true;
		}
		return false;
	}

	/**
	 * Remembers the greeting; answers VRFY and EXPN here, so that the upstream server's
	 * mailbox names are not disclosed.
	 */
	public static boolean executeCommand(String command, StringBuffer response, StringBuffer greeting) {

		if (command.equals("HELO") || command.equals("EHLO")) {
			greeting.setLength(0);
			greeting.append(command);
			return false;
		}

		if (command.equals("VRFY") || command.equals("EXPN")) {
			response.append("252 2.5.2 Cannot verify the user, but will accept the message");
			return true;
		}
		return false;
	}
}

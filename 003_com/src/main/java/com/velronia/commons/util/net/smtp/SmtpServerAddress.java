package com.velronia.commons.util.net.smtp;

import app.support.FileUtils;
import app.support.StringList;

public final class SmtpServerAddress {

	String host;
	int port = 25; // set default port

	/**
	 * The port argument is not used. The port stays 25 unless the address carries one, and host
	 * stays the full input when parsing fails.
	 */
	public SmtpServerAddress(String serverAddress, int port) {
		this.host = serverAddress;
		parseHostAndPort(serverAddress);
	}

	/*
	 * The fields of the object keep their current values if the address of the SMTP server does not have either the host or port
	 * number or both.
	 */
	private boolean parseHostAndPort(String smtpServer) {

		// Counting is not an efficient mechanism for IPv6 addresses, but matching is necessary to detect
		// incorrectly formatted string that makes use of the ending ":port", In other words,
		// Checking for : and then calling parseInt may not result in failure with
		// something like: 1.2.3.4:xxxx
		int totalColons = FileUtils.countChar(smtpServer, ':');

		// Bracketed IPv6 with a port: "[2001:db8::1]:42" gives host "2001:db8::1" and port 42,
		// with the brackets dropped.
		if (totalColons > 2 && smtpServer.startsWith("[")) { //$NON-NLS-1$

			// This could be an IPv6 address optionally containing the port. If it is an IPv6 address, then it can be of two forms,
			// like:
			// "[2001:db8:0:1]:42"
			// "2001:db8:0:1c2i:d35b:b32f:35u:1"
			// Return ONLY if a valid format is detected

			int endingIPLoc = smtpServer.indexOf("]:"); //$NON-NLS-1$
			if (endingIPLoc > 0) {
				try {
					port = Integer.parseInt(smtpServer.substring(endingIPLoc + 2));
					host = smtpServer.substring(1, endingIPLoc);
					return true;
				} catch (NumberFormatException nfe) {
					// nothing
				}
			}
		}

		// Applies only when splitting on ':' yields exactly two parts. "mail.example.com:2525"
		// gives host "mail.example.com" and port 2525. A non-numeric port keeps the full string
		// and port 25.
		if (smtpServer.indexOf(":") > 0) { //$NON-NLS-1$

			// One possibility is that this ends with a colon indicating the port
			StringList tk = new StringList(smtpServer, ":"); //$NON-NLS-1$

			if (tk.getItemCount() == 2) {
				smtpServer = tk.getItem(0);
				try {
					port = Integer.parseInt(tk.getItemOrDefault(1, port + "")); //$NON-NLS-1$
					host = smtpServer;
					return true;
				} catch (NumberFormatException nfe) {
					// nothing
				}
			}
		}
		return false;
	}

}

/*
 * Splits a server name into host and port, accepting "host:port" and bracketed IPv6 "[addr]:port".
 * When parsing fails, the whole input stays as the host and the port stays at 25.
 */
package com.velronia.commons.util.net.smtp;

import app.support.FileUtils;
import app.support.StringList;

final public class HostPort {

	String host;
	int port = 25;

    public HostPort(final String serverName, final int defaultPort) {
        super();
        this.host = serverName;
		this.parseHostPort(serverName);
    }


    private boolean parseHostPort(final String from) {
		int n = 0;
		// More than two colons suggests IPv6. For "[::1]:587" the "]:" sits at index 4, so the
		// port is parsed from index 6 as 587 and the host becomes "::1".
		if ((n = FileUtils.countChar(from, ':')) > 2) {
			// maybe IPv6
			if (from.startsWith("[")  && (n = from.indexOf("]:")) > 0) {
				// an IPv6 with port
				try {
					this.port = Integer.parseInt(from.substring(n + 2));
					this.host = from.substring(1, n);
					return true;
				}
				catch (final NumberFormatException e) {}
			}
		}
		
		if (from.indexOf(":") > 0) {
			// maybe IPv4
			final StringList h = new StringList(from, ":");
			// Only a split into exactly two parts is accepted, and a non-numeric port leaves host
			// and port untouched.
			if (h.getItemCount() == 2) {
				final String host = h.getItem(0);
				try {
					final int port = Integer.parseInt(h.getItemOrDefault(1, this.port + ""));
					this.port = port;
					this.host = host;
					return true;
				}
				catch (final NumberFormatException e) {
					return false;
				}
			}
		}
		return false;
	}
}

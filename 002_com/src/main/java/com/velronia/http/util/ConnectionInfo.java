package com.velronia.http.util;

/** A server given as host or host:port, the port defaulting to the one given. */
public class ConnectionInfo {
	public String host;
	public int port;

	public ConnectionInfo(String server, int defaultPort) {
		this.host = server == null ? "" : server.trim();
		this.port = defaultPort;
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			try {
				this.port = Integer.parseInt(host.substring(colon + 1).trim());
				this.host = host.substring(0, colon);
			} catch (NumberFormatException e) {
				// not a port: the whole text is the host
			}
		}
	}
}

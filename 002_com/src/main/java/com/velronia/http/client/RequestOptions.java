package com.velronia.http.client;

import java.io.IOException;

/** Timeouts, proxy and proxy login of HttpClient's requests; send opens a connection with them. Written from HttpClient. */
public class RequestOptions {

	/** The proxy requests go through (none while its host is unset). */
	public static class ProxySettings {
		private String host;
		private int port;

		public void setAddress(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}
	}

	/** The login given for the proxy. */
	public static class Credentials {
		private CookieValue login;

		/** Realm and host are not told apart: one login is kept. */
		public void addCredentials(String realm, String host, CookieValue login) {
			this.login = login;
		}

		public CookieValue getLogin() {
			return login;
		}
	}

	private int connectTimeout = 0;
	private int readTimeout = 0;
	private final ProxySettings proxy = new ProxySettings();
	private final Credentials credentials = new Credentials();

	public void setConnectTimeout(int ms) {
		connectTimeout = ms;
	}

	public void setReadTimeout(int ms) {
		readTimeout = ms;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public ProxySettings getProxy() {
		return proxy;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void send(Connection2 connection) throws IOException {
		connection.open(this);
	}
}

/*
 * Stores the six parts of a URL and joins them back into one string. Each setter puts a decoded
 * constant in front of its argument before storing it, so the getters return the prefixed value.
 * buildUrl starts with the stored protocol and then adds each other stored part, in a fixed order,
 * with another decoded constant before each one.
 */
package com.velronia.sradef.model;

import unnamed.StringDecoder;

public class UrlParts {

	private String protocol;
	private String host;
	private String port;
	private String path;
	private String query;
	private String fragment;

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Parts that were never set are still null, and StringBuilder appends a null as the text
	 * "null". Set every part before calling this.
	 */
	public String buildUrl() {
		return new StringBuilder()
				.append(protocol)
				.append(StringDecoder.d("")).append(host)
				.append(StringDecoder.d("")).append(port)
				.append(StringDecoder.d("")).append(path)
				.append(StringDecoder.d("")).append(query)
				.append(StringDecoder.d("")).append(fragment)
				.toString();
	}

	public void setFragment(String fragment) {
		// The stored value is the prefix followed by the argument. A null argument is stored as
		// the prefix followed by the text "null".
		this.fragment = new StringBuilder().append(StringDecoder.d("")).append(fragment).toString();
	}

	public void setHost(String host) {
		this.host = new StringBuilder().append(StringDecoder.d("")).append(host).toString();
	}

	public String getHost() {
		return host;
	}

	public void setPort(String port) {
		this.port = new StringBuilder().append(StringDecoder.d("")).append(port).toString();
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = new StringBuilder().append(StringDecoder.d("")).append(query).toString();
	}

	public String getFragment() {
		return fragment;
	}

	public String getPath() {
		return path;
	}

	public void setProtocol(String protocol) {
		this.protocol = new StringBuilder().append(StringDecoder.d("")).append(protocol).toString();
	}

	public String getPort() {
		return port;
	}

	public void setPath(String path) {
		// Like the other setters, this stores the prefixed form, so getPath does not return the
		// argument unchanged.
		this.path = new StringBuilder().append(StringDecoder.d("")).append(path).toString();
	}

}

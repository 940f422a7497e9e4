package com.velronia.http.client;

/** The address a connection requests; it may be set after the connection was made. Written from HttpClient. */
public class RequestUrl {

	private String spec;

	public RequestUrl(String spec) {
		this.spec = spec;
	}

	public boolean isSet() {
		return spec != null && spec.length() > 0;
	}

	public void set(String spec) {
		this.spec = spec;
	}

	public String getSpec() {
		return spec;
	}
}

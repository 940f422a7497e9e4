package com.velronia.http.client;

/** One header of a response: its name and value. Written from its caller (HttpClient). */
public class Header2 {

	private final String name;
	private final String value;

	public Header2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

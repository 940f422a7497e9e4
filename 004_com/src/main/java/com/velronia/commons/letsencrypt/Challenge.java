/*
 * Read-only pair of a challenge type and its value, both set in the constructor.
 */
package com.velronia.commons.letsencrypt;

public class Challenge {
	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
	
	public Challenge(String type, String value) {
		this.type = type;
		this.value = value;
	}
	
}

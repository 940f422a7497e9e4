/*
 * Pairs a challenge type with its URL. Both are set only in the constructor, and there are no
 * setters.
 */
package com.velronia.commons.letsencrypt;

public class Challenge {

	private String url;
	private String type;
	
	public String getUrl() {
		return url;
		
	}

	public Challenge(String type, String url) {
		super();
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

}

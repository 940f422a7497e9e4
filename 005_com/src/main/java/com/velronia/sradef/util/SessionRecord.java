package com.velronia.sradef.util;

import com.velronia.context.SystemProperty;

/**
 * Holds one visit's url, user id, user agent, referer and timestamp, and exposes them through the
 * SystemProperty getters. The primary value is the user agent, secondary the user id, tertiary the
 * user name, quaternary the referer and fallback the url.
 */
public class SessionRecord implements SystemProperty {
	
	String url;
	String userId;
	String userName;
	String userAgent;
	String referer;
	long timestamp;
	
	@Override
	public String getTertiaryValue() {
		// Neither constructor sets userName, so this returns it only if code in this package
		// assigns the field.
		return userName;
	}
	
	@Override
	public String getFallbackValue() {
		return url;
	}
	
	@Override
	public String getPrimaryValue() {
		return userAgent;
	}
	
	SessionRecord(final String url, final String userid, final String userAgent, final String referer, final long timestamp) {
		this.url = url;
		this.userId = userid;
		this.userAgent = userAgent;
		this.referer = referer;
		this.timestamp = timestamp;
	}
	
	SessionRecord() {
	}
	
	@Override
	public String getSecondaryValue() {
		return userId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public String getQuaternaryValue() {
		return referer;
	}
}

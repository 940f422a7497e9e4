/*
 * Pairs an administrator's user id with that user's IP restriction text, without parsing or
 * checking either value.
 */
package com.velronia.syncrify.bean;

public class AdminUserBean {
	private String userId, ipRestrictions;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setIpRestrictions(String ipRestrictions) {
		this.ipRestrictions = ipRestrictions;
	}

	public String getIpRestrictions() {
		return ipRestrictions;
	}
	
}

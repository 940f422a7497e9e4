/*
 * Summarizes one authenticated user by id, detail text and message count. compareTo orders by
 * message count from high to low, so sorting a list puts the busiest users first; equal counts
 * compare as 0.
 */
package com.velronia.xeams.bean;

public class AuthUserSummaryBean implements Comparable<AuthUserSummaryBean> {
	
	private int messageCount;
	private String uid;
	private String details;
	
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
	
	public String getUid() {
		return uid;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDetails() {
		return details;
	}
	
	public int compareTo( AuthUserSummaryBean other ) {
		if ( other.messageCount < messageCount ) {
			return -1;
		} else if ( other.messageCount > messageCount ) {
			return 1;
		} else 
			return 0;
	}
	
	public int getMessageCount() {
		return messageCount;
	}
}

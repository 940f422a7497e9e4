/*
 * Holds one problem rule: its text, the reason given for it, the owning user, a rule type code and
 * a sender index. Every field is a plain get/set pair with no validation. Unset fields keep Java's
 * defaults, 0 or null.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.users.User;

public class BadRuleBeans {
	private int senderIndex;
	private String ruleText;
	private String reason;
	private User theUser;
	private int ruleType;
	
	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}
	
	public String getRuleText() {
		return ruleText;
	}
	
	public void setSenderIndex(int senderIndex) {
		this.senderIndex = senderIndex;
	}
	
	
	public void setTheUser(User theUser) {
		this.theUser = theUser;
	}
	
	public User getTheUser() {
		return theUser;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getReason() {
		return reason;
	}
	
	public int getSenderIndex() {
		return senderIndex;
	}
	
	public void setRuleText(String ruleText) {
		this.ruleText = ruleText;
	}
	
	public int getRuleType() {
		return ruleType;
	}

}

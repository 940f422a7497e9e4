/*
 * Holds one mailbox fetch account: server, user, password, recipient, fetch count, security
 * setting and whether IMAP is used. equals and hashCode identify the account by server, user,
 * recipient and the IMAP flag. The password, count and security setting can therefore change
 * without changing which account a holder is equal to.
 */
package com.velronia.xeams.bean;

import unnamed.StringDecoder;

public class PopFetcherHolder{
	/**
	 * Starts as an empty string here, and the constructor fills the other strings, so a new holder
	 * has no null string fields.
	 */
	private String popFetchPopServer = ""; 
	private String popFetchUser;
	private String popFetchPwd;
	private String popFetchRecipient;
	private int popFetchCount;
	private boolean imap;
	private int popSecurity;
	
	
	
	public int getPopSecurity() {
		return popSecurity;
	}
	public void setPopFetchUser(String popFetchUser) {
		this.popFetchUser = popFetchUser;
	}
	public String getPopFetchPwd() {
		return popFetchPwd;
	}
	/**
	 * Joins the server and the user with a decoded separator; the password is not included.
	 */
	public String toString(){
		return new StringBuilder().append(popFetchPopServer).append(StringDecoder.decode("")).append(popFetchUser).toString(); 
	}
	public void setPopFetchRecipient(String popFetchRecipient) {
		this.popFetchRecipient = popFetchRecipient;
	}
	public String getPopFetchPopServer() {
		return popFetchPopServer;
	}
	public void setPopFetchPopServer(String popFetchPopServer) {
		this.popFetchPopServer = popFetchPopServer;
	}
	public void setImap(boolean imap) {
		this.imap = imap;
	}
	public void setPopFetchCount(int i) {
		popFetchCount = i;
	}
	public int hashCode() {
		// Concatenates the four identity fields, with imap rendered as true or false, and hashes
		// the resulting string.
		return new StringBuilder().append(popFetchPopServer).append("").append(popFetchUser).append("").append(popFetchRecipient).append("").append(imap).toString().hashCode();
	}
	
	public int getPopFetchCount() {
		return popFetchCount;
	}
	public boolean equals(Object o) {
		if(o instanceof PopFetcherHolder){
			PopFetcherHolder p = (PopFetcherHolder)o;
			// Server, user and recipient are compared ignoring case; imap must match exactly.
			if(popFetchPopServer.equalsIgnoreCase(p.popFetchPopServer) &&
					popFetchUser.equalsIgnoreCase(p.popFetchUser) && 
					popFetchRecipient.equalsIgnoreCase(p.popFetchRecipient) &&
					imap == p.imap){				
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	public PopFetcherHolder() {
		// Empty defaults instead of null
		popFetchUser = "";
		popFetchPwd = "";
		popFetchRecipient = "";
		popFetchCount = 0;
		// popSecurity is not set here and keeps the int default of 0.
		imap = false;
        
	}
	
	public String getPopFetchUser() {
		return popFetchUser;
	}
	public String getPopFetchRecipient() {
		return popFetchRecipient;
	}
	public void setPopSecurity(int popSecurity) {
		this.popSecurity = popSecurity;
	}
	public boolean isImap() {
		return imap;
	}
	public void setPopFetchPwd(String popFetchPwd) {
		this.popFetchPwd = popFetchPwd;
	}
	
}

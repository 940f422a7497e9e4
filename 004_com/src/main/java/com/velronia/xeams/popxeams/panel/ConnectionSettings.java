/*
 * Holds one POP3 account's settings as plain fields with getters and setters, and checks them with
 * a live login through MailTool. A panel fills the fields through the setters, then calls
 * testConnection, which reads userName, password, displayName, serverHost and mailbox. toString
 * returns displayName, so the object shows as that name wherever it is turned into text.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.util.MailTool;

public class ConnectionSettings{

	private String displayName;
	private String password;
	private String mailbox;
	private String userName;
	private String accountName;
	private String serverHost;
	private String address;
	public String getAddress(){
	
		return address;
	}
	public String getMailbox(){
	
		return mailbox;
	}
	public String toString(){
		return displayName;
	}
	public void setDisplayName(String displayName){
	
		this.displayName = displayName;
	}
	public void setMailbox(String mailBoxName){
	
		this.mailbox = mailBoxName;
	}
	public String getUserName(){
	
		return userName;
	}
	public void setServerHost(String serverHost){

		this.serverHost = serverHost;
	}
	
	public void setAddress(String emailAddress){
		address = emailAddress;
	}
	public String getPassword(){
	
		return password;
	}
	public String getServerHost(){
	
		return serverHost;
	}
	public void setAccountName(String accountName){
	
		this.accountName = accountName;
	}
	public void setPassword(String pwdText){
	
		this.password = pwdText;
	}
	public void setUserName(String userName){
	
		this.userName = userName;
	}
	/**
	 * Returns true only after connect succeeds. A VelroniaException from the attempt has its
	 * message appended to errEval and gives false. errEval belongs to the caller, so any text
	 * already in it stays ahead of the new message.
	 */
	public boolean testConnection(StringBuffer errEval){
		/* 1- Test if the user name and password combination works		*/
		boolean isSuccess = false;
		
		// The protocol is always "pop3", whatever was entered elsewhere.
		MailTool mailTool = new MailTool(userName, password, displayName, "pop3", serverHost, mailbox, false);
		try {
			mailTool.connect();
			isSuccess = true;
			mailTool.close();
		} catch (VelroniaException e) {
			errEval.append(e.getMessage());
			return false;
		}
		
		return isSuccess;
	}
	
	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return accountName;
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
}

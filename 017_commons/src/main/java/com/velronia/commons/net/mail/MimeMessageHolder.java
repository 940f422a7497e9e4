/*
 * Mutable pair that binds a JavaMail Message to a string uid; both fields start null and each is
 * set separately through its setter.
 */
package com.velronia.commons.net.mail;

import javax.mail.Message;

public class MimeMessageHolder {
	
	private Message theMessage;
	private String uid;
	
	public Message getTheMessage() {
		return theMessage;
	}
	public void setTheMessage(Message theMessage) {
		this.theMessage = theMessage;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}



}

package com.velronia.commons.net.mail;

/** 
 * Holds the components of an email message.
 */

public class MailMessage {

	private String subject;
	private byte[] content;
	private String recipient;
	private String sender;
	
	public void setSender( String str) {
		sender = str;
	}

	public void setContent( byte[] x) {
		content = x;
	}
	
	public void setSubject( String str) {
		subject = str;
	}
	
	public String getSender() {
		return sender;
	}
	
	public String getRecipient() {
		return recipient;
	}

	public String getSubject() {
		return subject;
	}
	
	
	public byte[] getContent() {
		return content;
	}
	
	public void setRecipient( String str) {
		recipient = str;
	}
}

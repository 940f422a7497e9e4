/*
 * Plain mutable holder for a message's sender, recipient, subject and raw content, with no
 * validation; setContent keeps the caller's array, so later changes to it show through getContent.
 */
package com.velronia.mail.convert;

public class ParsedMessage {

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSubject() {
		return subject;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getSender() {
		return sender;
	}

	private String sender;    
	private String recipient;
	private String subject;
	
	private byte[] content;
}

/*
 * Plain mutable holder describing one stored message: its address and subject fields as strings,
 * its folder and ID, its body text, a flag and its parts as MailPart objects.
 */
package com.velronia.commons.net.mail;

import java.util.List;

public class MailMessageInfo {
	private String sender;
	private String recipient;
	private String subject;
	/**
	 * Kept as unparsed text; no date format is enforced.
	 */
	private String date;
	private String folder;
	private String messageId;
	/**
	 * setAttachments stores the caller's list reference directly, so later changes to that list
	 * show here.
	 */
	private List<MailPart> attachments;
	private String body;
	/**
	 * Has package access, so classes in this package can change it without the setter.
	 */
	boolean flagged;
		
	public String getDate() {
		return date;
	}
	
	public void setSubject( String string ) {
		this.subject = string;		
	}
	
	public boolean isFlagged(){
		return flagged;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public void setAttachments(List<MailPart> parts) {
		this.attachments = parts;		
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	
	public String getSender(){
		return sender;
	}
	
	public String getRecipient(){
		return recipient;
	}
	public void setBody(String body) {
		this.body = body;
		
	}
	
	public String getSubject(){
		return subject;
	}
	public void setDate(String date) {
		this.date = date;		
	}

	public void setSender(String from) {
		sender = from;		
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;				
	}
	public String getFolder() {
		return folder;
	}

	public void setFlagged(boolean flag) {
		this.flagged = flag;
		
	}

	public List<MailPart> getAttachments() {
		return attachments;
	}
	public String getMessageId() {
		return messageId;
	}

	public String getBody() {
		return body;
	}
}

/*
 * Plain mutable holder for one outgoing message: addresses, subject, body, a multipart flag and an
 * attachment list. Nothing is checked or copied; each setter stores the value as given, so an
 * attachment list passed in stays shared with the caller.
 */
package com.velronia.commons.net.mail;

import java.util.List;

public class MailMessage {
	private String recipient;
	private String cc;
	private String from;
	private String subject;
	private String body;
	private String sender;
	private String replyTo;
	/**
	 * Package-private, so classes in this package can set it directly as well as through
	 * setMultipart.
	 */
	boolean multipart;
	private java.util.List<MailAttachment>  attachments;
	
	public MailMessage () {}
	public void setFrom(String from) {
		this.from = from;
	}
	
	public boolean isMultipart() {
		return multipart;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	public String getSubject() {
		return subject;
	}
	public String getBody() {
		return body;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getRecipient() {
		return recipient;
	}
	public java.util.List<MailAttachment> getAttachments() {
		return attachments;
	}
	public String getSender() {
		return sender;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}
	public String getFrom() {
		return from;
	}
}

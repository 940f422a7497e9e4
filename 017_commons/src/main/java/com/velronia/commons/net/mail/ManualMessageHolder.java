/*
 * Mutable holder for a hand-composed message: each field has a plain getter and setter with no
 * checks, so unset fields read as null and html as false.
 */
package com.velronia.commons.net.mail;

import java.util.List;

/**
 * The parts of a message put together by hand: recipients, subject, body and attachments.
 */
public class ManualMessageHolder {
	private String recipient;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	/**
	 * Whether the body is HTML rather than plain text.
	 */
	private boolean html;
	/**
	 * The element type is left open here, and the list is stored as given, not copied.
	 */
	private List<?> attachments;

	public String getRecipient() { return recipient; }
	public void setRecipient(String recipient) { this.recipient = recipient; }
	public String getCc() { return cc; }
	public void setCc(String cc) { this.cc = cc; }
	public String getBcc() { return bcc; }
	public void setBcc(String bcc) { this.bcc = bcc; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }
	public boolean isHtml() { return html; }
	public void setHtml(boolean html) { this.html = html; }
	public List<?> getAttachments() { return attachments; }
	public void setAttachments(List<?> attachments) { this.attachments = attachments; }
}

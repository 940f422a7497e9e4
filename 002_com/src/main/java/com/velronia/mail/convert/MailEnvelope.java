/*
 * Plain data holder for one mail: a tracked flag, an address, a tracking id, a list of
 * ParsedMessage links, HTML and text bodies, a subject, a sender and a message id. Each field has
 * a getter and a setter with no checks, so any value, including null, is stored as given, and
 * setLinks keeps the list it receives rather than a copy.
 */
package com.velronia.mail.convert;

import java.util.List;

public class MailEnvelope {
	/**
	 * Package-private, unlike the other fields, so classes in this package can read or set it
	 * without going through the accessors.
	 */
	boolean tracked;
	private String address;
	private String trackingId;
	private List<ParsedMessage> links;
	private String htmlBody;
	private String textBody;
	private String subject;
	private String sender;
	private String messageId;
	
	public boolean isTracked() {
		return tracked;
	}
	public String getAddress() {
		return address;
	}
	public String getTrackingId() {
		return trackingId;
	}
	public List<ParsedMessage> getLinks() {
		return links;
	}
	public String getHtmlBody() {
		return htmlBody;
	}
	public String getTextBody() {
		return textBody;
	}
	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}
	public void setLinks(List<ParsedMessage> links) {
		this.links = links;
	}
	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	public void setTextBody(String textBody) {
		this.textBody = textBody;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSender() {
		return this.sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
}

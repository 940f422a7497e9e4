package com.velronia.commons.net.mail;

import java.util.List;

/**
 * A Data Object which contains the content of a MailMessage.
 */
public class MailMessageData {

	private String replyTo;
	boolean enabled;
	private String to;
	private String subject;
	private String body;
	private String messageId;
	private List<MailAttachment> attachments;
	private String sentDate;
	private String from;

	public String getBody() {
		return body;
	}

	/**
	 * @param replyTo The replyTo to set.
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public void setMessageId(String input) {
		this.messageId = input;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * Enables/Disables a MailMessageData
	 * @param enabled_ The enabled to set.
	 */
	public void setEnabled(boolean enabled_) {
		enabled = enabled_;
	}

	/**
	 * @return Returns the replyTo.
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @return Returns the attachments.
	 */
	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * @return Returns the from.
	 */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * @return Returns the message id.
	 */
	public String getMessageId() {
		return this.messageId;
	}

	public void setBody(String b) {
		this.body = b;
	}

	public String getTo() {
		return this.to;
	}

	/**
	 * Gets the subject
	 * @return Returns the subject.
	 */
	public String getSubject() {
		return subject;
	}

	public void setAttachments(List<MailAttachment> v) {
		this.attachments = v;
	}

	public boolean isEnabled() {
		return enabled;
	}
}

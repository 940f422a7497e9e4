package com.velronia.commons.net.mail;

import java.util.List;

/**
 * Bean to support sending email...
 */
public class MailConfig {

	private String from;

	private String replyTo;

	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String body;
	private List<MailAttachment> attachments;

	/**
	 * Boolean to indicate whether the message will be a multipart message with alternate views (
	 * <em>text</em>
	 * ,
	 * <em>html</em>
	 * ) or if the message will be a simple message (
	 * <em>no attachment</em>
	 * || <em>attachments</em>
	 * )
	 */
	boolean multipart;

	/**
	 * set the from for the email.
	 * 
	 * @param from
	 *            String
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * get the reply to address
	 * 
	 * @return String
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * set the to for the email
	 * 
	 * @param to
	 *            String
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * get the from address
	 * 
	 * @return String
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * get the body
	 * 
	 * @return String
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Enclosed Attachments to the email
	 * 
	 * @return List
	 */
	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * set the bcc addresses
	 * 
	 * @param bcc
	 *            String
	 */
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	/**
	 * get the cc addresses
	 * 
	 * @return String
	 */
	public String getCc() {
		return cc;
	}

	/**
	 * set the subject
	 * 
	 * @param subject
	 *            String
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * set the body
	 * 
	 * @param body
	 *            String
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * set the attachments
	 * 
	 * @param attachments
	 *            the attachment list (<code>List</code>)
	 */
	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * get the subject
	 * 
	 * @return String
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Set the multipart on the email.
	 * 
	 * @param multipart
	 *            <code>true</code> if you want multipart otherwise <code>false</code>
	 */
	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	/**
	 * get the bcc addresses
	 * 
	 * @return String
	 */
	public String getBcc() {
		return bcc;
	}

	/**
	 * get the boolean to see if it is a multipart
	 * 
	 * @return boolean (<code >true</code> if it is multipart, otherwise <code>false</code>)
	 */
	public boolean isMultipart() {
		return multipart;
	}

	/**
	 * set the reply to address (if you so desire)
	 * 
	 * @param replyTo
	 *            String
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * set the cc addresses
	 * 
	 * @param cc
	 *            String
	 */
	public void setCc(String cc) {
		this.cc = cc;
	}

	/**
	 * get the to addresses
	 * 
	 * @return String
	 */
	public String getTo() {
		return to;
	}

}

package com.velronia.commons.net.mail;

import java.util.List;

/**
 * A representation of a mail message.
 */
public class MailMessage {

	private String messageId;
	private String subject;
	private String sender;
	private String replyTo;
	private List<R> recipients;
	private String bodyText;

	private String returnPath;
	private String folder;
	boolean spam;

	public String getSender() { return sender; }


	/**
	 * Returns the id of the message
	 * @return The ID of the message
	 */
	public String getMessageId() { return messageId; }

	/**
	 * Returns the Return Path of the message
	 * @return The return path
	 */
	public String getReturnPath() { return returnPath; }

	/**
	 * Returns the subject of the message.
	 * @return The subject, or null if none was set.
	 */
	public String getSubject() { return this.subject; }

	/**
	 * Returns the body text of the message.
	 * @return The body text
	 */
	public String getBodyText() { return this.bodyText; }

	/**
	 * Returns a flag indicating whether the message is a spam message or not
	 * @return true if the message is a spam, false otherwise.
	 */
	public boolean isSpam() { return this.spam; }

	/**
	 * Returns the list of recipients
	 * @return The list of recipients, or null
	 */
	public List<R> getRecipients() { return this.recipients; }

	public String getReplyTo() { return this.replyTo; }
	public String getFolder() { return this.folder; }

	public void setMessageId(String Pmessageid) { this.messageId = Pmessageid; }
	public void setReplyTo(String Preplyto) { this.replyTo = Preplyto; }
	public void setReturnPath(String Preturnpath) { this.returnPath = Preturnpath; }
	public void setSubject(String Psubject) { this.subject = Psubject; }
	public void setSender(String Psender) { this.sender = Psender; }
	public void setBodyText(String Pbodytext) { this.bodyText = Pbodytext; }
	public void setRecipients(List<R> Plist) { this.recipients = Plist; }
	public void setSpam(boolean Pspam) { this.spam = Pspam; }
	public void setFolder(String Pfolder) { this.folder = Pfolder; }

	private byte[] content;
	private String recipient;

	public void setContent( byte[] x) {
		content = x;
	}
	
	public String getRecipient() {
		return recipient;
	}
	
	
	public byte[] getContent() {
		return content;
	}
	
	public void setRecipient( String str) {
		recipient = str;
	}
}

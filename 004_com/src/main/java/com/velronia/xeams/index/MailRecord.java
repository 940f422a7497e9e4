/*
 * Plain holder for one mail's subject, recipient, sender, IP address, score and message type.
 * MessageIndex.addCampaign passes it to MessageDocumentBuilder to build the Lucene document that
 * gets indexed.
 */
package com.velronia.xeams.index;

/**
 * 
 * Class MailRecord is used to carry data fields on
 * mail record. 	
 *
 */
public class MailRecord {
	private String recipient;
	private int score;
	private String ipAddress;
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	private String subject;
	private int msgType;
	private String sender;
	
	/**
	 * Takes subject first, unlike the field order. Because subject, recipient, ipAddress and
	 * sender are all Strings, a swapped argument still compiles.
	 */
	public MailRecord(String subject, String recipient, int score, int msgType, String ipAddress,
			String sender) {
		this.recipient = recipient;
		this.score = score;
		this.msgType = msgType;
		this.subject = subject;
		this.ipAddress = ipAddress;
		this.sender = sender;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getRecipient() {
		return recipient;
	}

	public int getMsgType() {
		return msgType;
	}

	public int getScore() {
		return score;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setScore(int score) {
		this.score = score;
	}
}

/*
 * Serializable value object for one message event shown in the live monitor. It holds recipient,
 * sender, subject, score, reason, a numeric type and the receive time in milliseconds since the
 * epoch, and LiveMonStatusHolder carries a list of these. Besides plain accessors, its only logic
 * is getReceivedOnAsStr, which formats the time as text or returns an empty string for a blank
 * entry.
 */
package com.velronia.livemonitor.shared;

import com.google.gwt.i18n.shared.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * <p>
 * The object of this class holds information about a specific action reflecting
 * some status of a email message. 
 * </p>
 * 
 *
 */
public class LiveMonMessageHolder	implements Serializable {
	
	/**
	 * These start as empty strings, so a holder made with the no-argument constructor counts as
	 * blank in getReceivedOnAsStr until to, from or subject is set.
	 */
	private String to = "", from = "", subject = "", score = "";
	private String reason = "";
	private long receivedOn;
	private int messageType;

	/**
	 * Stamps the creation time; setReceivedOn can replace it.
	 */
	public LiveMonMessageHolder() {
		receivedOn = System.currentTimeMillis();
	}
	
	/**
	 * The parameter s becomes the subject. Values are stored as given, so nulls are kept.
	 */
	public LiveMonMessageHolder(final String to, final String from, final String s, final String score, final String reason, final int type, final long receivedOn) {
		this.to = to;
		this.from  = from;
		this.subject = s;
		this.score = score;
		this.reason = reason;
		this.messageType = type;
		this.receivedOn = receivedOn;
	}

	public void setReceivedOn(long receivedOn) {
		this.receivedOn = receivedOn;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

	public String getSubject() {
		return subject;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public long getReceivedOn() {
		return receivedOn;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getScore() {
		return score;
	}
	
	public String getTo() {
		return to;
	}
	
	public String getFrom()  {
		return from;
	}
	
	public String getReceivedOnAsStr() {
		// Blank means to, from and subject are each null or empty. Score and reason are not
		// checked, so a holder with only a score set still returns an empty string.
		if (
				((to == null || to.isEmpty()) && (from == null || from.isEmpty()) && (subject == null || subject.isEmpty()))
			) {
			return "";
		} else {
			return DateTimeFormat.getFormat(StringDecoder.decode("")).format(new Date(receivedOn)) ;
		}
	}
	
	public int getMessageType() {
		return messageType;
	}

}

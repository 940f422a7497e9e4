/*
 * Holds one DMARC report record as eleven fields and converts it to and from a single string. The
 * string constructor splits its input with TokenHolder and assigns tokens 0 to 10 by position, and
 * toString writes the same fields in that same order, so any field added or moved must change in
 * both places together. The field constructor stamps the creation time itself, and each field has
 * a plain getter and setter.
 */
package com.velronia.xeams.rulesengine.dmarc;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;

import unnamed.StringDecoder;

/**
 * This entry describes the fields of a DMARC report and can be serialized to and parsed from a single string. 
 */

public class DmarcReportEntry {
	private static final String EMPTY = "";
	private String id; // report id 
	private String sender; // sender of the report 
	private String domain; 
	private String subject; // subject of the email message with report 
	/**
	 * Epoch milliseconds from System.currentTimeMillis when built from fields; when parsed it is
	 * whatever token 0 held.
	 */
	private long timestamp; // time when the entry was created 
	private String content; 
	private String fileName;
	private String checksum;
	private String status;	
	private String reason; 
	private String notes;	
	
	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The timestamp is taken from the clock, not from a parameter, and the last argument is stored
	 * as notes.
	 */
	public DmarcReportEntry (String id, String sender, String domain, String subject,  
			String content, String fileName, String checksum, String status, String reason, String info) {
		this.timestamp = System.currentTimeMillis();
		this.id = id;
		this.sender = sender;
		this.domain = domain;
		this.subject = subject; 
		this.content = content; 
		this.fileName = fileName;
		this.checksum = checksum;
		this.status = status;
		this.reason = reason;
		this.notes = info;
	}

	public String getId() {
		return id;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReason() {
		return reason;
	}

	public String getFileName() {
		return fileName;
	}

	public long getTimestamp () {
		return this.timestamp;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public DmarcReportEntry (String serialized) throws InvalidInputException {

		// Null and empty input are rejected before tokenizing, so the positional reads below only
		// run on non-empty text.
		if ( serialized == null || serialized.isEmpty())  {
			throw new InvalidInputException( StringDecoder.decode(""));
		}

		TokenHolder cl = new TokenHolder( serialized, "");
		String [] tokens = cl.getAsStringArray();
		// Fixed positions: token 0 must parse as a long or NumberFormatException is thrown, and
		// fewer than eleven tokens throw ArrayIndexOutOfBoundsException. Tokens past index 10 are
		// ignored. The Throwable catch turns either failure into InvalidInputException, which
		// carries the input and the cause's message.
		try {
			this.timestamp = Long.parseLong(tokens[0]);
			this.id = tokens[1];
			this.sender = tokens[2];
			this.domain = tokens[3];
			this.subject =		tokens[4];
			this.content =		tokens[5];
			this.fileName =		tokens[6];
			this.checksum =		tokens[7];
			this.status =		tokens[8];
			this.reason = 		tokens[9];
			this.notes =		tokens[10];
		} catch (Throwable t) {
			throw new InvalidInputException(  StringDecoder.decode("") + serialized + StringDecoder.decode("") + t.getMessage());
		}

	
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getSubject() {
		return subject;
	}
	
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	public String getChecksum() {
		return this.checksum;
	}
	
	public String getNotes() {
		return this.notes;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}
	
	/**
	 * Through string concatenation, a null field is written as the text "null", and the timestamp
	 * is written as decimal digits so that Long.parseLong can read it back.
	 */
	public String toString() {
		return timestamp+
			"" +
			id +
			"" +
			sender +
			"" + 
			domain + 
			"" + 
			subject + 
			"" + 
			content + 
			"" + 
			fileName + 
			"" + 
			checksum + "" + 
			status + "" + 
			reason + "" + 
			notes;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

}

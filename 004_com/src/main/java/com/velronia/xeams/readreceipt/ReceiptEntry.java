package com.velronia.xeams.readreceipt;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.util.Base64Codec;

import java.nio.charset.StandardCharsets;

public class ReceiptEntry {
	static final String BLANK = "";

	int receiptId; 	
	
	String subject;

	/**
	 * Mailbox the receipt is delivered to
	 */
	String mailbox;

	String recipients;

	/**
	 * Time at which this entry was created. This is used to only retain X days worth of entries in persisted data file. Entries older than Xdays are not saved. 
	 */	
	long timestamp;
	
	ReceiptEntry(int receiptId, String mailbox, String subject, String recipients) {
		if (subject == null) {
			subject = unnamed.h.k("");
		}

		if (recipients == null) {
			recipients = unnamed.h.k("");
		}

		this.timestamp = System.currentTimeMillis();
		this.receiptId = receiptId;
		this.subject = subject;
		this.mailbox = mailbox;
		this.recipients = recipients;
	}
	
	/**
	 * This map gets keyed by the receipt ID 
	 */
	@Override
	public int hashCode() {
		return Integer.hashCode(this.receiptId);
	}
	
	/**
	 * One line as written to the storage file
	 */
	String encode() {
		String encodedMailbox = new String(Base64Codec.encode(this.mailbox.getBytes(StandardCharsets.UTF_8)));
		String encodedSubject = new String(Base64Codec.encode(this.subject.getBytes(StandardCharsets.UTF_8)));
		String encodedRecipients = new String(Base64Codec.encode(this.recipients.getBytes(StandardCharsets.UTF_8)));
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.timestamp).append("");
		sb.append(this.receiptId).append("");		
		sb.append(encodedMailbox).append("");
		sb.append(encodedSubject).append("");
		sb.append(encodedRecipients);
		
		return sb.toString();		
	}
	
	/**
	 * Parses a line produced by encode()
	 */
	ReceiptEntry(String encoded) throws InvalidInputException {
		TokenHolder dl = new TokenHolder(encoded, "");				
		if (dl.size() < 5) {
			throw new InvalidInputException(unnamed.h.k("") + encoded);
		}
		
		this.timestamp = TGlob.strToLong(dl.get(0), -1);
		if(this.timestamp == -1) {
			throw new InvalidInputException(unnamed.h.k("") + encoded);
		}
		
		this.receiptId = TGlob.strToInt(dl.get(1), -1);
		if(this.receiptId == -1) {
			throw new InvalidInputException(unnamed.h.k("") + encoded);
		}
		
		// Extract data and create a new entry
		this.mailbox = new String(Base64Codec.decode(dl.get(2).toCharArray()), StandardCharsets.UTF_8);
		this.subject = new String(Base64Codec.decode(dl.get(3).toCharArray()), StandardCharsets.UTF_8);
		this.recipients = new String(Base64Codec.decode(dl.get(4).toCharArray()), StandardCharsets.UTF_8);
	}	

	/**
	 * Simple equality check 
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ReceiptEntry) {
			if (((ReceiptEntry) obj).receiptId == this.receiptId) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	

	/**
	 * One line description for instrumentation display purposes
	 */
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.receiptId).append(unnamed.h.k("")).append(TGlob.formatDate(this.timestamp)).append("");
		sb.append(this.subject).append(unnamed.h.k(""));
		sb.append(this.mailbox).append(unnamed.h.k(""));
		sb.append(this.recipients);
		
		return sb.toString();
	}

}

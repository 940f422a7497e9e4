package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SMTPClient;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

/**
 * Extracts certain data from a message but leaves the message intact
 *
 */
public class MessagePeeker {

	private InternetHeaders headers = null;
	
	/**
	 * Only the header block is parsed. Null input and any parse failure, including runtime errors,
	 * become InvalidInputException.
	 */
	public MessagePeeker(byte[] original) throws InvalidInputException {
		
		if (original == null) {
			throw new InvalidInputException("Original email bytes are null. Cannot peek into the message");
		}
		
		try {
			
			headers = new InternetHeaders(new ByteArrayInputStream (original));

		} catch (Throwable e) {
			throw new InvalidInputException("Unable to parse message headers", e);
		}		
	}
	
	public String getCC() {
		return getHeader("CC");
	}
	
	/**
	 * Gets the custom header we add to the email to maintain the envelope from
	 * @return
	 */
	public String getEnvelopeFrom() {
		return getHeader(SpecialEmailHeaders.ENVELOPE_FROM);
	}
	
	public String getFrom() {
		return getHeader("From");
	}
	
	/**
	 * A header that repeats is joined with commas. Returns null when the header is absent.
	 */
	public String getHeader(String headerName){
		if (headers == null) {
			return null;
		}
		return headers.getHeader(headerName, ",");
	}
	
	/**
	 * Returns the sender IP address. NULL if the field is not present in the message.
	 * @return
	 */
	public String getSenderIP() {
		return getHeader(SpecialEmailHeaders.SENDER_IP);
	}
	
	/**
	 * Returns whatever is in the custom SM Recipient header. This header will contain all recipients.
	 * @return
	 */
	public String getSMRecipient() {
		return getHeader(SpecialEmailHeaders.HEADER_SMRECIPIENTS);
	}
	
	/**
	 * When there is no Subject header, decodeSubject is passed null.
	 */
	public String getSubject() {
		return SMTPClient.decodeSubject(getHeader("Subject"));
	}
	
	public String getTo() {
		return getHeader("To");
	}

}

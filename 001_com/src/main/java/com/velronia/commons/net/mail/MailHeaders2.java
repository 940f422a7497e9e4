/*
 * Parses a raw header block into javax.mail InternetHeaders once, in the constructor, and answers
 * later lookups by header name. Fixed-name getters delegate to getHeader.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpClient;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class MailHeaders2 {

	
	private InternetHeaders headers = null;
	
	/**
	 * A null array is rejected, and any Throwable raised while parsing is wrapped with its cause.
	 * A constructed instance therefore always holds parsed headers.
	 */
	public MailHeaders2(byte[] headerBytes) throws InvalidInputException {
		if (headerBytes == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		} else {
			try {
				headers = new InternetHeaders(new ByteArrayInputStream(headerBytes));
			} catch (Throwable t) {
				throw new InvalidInputException(StringDecoder.decode(""),t);
			}
		}
	}
	
	public String getHeader(String name) {
		if (headers == null) return null;
		// InternetHeaders joins repeated headers of that name with the given delimiter and returns
		// null when the name is absent.
		return headers.getHeader(name, StringDecoder.decode(""));
	}


	public String getFrom() {
		return getHeader("From");
	}

	public String getSubject() {
		// Only the subject passes through SmtpClient.decodeHeader; the other getters return raw
		// header values.
		return SmtpClient.decodeHeader(getHeader("Subject"));
	}

	public String getMessageId() {
		return getHeader(StringDecoder.decode(""));
	}

	public String getEnvelopeFrom() {
		return getHeader("X-SM_EnvelopeFrom");
	}

	public String getRecipient() {
		return getHeader("X-SMRecipient");
	}

	public String getEmptyHeader() {
		return getHeader("");
	}

	public String getBlankHeader() {
		return getHeader("");
	}

}

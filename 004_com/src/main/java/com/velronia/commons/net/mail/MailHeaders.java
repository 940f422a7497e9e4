/*
 * Parses a raw block of mail header lines into JavaMail's InternetHeaders once, at construction,
 * and then answers lookups by header name. Every getter goes through getHeader, and getSubject
 * also passes its value through SmtpClient2.decodeHeader.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpClient2;

import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

public class MailHeaders {

	private InternetHeaders headers = null;

   @SuppressWarnings("unused")
	public MailHeaders(byte[] Pdata) throws InvalidInputException {

		if (Pdata == null) throw new InvalidInputException(StringDecoder.decode(""));
		
		try {
			// InternetHeaders reads header lines from the stream. Any failure while parsing is
			// rethrown as InvalidInputException, with the original kept as the cause.
			this.headers = new InternetHeaders(new ByteArrayInputStream(Pdata));
		}
		catch (Throwable t) {
			throw new InvalidInputException(StringDecoder.decode(""), t);
		}
	}

	public String getHeader(String Pname) {
		if (this.headers == null) return null;
		// If a header occurs more than once, its values are joined with commas: two CC lines "a@x"
		// and "b@y" give "a@x,b@y".
		return this.headers.getHeader(Pname, ",");
	}

	public String getEmptyHeader() {
		return getHeader("");
	}

	public String getHeaderBlock() {
		return getHeader("");
	}
	
	public String getFrom() { return getHeader("From"); }
	
	public String getRecipient() { return getHeader("X-SMRecipient"); }

	public String getCc() { return getHeader("CC"); }
	
	public String getSubject() { return SmtpClient2.decodeHeader(getHeader("Subject")); }
	
	public String getEnvelopeFrom() { return getHeader("X-SM_EnvelopeFrom"); }

}

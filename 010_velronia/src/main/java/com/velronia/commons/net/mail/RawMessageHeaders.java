/*
 * Parses a raw header block once at construction with JavaMail's InternetHeaders and serves single
 * header values from it. Null input or any parse failure becomes an InvalidInputException.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpClient2;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class RawMessageHeaders {

	private InternetHeaders headers = null;

	public RawMessageHeaders( byte[] rawHeaders ) throws InvalidInputException {
		if ( rawHeaders == null ) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			headers = new InternetHeaders( new ByteArrayInputStream( rawHeaders ) );
		} catch (Throwable e) {
			throw new InvalidInputException(StringDecoder.decode(""), e);
		}
	}
	
	/**
	 * Decodes the Subject through SmtpClient2.decodeHeader; the other getters return raw values.
	 */
	public String getSubject(){
		return SmtpClient2.decodeHeader( getHeader("Subject"));
	}

	public String getSender(){
		return getHeader( StringDecoder.decode(""));
	}
	
	public String getEnvelopeFrom(){
		return getHeader("X-SM_EnvelopeFrom");
	}
	
	public String getDate(){
		return getHeader("");
	}
	
	
	public String getRecipient(){
		return getHeader("X-SMRecipient");
	}

	
	public String getMessageId(){
		return getHeader("");
	}
	
	public String getFrom(){
		return getHeader( "From" );
	}
	
	/**
	 * Returns null when the header is absent; the delimiter argument controls how repeated headers
	 * are joined.
	 */
	public String getHeader(String headerName) {
		if ( headers == null ) return null;
		return headers.getHeader( headerName, StringDecoder.decode(""));
	}
}

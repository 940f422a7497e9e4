package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Represents a raw message
 * 
 */
public final class RawMessage {
	
	private byte[] body;

	public RawMessage ()  {
	}
	
	public RawMessage (byte[] pBody) {
		this.body = pBody;
	}

	/**
	 * Replaces the whole header block with the given headers.
	 */
	public final void replaceHeaders (String headers) {
		
		// Zero means no blank line was found, so the whole body is kept after the new headers.
		int pos = findHeaderEnd ();
		// The header text is trimmed and always ends with exactly one blank line, whatever line
		// endings it had.
		String nh = headers.trim () + "\r\n\r\n";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream (nh.length () + body.length - pos);
		try {
			baos.write (nh.getBytes ());
			// Copies everything after the old header block unchanged.
			baos.write (body, pos, body.length - pos);
			// This counts characters, so the check holds only while every header character encodes
			// to one byte.
			int expectedSize = nh.length () + body.length - pos;			
			// toByteArray () returns a copy of the stream's buffer.
			body = baos.toByteArray ();			
			// A size mismatch is only logged, and only when logging is enabled. The new body is
			// kept either way.
			boolean isError = body.length != expectedSize && LoggingFW.isDebugEnabled (this);
			if (isError) {
				LoggingFW.log(10000, this, "Tried to append new header but the expected size did not match." +
						" Expected size = " + expectedSize + ", actual size = " + body.length + "\r\n" +
						"Header Pos = " + pos + "\r\n" +
						"New Header = " + nh + "\r\n" + 
						"Final body = " + (body.length > 4096 ? new String (body, 0, 4096) : new String (body)));
			}			
		} 
		catch (IOException ioe) {
			LoggingFW.log(40000, this, "Unable to build new message. " + ioe.getMessage (), ioe);			
		}		
	}	
	
	/**
	 * Returns the position just after the blank line that ends the header block. Returns zero if it cannot find the header block. 
	 */
	private int findHeaderEnd () {
		// Four states for 0, <CR>, <CR><LF>, <CR><LF><CR>.  
		// go back to zero if none of those works
		// 4 is the trigger 
		int state = 0;
		// For "A: b\r\n\r\nX" the \r\n\r\n ends at index 7, so this returns 8. Bare \n\n never
		// ends the header block.
		for (int i =0; i < body.length; i++) {
			if (body [i] == '\r') {
				if (state == 0) {
					state++;
				}
				if (state == 2) {
					state++;
				}
			} 
			else if (body [i] == '\n') {
				if (state == 1) {
					state++;
				}
				if (state == 3) {
					state++;
				}					
			}
			else {
				state = 0;
			}
			if (state == 4) {
				return i + 1;
			}				
		}				
		// With no header block, getHeaderBlock returns an empty string.
		return 0;
	}
	
	/**
	 * Removes the given header. Anything from the first colon on in the name is ignored.
	 * @param name
	 */
	public final boolean removeHeader (String name) {
		// Sanity check
		if (name == null || name.length () == 0) {
			return false;
		}
		// Keep only up to the header name.
		// E.g., if the name = X-From: From
		int i = name.indexOf (':');
		if (i >= 0) {
			name = name.substring (0, i);
		}
				
		// Let's see if it contains the given header.
		String headers = getHeaderBlock ();		
		try {
			InternetHeaders ih = new InternetHeaders (TGlob.strToInputStream (headers));
			// The time stamp is passed as the delimiter for joining repeated headers. A null
			// result means the header is absent.
			String garbage = System.currentTimeMillis () + "_Garbage";
			String value = ih.getHeader (name, garbage);
			if (value == null || value.equals (garbage)) {
				return false;
			}
			
			// Every occurrence of the name is removed, not just the first.
			ih.removeHeader (name);
			Enumeration nh = ih.getAllHeaderLines ();		
			StringBuffer sb = new StringBuffer ();
			while (nh.hasMoreElements ()) {
				sb.append ((String)nh.nextElement ()).append ("\r\n"); // Note you've the \r before the \n here
			}
			replaceHeaders (sb.toString ());
			
		}
		catch (MessagingException me) {
			LoggingFW.log(40000, this, "Unable to remove header " + name + ". " + me.getMessage ());
		}
		
		return false;
	}
	
	/**
	 * Returns the header block as a String
	 */
	public final String getHeaderBlock () {
		
		int pos = findHeaderEnd (); 
		// Decodes with the platform default charset.
		return new String (body, 0, pos);		
	}
	
	/**
	 * Returns the body.
	 * @return byte[]
	 */
	public final byte[] getBody() {
		// Returns the internal array itself, so changes made through it change this message.
		return body;
	}
}

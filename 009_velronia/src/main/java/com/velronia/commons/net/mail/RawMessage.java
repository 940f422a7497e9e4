/*
 * Holds a raw email as one byte array and rewrites its header block in place. findBodyStart finds
 * the first blank line (CRLF CRLF) ending the headers, getHeaderText returns the bytes before it,
 * and insertHeader rebuilds the array as new header text followed by everything from the body
 * start on. removeHeader parses the current header text with InternetHeaders, drops one name and
 * writes the remaining lines back through insertHeader. Two static helpers read a header value
 * from header text and MIME-encode a string as UTF-8.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import com.velronia.commons.util.FileUtil;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;
public final class RawMessage 
{
	private byte [] bytes;
	
	public RawMessage(){}
	
	public RawMessage( byte [] b )
	{
		// The caller's array is kept as is, so changes the caller makes to it show through until
		// insertHeader swaps in a new array.
		bytes = b;
	}
	
	public final void insertHeader( String s )
	{
		// Offset just past the first CRLF CRLF, or 0 if there is none, in which case all existing
		// bytes are kept as body behind the new headers.
		int iHeaderEndPos = findBodyStart();
		// Trimming and then adding CRLF CRLF leaves exactly one blank line after the headers, e.g.
		// "A: 1\r\n" becomes "A: 1\r\n\r\n".
		s = s.trim() + "\r\n\r\n";
		ByteArrayOutputStream baos = new ByteArrayOutputStream( s.length() + bytes.length - iHeaderEndPos ); 
		try
		{
			// Write the first part	
			baos.write( s.getBytes());
			baos.write( bytes, iHeaderEndPos, bytes.length - iHeaderEndPos );
	
			// s.length() counts chars but getBytes() counts encoded bytes, so non-ASCII header
			// text makes these differ; only the debug log reports it.
			int iExpectedSize = s.length() + bytes.length - iHeaderEndPos;
			bytes = baos.toByteArray();
			if ( bytes.length != iExpectedSize && LoggingFW.isDebugEnabled( this ))
				LoggingFW.log( 10000, this, "Tried to append new header but the expected size did not match. " 
					+ "Expected size = " + iExpectedSize + ", actual size = " + bytes.length
					+ "\r\nHeader Pos = " + iHeaderEndPos 
					+ "\r\nNew Header = " + s 
					+ "\r\nFinal body = " + ( bytes.length > 4096 ? new String( bytes, 0, 4096 ) : new String( bytes )));
		}
		catch ( IOException ioex )
		{
			// bytes is reassigned only after both writes, so on failure the message keeps its
			// previous contents.
			LoggingFW.log( 40000, this, "Unable to build new message. " + ioex.getMessage(), ioex );
		}
	}
	
	private int findBodyStart()
	{
		int iPos = 0;
		// State of the CRLF CRLF match: 0 nothing, 1 after \r, 2 after \r\n, 3 after \r\n\r.
		int iPattern = 0;
		
		for ( int i = 0; i < bytes.length; i++ )
		{
			if ( bytes[i] == '\r' )
			{
				// A \r in state 1 or 3 leaves the state unchanged, so "\r\r\n" still advances the
				// match.
				if ( iPattern == 0 ) iPattern++;
				if ( iPattern == 2 ) iPattern++;
			}
			else if ( bytes[i] == '\n' )
			{
				if ( iPattern == 1 ) iPattern++;
				// For "To: a\r\n\r\nBody" the states run 1, 2, 3 over offsets 5 to 7, and the \n
				// at 8 gives 9, the start of "Body".
				if ( iPattern == 3 )
				{
					iPos = i + 1;
					break;
				}
			}
			else
				iPattern = 0;
		}	
		return iPos;	
	}
	
	public final String getHeaderText()
	{
		int iPos = findBodyStart();
		// Includes the terminating blank line and decodes with the platform default charset.
		return new String( bytes, 0, iPos );
	}
	
	public final byte [] getBytes() { return bytes; }		
	/** Same as insertHeader: the given headers take the place of the whole header block. */
	public final void replaceHeaders( String headers ) { insertHeader( headers ); }

	/** Same as getHeaderText. */
	public final String getHeaderBlock() { return getHeaderText(); }

	/** Same as getBytes. */
	public final byte [] getBody() { return bytes; }

	/**
	 * Removes every occurrence of the given header. Anything from the first colon on in the name is ignored.
	 */
	public final boolean removeHeader( String name )
	{
		if ( name == null || name.length() == 0 ) return false;
		int i = name.indexOf( ':' );
		// Cutting at the colon makes "Subject: x" remove "Subject".
		if ( i >= 0 ) name = name.substring( 0, i );
		try
		{
			javax.mail.internet.InternetHeaders ih = new javax.mail.internet.InternetHeaders( com.velronia.commons.util.TGlob.strToInputStream( getHeaderText()));
			String garbage = System.currentTimeMillis() + "_Garbage";
			String value = ih.getHeader( name, garbage );
			if ( value == null || value.equals( garbage )) return false;
			ih.removeHeader( name );
			java.util.Enumeration nh = ih.getAllHeaderLines();
			StringBuffer sb = new StringBuffer();
			while ( nh.hasMoreElements()) sb.append( (String) nh.nextElement()).append( "\r\n" );
			// The remaining lines become the new header block while the body bytes are kept.
			insertHeader( sb.toString());
		}
		catch ( javax.mail.MessagingException me )
		{
			LoggingFW.log( 40000, this, "Unable to remove header " + name + ". " + me.getMessage());
		}
		return false;
	}

	/** The value of the named header in the given header text, or "" if it has none (joined from 001's copy). */
	public static String getHeaderValue(String headers, String headerName) {
		// Only the first value is returned when the header repeats; absent and unparsable header
		// text both give "".
		try {
			InternetHeaders h = new InternetHeaders(FileUtil.toInputStream(headers));
			String[] vals = h.getHeader(headerName);
			if (vals == null || vals.length == 0) {
				return "";
			}
			return vals[0];
		} catch (MessagingException mexp) {
			return "";
		}
	}

	/** The string MIME-encoded as UTF-8, or unchanged on an error (joined from 001's copy). */
	public static String encodeUtf8(String string) {
		// encodeText returns pure ASCII text unchanged and otherwise builds an encoded-word.
		try {
			return MimeUtility.encodeText(string, "UTF-8", StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}
}

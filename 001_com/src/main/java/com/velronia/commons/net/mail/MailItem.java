/*
 * Holds one extracted piece of a mail message, such as an attachment, an inline file or a text
 * body, together with its headers, type, size and raw bytes. Content arrives either as bytes,
 * through the constructor or allocateContent, or as text. getContent and getFormattedContent
 * choose between the two, and getKind classifies the item by whether it has a name or a subject.
 * Subjects are MIME-decoded when set, and loadHeaders flattens a Part's headers into one
 * CRLF-separated string.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.Base64Util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import unnamed.StringDecoder;

/**
 * Provides information about a msessage or a portion of a message. Can be an attachment or an inline file. 
 */
public class MailItem {

	/**
	 * getKind returns these values as literals, so they must stay in step with it.
	 */
	public static int KIND_SUBJECT = 2;
	public static int KIND_NAMED = 1;
	public static int KIND_NONE = 0;

	/**
	 * Shares the value 1 with KIND_NAMED.
	 */
	public static int KIND_FILE = 1;

	public static int DEFAULT_INDEX = 0;

	private int sequence;
	private int size;
	private Part part;
	private String name;
	private String contentId;
	private String subject;
	private String contentType;
	private String description;
	private boolean inline;
	private byte[] content;
	/**
	 * When non-empty, this text takes priority over the byte content in getFormattedContent.
	 */
	private String text;	
	private String fileName;
	private int id;
	private String headers;
	private boolean complete;
	
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Writes each header of the part as one line ending in CRLF. A null part, or a failure while
	 * reading, leaves the previous headers in place.
	 */
	public void loadHeaders( Part part) {
		
		if ( part == null ) {
			return;
		}

		try {

			StringBuffer buffer = new StringBuffer(1024);
			Enumeration e = part.getAllHeaders();
			while ( e.hasMoreElements() ) {
				Header head = (Header) e.nextElement();
				buffer.append( head.getName()).append( StringDecoder.decode("")).append(head.getValue()).append( "\r\n");
			}
			headers = buffer.toString();

		} catch (MessagingException e2) {
			LoggingFW.log(40000, this,  StringDecoder.decode("") + e2.getMessage());
		}
	}
	
	public void setComplete( boolean flag) {
		this.complete = flag;
	}
	
	public boolean isComplete() {
		return complete;
	}

	/**
	 * Reads the charset parameter of the stored type, so "text/html; charset=ISO-8859-1" gives
	 * "ISO-8859-1". It returns null when the type is missing, has no charset or cannot be parsed.
	 */
	public String getCharset() {
		
		if (contentType == null ) {
			return null;
		}
		try {
			ContentType ctype = new ContentType( contentType );
			return ctype.getParameter( "charset" );
		} catch (ParseException e ) {
			return null;
		} catch (Throwable e ) {
			return null;
		}
	}
	
	/**
	 * Replaces any existing content with a zero-filled array of the given size and returns it for
	 * the caller to fill. A negative size throws.
	 */
	public byte[] allocateContent( int size ) {
		content = new byte[size];
		return content;
	}
	
	public byte[] getContent() {
		// An item with a non-empty subject and no bytes serves its text as UTF-8 bytes, falling
		// back to the platform charset. Otherwise the stored bytes are returned, and these may be
		// null.
		if ( subject != null && subject.length()> 0 && content == null ) {
			
			if ( text == null ) {
				return null;
			}
			
			try {
				return text.getBytes( "UTF-8"); 
			} catch (Throwable e ) {
				return text.getBytes();
			}
		}
		return content;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public void setSubject(String subject) {
		try {
			if ( subject == null ) {
				this.subject = null;
				return;
			}
			// Decodes MIME encoded words, so "=?UTF-8?Q?Hello?=" becomes "Hello". An unsupported
			// charset keeps the raw subject.
			this.subject = MimeUtility.decodeText( subject);
		} catch (UnsupportedEncodingException e) {
			this.subject = subject;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getFormattedContent() {
		
		// Non-empty text wins over bytes. With neither present the result is an empty string,
		// never null.
		if ( content == null || (text!=null && text.length() >0) ) {
			if ( text == null)
				return "";
			return text;
		}
		
		int idx = 0;
		int wrap = 72;
		char[] data = Base64Util.encode( content);
		if ( data == null ) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(data.length+500);
		for (int i=0; i < data.length; i++) {
			buffer.append(data[i]);
			// Adds a CRLF after every 72 encoded characters. For example, 136 characters give a
			// 72-character line, a CRLF, then 64 characters with no trailing break.
			if ( (++idx) % wrap == 0 ) {
				buffer.append( "\r\n" );
			}
		}
		return buffer.toString();
	}
	
	public String getFileName() {
		if ( fileName == null)
			return  "";
		return fileName;
	}
	
	public String getHeaders() {
		return headers;
	}
	
	public void setHeaders(String headers) {
		this.headers = headers;
	}
	
	public String getText() {
		return text;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public int getKind() {
		// A non-empty name takes precedence over a subject, so an item with both counts as named.
		if ( (subject != null && subject.isEmpty() == false) || (name != null && name.isEmpty() == false)) {
			if ( name != null && name.isEmpty() == false) {
				return 1;
			} else if ( subject != null && subject.isEmpty() == false) {
				return 2;
			} else {
				return 0; 
			}
		}
		return 0;
	}
	
	public Part getPart() {
		return part;
	}
	
	public boolean isInline() {
		return inline;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getContentType() {
		return contentType;
	}

	public void setInline( boolean inline ) {
		this.inline = inline;
	}
	
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public void setContentId(String cName) {
		contentId = cName;
	}

	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public MailItem( int id, String subject, String filename, byte[] content) {
		this.id = id;
		// The subject argument is stored as the text, not in the subject field, which stays null
		// until setSubject is called.
		this.text = subject;
		this.sequence=DEFAULT_INDEX;
		this.complete = false;
		this.content = content;
		// Drops a two-character suffix from the file name
		if ( filename != null && filename.endsWith( StringDecoder.decode("") ) ) {
			this.fileName =  filename.substring(0, filename.length()-2); 
		} else {
			this.fileName = filename;
		}
	}
	
	public void setPart(Part part) {
		this.part = part;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}

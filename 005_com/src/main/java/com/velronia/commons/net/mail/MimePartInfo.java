/*
 * Holds one MIME part's details for later use: index, content type, filename, description,
 * disposition, content id, raw header text, size, text content or raw bytes, and the Part itself.
 * Callers fill it through setters. readHeaders flattens a Part's headers into rawHeaders, and
 * getHeaderValue parses that text again on each call. getContentAsString and getBytes each choose
 * between the text form and the byte form, falling back to the other under the conditions they
 * test.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import unnamed.StringDecoder;

public class MimePartInfo {
	private String filename;
	private String content;
	private String rawHeaders;
	private Part part;
	private String contentType;
	private String description;
	private int encodingType; 
	public static int DEFAULT_INDEX = 0;
	private int index;
	private boolean decoded;
	private byte[] bytes;
	public static int TYPE_INLINE = 1;
	public static int TYPE_ATTACHMENT = 2;
	public static int DEFAULT_ENCODING = 0;
	private int size;
	private boolean attachment;
	private String name;
	private String contentId;
	private String disposition;
	public static int STATE_ACTIVE = 1; 
	public MimePartInfo(int index, String contentType, String description, byte[] bytes){
		this.index = index;
		this.content = contentType;
	
		
		encodingType = DEFAULT_ENCODING; 
		decoded = false;
		this.bytes = bytes;

		// When the description ends with the suffix tested here, its last two characters are cut
		// off; a null description stays null, and getDescription later maps it to an empty string.
		if ((null != description) && description.endsWith(StringDecoder.xor_decode(""))) {
			this.description = description.substring(0, description.length() - 2);
		} else {
			this.description = description;
		}
	}	
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	
	/**
	 * Replaces any earlier byte array with a new zero-filled one of the given size and returns it,
	 * so the caller fills the array this object now holds.
	 */
	public byte[] allocateBytes (int size) {
		this.bytes = new byte[size];
		return this.bytes;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setDecoded (boolean decoded) {
		this.decoded = decoded;
	}
	
	public void setPart (Part part) {
		this.part = part;
	}
	
	public String getRawHeaders() {
		return rawHeaders;
	}
	
	public String getDisposition() {
		return disposition;
	}
	
	public boolean isAttachment() {
		return this.attachment;
	}
	
	public boolean isDecoded() {
		return decoded;
	}
	public void setSize(int size) {
		this.size = size;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setRawHeaders (String rawHeaders) {
		this.rawHeaders = rawHeaders;
	}
	
	public int getSize () {
		return size;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}
	
	public void setDisposition( String disposition) {	
		this.disposition = disposition;		
	}

	public int getEncodingType () {
		return encodingType;
	}
	
	/**
	 * Raw bytes are used only when there is no text content; otherwise the content is returned, or
	 * an empty string when it is null.
	 */
	public String getContentAsString() {
		// encode the raw bytes when there is no text content
		if (bytes != null && (content==null || content.length() == 0 )) {			
			char[] encoded = Base64FileUtil.encodeBase64(bytes);
			// A null result from the encoder yields an empty string rather than null.
			if (encoded == null)
				return "";
			// A CRLF follows every 72nd encoded character: 100 encoded characters give 72
			// characters, CRLF, then 28 characters with no trailing break.
			int maxLineLen = 72;
			// The 500 spare characters hold 250 line breaks, which covers about 18000 encoded
			// characters before the buffer has to grow.
			StringBuffer b64Buf = new StringBuffer(encoded.length + 500);
			for (int c = 0; c < encoded.length; c++) {
				b64Buf.append(encoded[c]);
				if (c > 0 && (c + 1) % maxLineLen == 0)
					b64Buf.append("\r\n");
			}
			return b64Buf.toString();
		} else {
			if (content == null) {
				return "";
			} else {
				return this.content;
			}
		}
	}	
	
	public void setFilename (String filename) {
		try {
			if ( filename == null) {
				this.filename = null;
			} else {
				// MimeUtility.decodeText turns RFC 2047 encoded words such as =?UTF-8?B?...?= into
				// plain text; an unsupported charset keeps the raw name.
				this.filename = MimeUtility.decodeText(filename);
			}
		} catch (UnsupportedEncodingException e) {
			this.filename = filename;
		}
	}
	
	/**
	 * Returns 1 when a content type is set, otherwise 2 when only a filename is set, otherwise 0;
	 * these equal TYPE_INLINE and TYPE_ATTACHMENT, and a part with both fields set counts as 1.
	 */
	public int getKind() {
		if (((filename != null && !filename.isEmpty())) 
				|| ((contentType != null && !contentType.isEmpty()))) 
		{
			if (contentType != null && !contentType.isEmpty()) {
				return 1;
			} else if (filename != null && !filename.isEmpty()) {
				return 2;				
			}
		}
		return 0;
	}	
	
	public int getIndex () {
		return index;
	}
	
	public void setDescription ( String description ) {
		this.description = description;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setContentId (String id) {
		this.contentId = id;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	/**
	 * Parses the stored disposition text as a Content-Type and returns its charset parameter; a
	 * null disposition or any parse failure gives null.
	 */
	public String getCharset() {
		if ( disposition == null) {
			return null;
		}
		ContentType ct;
		try {
			ct = new ContentType(disposition);
			return ct.getParameter("charset");
		} catch (ParseException e) {
			return null;
		} catch (Throwable t) {
			return null;
		}
	}
	public Part getPart() {
		return part;
	}
	
	public String getName () {
		return this.name;
	}
	
	/**
	 * Rebuilds InternetHeaders from rawHeaders on every call, so it sees only what readHeaders or
	 * setRawHeaders stored; repeated headers have their values joined with the delimiter passed,
	 * and an absent header gives null.
	 */
	public String getHeaderValue(String headerName) {
		if ( rawHeaders == null) {
			return null;
		}
		try {
			InputStream buffer = CommonUtil.toInputStream(rawHeaders);		
			InternetHeaders hdrs = new InternetHeaders(buffer);			
			return hdrs.getHeader(headerName, StringDecoder.xor_decode(""));
		}catch( javax.mail.MessagingException e) {
			return null;
		}	
	}
	
	/**
	 * Text content stands in for bytes only when a filename is set and no bytes were stored; it is
	 * encoded as UTF-8, falling back to the platform charset if that throws. In every other case
	 * the stored bytes are returned, possibly null.
	 */
	public byte[] getBytes() {
		if ((filename != null && filename.length() > 0) 
				&& bytes == null) {
			if ( content != null ) {
				try {
					return content.getBytes("UTF-8");
				} catch (Throwable t) {
					return content.getBytes();
				}
			} else {
				return null;
			}
		} else {
			return bytes;
		}
	}

	public String getDescription() {
		if (description == null) {
			return "";
		}
		return description;
	}	
	
	public void setContent (String content) {
		this.content = content;
	}
	
	public void setEncodingType (int encodingType){
		this.encodingType = encodingType;
	}
	
	/**
	 * Each header becomes one CRLF-terminated line built in a local buffer; a null part leaves
	 * rawHeaders unchanged, and after a MessagingException the error is logged, the lines gathered
	 * so far are dropped and rawHeaders is left as it was.
	 */
	public void readHeaders(Part part) {
		if ( part == null){
			return; 
		}
		try {
			StringBuffer buffer = new StringBuffer (1024);
			Enumeration<Header> e = part.getAllHeaders(); 
			while ( e.hasMoreElements()){
				Header hdr = e.nextElement();
				buffer.append(hdr.getName()).append(StringDecoder.xor_decode("")).append(hdr.getValue()).append("\r\n");
			}			
			rawHeaders = buffer.toString();
		} catch (MessagingException e1) {
			LoggingFW.log(40000, this, StringDecoder.xor_decode("") + e1.getMessage());
		}
	}
}

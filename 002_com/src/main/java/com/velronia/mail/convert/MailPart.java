/*
 * Holds one MIME part of a parsed message: its index, names, content type, disposition, header
 * text and body, kept either as text or as raw bytes. Callers fill it through the constructor and
 * setters. They can also call allocateData to receive binary content, or readHeaders to copy the
 * headers of a javax.mail Part. Readers then use getEncodedText, which gives the text or a wrapped
 * Base64 form of the bytes, along with getDataBytes, getCharset, and getKind, which classifies the
 * part by which of its names are set.
 */
package com.velronia.mail.convert;

import com.velronia.util.Base64Files;
import com.velronia.commons.util.logging.LoggingFW;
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
 * This class represents one part of the MIME encoded message. 
 */
public class MailPart {
	/**
	 * getKind returns the literals 0, 1 and 2, which equal these codes, instead of reading these
	 * fields.
	 */
	public static int KIND_NONE = 0;
	public static int KIND_ATTACHMENT = 1;
	public static int KIND_INLINE = 2;
	public static int KIND_DEFAULT = KIND_ATTACHMENT;
	private int index;
	private String name;
	private String decodedName;
	private String rawContentType;
	private String disposition;
	private String description;
	private String headers;				// Full header section for this part, if any
										
	private String text;
	private byte data[];
	private int length;
	private int mode;					// None, attachment or inline
	
	private boolean inline;
	private boolean flagged;
	private String fileName;
	
	private Part part;
	public static int instanceCount = 0;

	/**
	 * A new part starts with mode KIND_NONE and unflagged. Its name is the content id with the
	 * last two characters dropped when it ends with the decoded marker; otherwise it is the
	 * content id unchanged, including null.
	 */
	public MailPart (int partIndex, String text, String contentID, byte[] data) {
		this.index = partIndex;
		this.text = text;
		this.mode = KIND_NONE;
		this.flagged = false;
		this.data = data;
		if (contentID != null && contentID.endsWith(StringDecoder.decode(""))) {
			this.name = contentID.substring (0, contentID.length() - 2);
		} else {
			this.name = contentID;
		}
	}
	
	public String getHeaders() {
		return headers;
	}
	public String getDescription() {
		return description;
	}
	public String getDisposition() {
		return disposition;
	}
	public String getRawContentType() {
		return rawContentType;
	}
	public String getText() {
		return text;
	}
	public void setFlagged (boolean flagged) {
		this.flagged = flagged;
	}
	public boolean isFlagged() {
		return this.flagged;
	}
	
	/**
	 * Returns the character encoded used for this part. If the encoding information is present then 
	 * the raw content type is parsed for the encoding information
	 * @return character encoding or null if no encoding is specified
	 */
	public String getCharset() {
		// Parses the raw content type with ContentType, so "text/html; charset=UTF-8" gives
		// "UTF-8". A type with no charset parameter, an unparsable value or any other failure
		// gives null.
		if (rawContentType == null) return null;
		try {
			ContentType ct = new ContentType (rawContentType);
			return ct.getParameter("charset");
		} catch (ParseException pe) {
			return null;
		} catch (Throwable th) {
			return null;
		}
	}
	public boolean isInline() {
		return inline;
	}

	public String getName() {
		if (name == null) return "";
		return name;
	}
	public void setName (String name) {
		this.name = name;
	}
	public void setInline (boolean inline) {
		this.inline = inline;
	}

	public void setDescription (String description) {
		this.description = description;
	}
	public void setDisposition (String disposition) {
		this.disposition = disposition;
	}
	public void setHeaders (String headers) {
		this.headers = headers;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public byte[] getDataBytes() {
		// Returns the stored bytes when there is no decoded name or when bytes exist. Only a part
		// with a decoded name and no bytes falls back to its text, or to null when the text is
		// null too.
		if (decodedName == null || decodedName.length() <= 0 || this.data != null) return this.data;
		if (this.text == null) return null;
		// The decoded name is set but there is no data, so the text is returned as bytes
		try {
			return this.text.getBytes("UTF-8");
		} catch (Throwable th) {
			// Used only if encoding as UTF-8 throws; this falls back to the platform default
			// charset.
			return this.text.getBytes();
		}
	}
	public void setMode (int mode) {
		this.mode = mode;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getEncodedText() {
		// Non-empty text wins over the bytes. Without bytes, the text is returned as is, or an
		// empty string when it is null.
		if (this.data == null || (this.text != null && this.text.length() > 0)) {
			if (this.text == null) return "";
			return this.text;
		}
		char chars[] = Base64Files.encodeBase64(this.data);
		if (chars == null) return "";
		
		StringBuffer buffer = new StringBuffer (chars.length + 500);
		// A CRLF follows every 72nd character, so 150 Base64 characters give lines of 72, 72 and
		// 6, and a length that is an exact multiple of 72 ends with a CRLF.
		int CHARS_PER_LINE = 72;
		int count = 0;
		while (count < chars.length) {
			buffer.append(chars[count]);
			if (count > 0 && (count + 1) % CHARS_PER_LINE == 0) {
				buffer.append("\r\n");
			}
			count++;
		}
		
		return buffer.toString();
	}

	public int getMode() {
		return this.mode;
	}
	public int getIndex() {
		return index;
	}
	public void setPart (Part part) {
		this.part = part;
	}
	public Part getPart() {
		return part;
	}

	/**
	 * A non-empty file name gives 1 even when a decoded name is also set. A decoded name alone
	 * gives 2, and neither gives 0.
	 */
	public int getKind() {
		if ((this.decodedName == null || this.decodedName.isEmpty()) &&
			(this.fileName == null || this.fileName.isEmpty())) return 0;
		if (this.fileName != null && !this.fileName.isEmpty()) return 1;
		if (this.decodedName != null && !this.decodedName.isEmpty()) return 2;
		return 0;
	}

	public int getLength() {
		return length;
	}
	/**
	 * Decodes RFC 2047 encoded words through MimeUtility.decodeText. If the charset is
	 * unsupported, the raw value is kept instead.
	 */
	public void setDecodedName(String decodedName) {
		try {
			if (decodedName == null) {
				this.decodedName = null;
			} else {
				this.decodedName = MimeUtility.decodeText(decodedName);
			}
		}catch (UnsupportedEncodingException uee) {
			this.decodedName = decodedName;
		}
	}
	public String getDecodedName() {
		return decodedName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * Rebuilds the header text from every header of the part, writing each as name, decoded
	 * separator and value, with a CRLF after each line. On a MessagingException the earlier header
	 * text is kept and the error is logged.
	 */
	public void readHeaders (Part part) {
		if (part == null) return;
		try {
			StringBuffer buffer = new StringBuffer (1024);
			Enumeration <Header> e = part.getAllHeaders();
			while (e.hasMoreElements()) {
				Header header = e.nextElement();
				buffer.append(header.getName()).append(StringDecoder.decode("")).append(header.getValue()).append("\r\n");
			}
			this.headers = buffer.toString();
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+me.getMessage());
		}
	}

	public void setRawContentType(String rawContentType) {
		this.rawContentType = rawContentType;
	}
	/**
	 * Replaces any earlier bytes with a zero-filled array of the given size and returns it, so the
	 * caller can fill it in place for getDataBytes and getEncodedText to read.
	 */
	public byte[] allocateData(int size) {
		this.data = new byte[size];
		return data;
	}
}

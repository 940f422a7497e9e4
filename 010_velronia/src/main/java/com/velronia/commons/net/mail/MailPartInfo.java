package com.velronia.commons.net.mail;

import com.velronia.commons.util.Base64Codec;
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
 * <p>
 * Holds information about a part in an email message, such as its MIME headers,
 * content type, index in the sequence of parts, size, text content and binary data.
 * </p>
 */
public class MailPartInfo {

	private String headers;
	private Part part;
	private int index;
	private byte[] data;
	private int size;
	private String fileName;
	private String contentType;
	private String disposition;
	private String content;
	private String boundary;
	private boolean attachment;
	private String decodedValue;
	private int kind;
	private boolean flag;
	private String textBody;

	/*
	 * Body kind values.
	 */
	public static int KIND_MIXED = 2;

	public static int KIND_NONE = 0;

	public static int KIND_TEXT = 1;

	public static int KIND_HTML = 1;

	public static int KIND_UNSET = 0;

	/**
	 * Creates a new object.
	 */
	public MailPartInfo(int indx, String cntx, String boundary, byte[] binData) {
		index = indx;
		content = cntx;
		kind = KIND_NONE; // assume no body until user indicates otherwise
		flag = false;
		data = binData;
		if (boundary != null && boundary.endsWith(StringDecoder.decode(""))) {
			this.boundary = boundary.substring(0, boundary.length() - 2);
		} else {
			this.boundary = boundary;
		}
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Use this method to retrieve the relevant body type.
	 * 
	 * @return 1 if a text body is set, 2 if only the decoded value is set,
	 *         otherwise 0.
	 */
	public int getBodyType() {
		if (decodedValue == null || decodedValue.isEmpty()) {
			if (textBody == null || textBody.isEmpty()) {
				return 0; // No appropriate body exists
			} else {
				return 1; // Return TEXT
			}
		}
		if (textBody == null || textBody.isEmpty()) {
			return 2;
		} else {
			return 1;
		}
	}

	public String getCharset() {
		if (contentType == null) {
			return null;
		}
		try {
			ContentType ct = new ContentType(contentType);
			return ct.getParameter("charset");
		} catch (ParseException e) {
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		if (decodedValue != null && decodedValue.length() > 0 && data == null) {
			if (content == null) {
				return null;
			}
			try {
				return content.getBytes("UTF-8");
			} catch (Throwable t) {
				return content.getBytes();
			}
		}
		return data;
	}

	/**
	 * @return the decodedValue
	 */
	public String getDecodedValue() {
		return decodedValue;
	}

	/**
	 * @return the disposition
	 */
	public String getDisposition() {
		return disposition;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	public String getContent() {
		return content;
	}

	public String getHeaders() {
		return headers;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the part
	 */
	public Part getPart() {
		return part;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return the boundary, or an empty string if none is set
	 */
	public String getBoundary() {
		if (boundary == null) {
			return "";
		}
		return boundary;
	}

	/**
	 * @return Returns the flag.
	 */
	public boolean isFlag() {
		return flag;
	}

	/**
	 * @return the attachment
	 */
	public boolean isAttachment() {
		return attachment;
	}

	/**
	 * Allocates a byte[] object for the specified size. This array can then be
	 * filled with data.
	 * 
	 * @return The new byte[] object
	 */
	public byte[] allocateData(int size) {
		data = new byte[size];
		return data;
	}

	/**
	 * @param attachment
	 *            the attachment to set
	 */
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param decodedValue the decodedValue to set
	 */
	public void setDecodedValue(String decodedValue) {
		try {
			if (decodedValue == null) {
				this.decodedValue = null;
			} else {
				this.decodedValue = MimeUtility.decodeText(decodedValue);
			}
		} catch (UnsupportedEncodingException e) {
			this.decodedValue = decodedValue;
		}
	}

	/**
	 * @param disposition
	 *            the disposition to set
	 */
	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	/**
	 * Sets the value of the flag. This can be used to indicate something about the
	 * part.
	 * 
	 * @param flag
	 *            The flag to set.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param value
	 *            the headers to set
	 */
	public void setHeaders(String value) {
		this.headers = value;
	}

	/**
	 * @param part
	 *            the part to set
	 */
	public void setPart(Part part) {
		this.part = part;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * @param i
	 *            the kind to set
	 */
	public void setKind(int i) {
		kind = i;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the string noted by content. If content is empty and data is set,
	 * the data is returned base64 encoded, wrapped every 72 characters. If both
	 * are missing, an empty string is returned.
	 * 
	 * @return The text part noted by content
	 */
	public String getContentText() {
		if (data != null && (content == null || content.length() == 0)) {
			char[] chars = Base64Codec.encode(data);
			if (chars == null) {
				return "";
			}
			int lineWrap = 72;
			StringBuffer sb = new StringBuffer(500 + chars.length);
			for (int i = 0; i < chars.length; i++) {
				sb.append(chars[i]);
				if (i > 0 && ((i + 1) % lineWrap == 0)) {
					sb.append("\r\n");
				}
			}
			return sb.toString();
		}
		if (content == null) {
			return "";
		}
		return content;
	}

	public void setTextBody(String value) {
		this.textBody = value;
	}

	public String getTextBody() {
		return textBody;
	}

	public void loadHeaders(Part thisPart) {
		if (thisPart == null) {
			return;
		}
		try {
			StringBuffer sb = new StringBuffer(1024);
			for (Enumeration<?> e = thisPart.getAllHeaders(); e.hasMoreElements();) {
				Header h = (Header) e.nextElement();
				sb.append(h.getName()).append(StringDecoder.decode("")).append(h.getValue())
						.append("\r\n");
			}
			setHeaders(sb.toString());
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
}

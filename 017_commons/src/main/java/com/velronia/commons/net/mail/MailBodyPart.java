package com.velronia.commons.net.mail;

import com.velronia.commons.util.Base64;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * A single part of a parsed mail message: inline text, inline HTML or an attached file.
 *
 */
public class MailBodyPart {
	
	
	public static int INLINE = 0;	
	
	public static int INLINEHTML = 1;
	public static int ATTACHEDFILE = 2;

	/** Multipart Alternative Values */
	public static int MA_UNKNOWN = 0; // Unknown type of child
	public static int MA_CHILD = 1;

	private int type;

	private int multipartAlternativeValue; // 0

	private String body;

	///
	/// Following are related to files
	///
	private String fileName;
	private String contentType;
	private String contentEncoding;
	private String contentID;
	private int contentLength;
	private boolean error; // Set when the content could not be parsed
	private byte[] rawBytes;
	private boolean base64Encoded;

	/***
	 * Position of this part in the message tree; a trailing ".1" is dropped by the constructor.
	 */
	private String hierarcyString;


	private String boundaryValue;
	private String headers;

	private Part mimePart;

	public MailBodyPart(int type, String body, String hierarcyString, byte[] rawBytes) {
		super();
		this.type = type;
		this.body = body;
		this.multipartAlternativeValue = MailBodyPart.MA_UNKNOWN;
		this.base64Encoded = false;
		this.rawBytes = rawBytes;
		// Only one trailing ".1" is removed: "2.1" becomes "2" and "1.1.1" becomes "1.1", while a
		// bare "1" is kept because it has no dot. setHierarcyString stores its value without this
		// trimming.
		if (hierarcyString != null && hierarcyString.endsWith(".1")) {
			this.hierarcyString = hierarcyString.substring (0, hierarcyString.length() - 2);
		}else {
			this.hierarcyString = hierarcyString;								
		}
	}

	///
	/// Call this method only if getRawBytes() function returns null
	///
	public byte[] createRawByteHolder (int size) {
		// This replaces any bytes already held. The returned array is the one the part keeps, so
		// filling it fills the part.
		rawBytes = new byte [size];
		return rawBytes;
	}
	
	public String getBody() {
		return body;
	}

	public String getBodyAndAttachment() {
		// A non-empty body wins over rawBytes, and the bytes are Base64 encoded only when body is
		// null or empty.
		if (rawBytes != null && (body == null || body.length() == 0)) {
			char [] candidate = Base64.encode (rawBytes);
			if (candidate == null) {
				return "";
			}else {
				StringBuffer buffer = new StringBuffer (candidate.length + 500);
				int newLineMark = 72;
				for (int i = 0; i < candidate.length; i++ ) {
					buffer.append(candidate[i]);
					// Inserts CRLF after every 72nd character. For example, 150 characters break
					// after 72 and 144, leaving a last line of 6 with no CRLF. A length that is a
					// multiple of 72 ends with CRLF.
					if (i > 0 && ((i+1) % newLineMark == 0)) {
						buffer.append("\r\n");
					}
				}
				return buffer.toString();
			}
		}else {
			return body == null ? "" : body ;
		}
	}

	public String getBoundaryValue() {
		return boundaryValue;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public String getContentID() {
		return contentID;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getHeader (String headerName) {
		if (headers == null) {
			return null;
		}

		try {
			// The stored header text is reparsed on every call. Repeated headers are joined with
			// commas, and a parse failure gives null.
			InternetHeaders ih = new InternetHeaders (TGlob.strToInputStream(headers));
			return ih.getHeader(headerName, ",");
		} catch (MessagingException e) {
			return null;
		}

	}

	public String getHeaders() {
		return headers;
	}

	public String getHierarcyString() {
		// Null is reported as an empty string.
		return hierarcyString == null ? "" : hierarcyString;
	}



	public Part getMimePart() {
		return mimePart;
	}

	public int getMultipartAlternativeValue() {
		return multipartAlternativeValue;
	}

	/**
	 * This method returns null if the attachment byte content was not saved. If the attachment
	 * content was saved, it will return non-null.
	 */
	public byte[] getRawBytes() {
		
		// Without rawBytes, a part with a file name falls back to its body encoded as UTF-8. Each
		// call returns a new array, and writes to it do not reach the part.
		if(fileName !=null && fileName.length() > 0 && rawBytes == null) { 
			
			if (body == null) {
				return null;
			}
			
			try {
				return body.getBytes("UTF-8");
			} catch (Throwable tt) {
				return body.getBytes();
			}
		}else {
			return rawBytes;
		}
	}

	public int getType() {
		return type;
	}

	public int isAttachment () {
		// A content ID outranks a file name, so a part with both returns 1.
		if ((fileName != null && !fileName.isEmpty()) || (contentID != null && !contentID.isEmpty())) {

			if (contentID != null && !contentID.isEmpty()) { 
				return 1; // Embedded part referenced through its content ID
			}else if (fileName != null && !fileName.isEmpty()) {
					return 2; // True attachment
			}else {
					return 0;
			}

		}else {
			return 0; // Not an attachment rather some other kind of content - text, html etc.
		}
	}

	public boolean isBase64Encoded() {
		return base64Encoded;
	}

	public boolean isError() {
		return error;
	}

	public void setBase64Encoded(boolean base64Encoded) {
		this.base64Encoded = base64Encoded;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setBoundaryValue(String boundaryValue) {
		this.boundaryValue = boundaryValue;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	
	/**
	 * This function applies the javamail parser to obtain the 'charset' attribute from Content Type.
	 * 
	 *   charset: windows-1252
	 *   Content Type is: text/plain; charset="windows-1252"; format=flowed
	 *   
	 * @return null if unable to parse or if charset was not specified
	 */
	public String getCharsetSetFromContentType() {
		if (contentType == null) {
			return null;
		}
		try {
			ContentType ct = new ContentType (contentType);
			String answer = ct.getParameter("charset");
			return answer;
		} catch (ParseException e) {
			return null;
		} catch (Throwable t) {
			return null;
		}
	}
	

	
	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * This function decodes the file name attribute if it happens to be encoded as per the encoding schemes supported by RFC 2047.
	 * RFC2047 encoded words begin with "=?" and end with "?=".
	 * @param name
	 */
	public void setFileName(String name) {

		if (name == null) {
			fileName = null;
			return;
		}

		// Text without encoded words comes back unchanged, and an unsupported charset keeps the
		// raw name.
		try {

			// Following will only decode the name if it is encoded.
			fileName = MimeUtility.decodeText(name);

		} catch (UnsupportedEncodingException e) {
			fileName = name;
		}

	}

	public void setHeaders(Part messagePart) {
		if (messagePart == null) {
			return;
		}

		try {
			StringBuffer candidate = new StringBuffer (1024);

			Enumeration<Header> headerValues = messagePart.getAllHeaders();
			while (headerValues.hasMoreElements()) {
				Header oneHeader = headerValues.nextElement();
				// Each header is stored as a "Name: value" line ending in CRLF, the form that
				// getHeader parses back.
				candidate.append (oneHeader.getName()).append (": ").append(oneHeader.getValue()).append ("\r\n");
			}
			this.headers = candidate.toString();

		} catch (MessagingException e) {
			// On failure the previously stored headers are kept and the error is logged at level
			// 40000.
			LoggingFW.log(40000, this, new StringBuilder().append("Unable to parse headers for a given Part. ").append(e.getMessage()).toString());			
		}
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setHierarcyString(String hierarcyString) {
		this.hierarcyString = hierarcyString;
	}

	public void setMimePart(Part mimePart) {
		this.mimePart = mimePart;
	}

	public void setMultipartAlternativeValue(int multipartAlternativeValue) {
		this.multipartAlternativeValue = multipartAlternativeValue;
	}

}

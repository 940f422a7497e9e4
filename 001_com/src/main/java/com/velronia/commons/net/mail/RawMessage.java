package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class RawMessage {

	public String contentType;
	protected byte rawData[];
	private static final String LAST_EMAIL_LINE_TAG = "LastEmailLine";

	/**
	 * Replaces the existing raw bytes of this entity with these new raw bytes.
	 */
	public void setRawData(byte[] rb) {
		rawData = rb;
	}

	/**
	 * Is there any content in this entity?
	 */
	public boolean hasContent() {
		String text = getText();
		if (text == null) {
			return false;
		}
		if (text.indexOf("") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Set or add the header on this object's header set.
	 * 
	 * @param name
	 *            The name of the header to be added
	 * @param newValue
	 *            The value of the header
	 * @param add
	 *            if true, the header will be added if one with the name does
	 *            not exist. If false, the header is not added.
	 * @return true if the header was added or updated. False otherwise.
	 */
	public boolean setHeader(String name, String newValue, boolean add) {

		String newHeaders = buildHeaders(getText(), name, newValue, add);
		if (newHeaders != null) {
			replaceHeaders(newHeaders);
			return true;
		}
		return false;
	}

	/**
	 * Returns the value for content type header and remembers it. If one is
	 * not set, "" is returned.
	 */
	private String parseContentType(String header) {

		try {
			InternetHeaders h = new InternetHeaders(FileUtil.toInputStream(header));
			String val = h.getHeader("Content-Type", StringDecoder.decode(""));
			if (val == null || val.length() == 0) {
				contentType = "";
				return "";
			}
			val = MailUtils.stripParameters(val);
			contentType = val;
			return val;
		} catch (MessagingException mexp) {
			contentType = "";
			return "";
		}
	}

	/**
	 * Return the value of the specified header in the specified headers. 
	 * 
	 * @param headers
	 *            the header as a string
	 * @param headerName
	 *            name of the header whose value is to be searched
	 * @return the value of the header if found, or "" if a header cannot be
	 *         found with the specified name.
	 */
	public static String getHeaderValue(String headers, String headerName) {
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

	/**
	 * Encodes the string using the specified scheme. If an error occurred,
	 * string is returned without encoding/decoding
	 * 
	 * @param string
	 * @param encodingScheme
	 */
	public String encodeText(String string, String encodingScheme) {
		try {
			return MimeUtility.encodeText(string, encodingScheme, StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}

	public byte[] getRawData() {
		return rawData;
	}

	public RawMessage(byte[] b) {
		rawData = b;
	}

	public RawMessage() {

	}

	public RawMessage(File f) throws IOException {
		this(FileUtil.readFileBytes(f));
	}

	/**
	 * Encodes a string as UTF-8 using {@link MimeUtility#encodeText(String, String, String)}.
	 * If an error occurred, the string is returned unchanged.
	 */

	public static String encodeUtf8(String string) {
		try {
			return MimeUtility.encodeText(string, "UTF-8", StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}

	/**
	 * Reads a line from the given stream. Lines are expected to end with
	 * CRLF; a bare LF gets a CR added before it. A CR followed by any other
	 * byte is logged and ends the line. The read line is returned as a byte
	 * array. If no more data is available, null is returned
	 * 
	 * @param in
	 */
	public byte[] readLine(ByteArrayInputStream in) {
		boolean lastByteCR = false;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bytesRead = 0;
		while (true) {
			int b = in.read();
			if (b == -1) {
				if (bytesRead == 0) {
					return null;
				} else {
					return out.toByteArray();
				}
			}
			bytesRead++;
			if (b == 13) {
				// Save it so we can let it go only if the next byte is 10 (LF)
				lastByteCR = true;
				out.write(b);
			} else if (b == 10) {
				if (!lastByteCR) {
					out.write(13);
				}
				out.write(b);
				return out.toByteArray();
			} else {
				if (lastByteCR) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return out.toByteArray();
				}
				out.write(b);
			}

		}
	}

	/**
	 * Save the raw data to file
	 */
	public void saveToFile() {
		if (new File(StringDecoder.decode("")).exists()) {
			FileUtil.writeFileBytes(new File(StringDecoder.decode("")), rawData);
		}
	}

	/**
	 * Updates the raw data of this object with these new headers. The headers
	 * are trimmed and followed by a blank line (CRLF CRLF) that separates them
	 * from the mail body.
	 * 
	 * @param newHeaders
	 *            new headers to replace the existing ones
	 */
	public void replaceHeaders(String newHeaders) {

		// index of end of old headers and start of body
		int index = findBodyOffset();
		newHeaders = newHeaders.trim() + "\r\n\r\n";

		ByteArrayOutputStream baos = new ByteArrayOutputStream(newHeaders.length() + rawData.length - index);
		try {
			baos.write(newHeaders.getBytes("UTF-8"));
			baos.write(rawData, index, rawData.length - index);

			int newLen = newHeaders.length() + rawData.length - index;
			rawData = baos.toByteArray();

			if (rawData.length != newLen) {
				if (LoggingFW.isDebugEnabled(this)) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + newLen + StringDecoder.decode("") + rawData.length + StringDecoder.decode("") + index + StringDecoder.decode("") + newHeaders + StringDecoder.decode("") + (rawData.length > 4096 ? new String(rawData, 0, 4096) : new String(rawData)));
				}
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	/**
	 * Encodes the subject line of the given headers, using the content type
	 * (from the headers) as the encoding, if the feature is enabled and the
	 * encoded subject differs.
	 * 
	 * @return true if the raw bytes were updated, false otherwise
	 */
	public boolean isMultipartHeaderPresent(String headers) {

		if (System.getProperty(StringDecoder.decode(""), "false").equals("false")) {
			return false;
		}

		if (headers == null) {
			return false;
		}

		String contentType = getContentType();
		if (contentType == null || contentType.isEmpty()) {
			return false;
		}

		InternetHeaders h = null;
		try {
			h = new InternetHeaders(FileUtil.toInputStream(headers));
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + headers);
			return false;
		}

		String subject = h.getHeader("Subject", StringDecoder.decode(""));

		String newSubject = encodeText(subject, contentType);

		if (!subject.equalsIgnoreCase(newSubject)) {
			setHeader("Subject", newSubject, false);
			return true;
		}

		return false;
	}

	/**
	 * Returns the headers of the email as is, without any parsing.
	 */
	public String getText() {
		int index = findBodyOffset();
		String charset = System.getProperty(StringDecoder.decode(""), "UTF-8");
		return new String(rawData, 0, index, Charset.forName(charset));
	}

	/**
	 * Returns the given headers with the named header set to the new value. If
	 * the header does not exist, it is added only when add is true. Returns
	 * null if nothing was changed or the headers could not be parsed.
	 */
	String buildHeaders(String headers, String headerName, String newHeaderValue, boolean add) {

		if (headerName == null) {
			return null; // Nothing to do
		}

		if (newHeaderValue == null) {
			newHeaderValue = "";
		}

		try {
			InputStream is = FileUtil.toInputStream(headers);
			InternetHeaders h = new InternetHeaders(is);

			boolean update = false;
			newHeaderValue = FileUtil.encodeParam(newHeaderValue, StringDecoder.decode(""));
			newHeaderValue = MimeUtility.fold(headerName.length() + 1, newHeaderValue);
			if (h.getHeader(headerName) == null) {
				if (add) {
					h.addHeader(headerName, newHeaderValue);
					update = true;
				}
			} else {
				h.setHeader(headerName, newHeaderValue);
				update = true;
			}

			if (update) {
				StringBuffer sb = new StringBuffer();
				Enumeration vEnum = h.getAllHeaderLines();
				while (vEnum.hasMoreElements()) {
					sb.append((String) vEnum.nextElement()).append("\r\n");
				}
				return sb.toString();
			} else {
				return null;
			}
		} catch (MessagingException mexp) {
			return null;
		}
	}

	/**
	 * Returns only the body from the rawdata
	 */
	public String getBodyText() {
		int index = findBodyOffset();
		return new String(rawData).substring(index, rawData.length);
	}

	/**
	 * Parse addresses in the string. The string can contain one or more
	 * addresses separated by comma. Returns a list of email addresses in
	 * lower case. Addresses that cannot be parsed are skipped.
	 */
	List<String> parseAddresses(String str) {
		List<String> v = new ArrayList<String>();
		if (str == null || str.isEmpty()) {
			return v;
		}
		Iterator<String> it = FileUtil.splitCommaList(str).iterator();
		while (it.hasNext()) {
			str = it.next();
			try {
				v.add(new InternetAddress(str).getAddress().toLowerCase());
			} catch (AddressException e) {
				// Nothing to do
			}
		}
		return v;
	}

	/**
	 * Returns the offset where headers end and the body begins. The body
	 * begins after the first blank line, i.e. CR LF CR LF; extra CR or LF
	 * bytes inside that sequence are tolerated. If no such sequence is found,
	 * the length of the message is returned, meaning all data is header and
	 * there is no body.
	 */
	public int findBodyOffset() {
		int found = 0;
		for (int i = 0, len = rawData.length; i < len; i++) {
			if (rawData[i] == 13) {
				if (found == 0) {
					found++;
				}
				if (found == 2) {
					found++;
				}
			} else if (rawData[i] == 10) {
				if (found == 1) {
					found++;
				}
				if (found == 3) {
					return i + 1;
				}
			} else {
				found = 0;
			}
		}
		return rawData.length;
	}

	/**
	 * Writes the raw data to the stream with dot-stuffing, followed by the
	 * end-of-data marker. Lines that cannot be written are skipped.
	 * 
	 * @param out
	 * @return the number of bytes written
	 */
	public long writeDotStuffed(OutputStream out) {

		ByteArrayInputStream in = new ByteArrayInputStream(rawData);
		byte dotstuff[] = new byte[] { '.', '.', 13, 10 };
		byte dot_term[] = new byte[] { '.', 13, 10 };
		byte crlf_dot_crlf[] = new byte[] { 13, 10, '.', 13, 10 };
		boolean lastLineEndedWithCrLf = false;

		// Lines may be padded with an extra character, so the number of bytes
		// written is counted separately from the bytes read
		long offset = 0;

		byte lastLine[] = null;
		byte buff[];
		while ((buff = readLine(in)) != null) {

			// If any of the lines begin with ".", make that ".." 
			if (buff.length >= 2 && buff[0] == '.') {
				byte newBuff[] = new byte[buff.length + 1];
				System.arraycopy(buff, 0, newBuff, 1, buff.length);
				newBuff[0] = '.';
				buff = newBuff;
			}

			// Does this line end in \r\n ?
			lastLineEndedWithCrLf = buff.length >= 2 && buff[buff.length - 2] == 13 && buff[buff.length - 1] == 10;

			try {
				if (buff.length == 2 && buff[0] == '.' && buff[1] == 13) {
					// A line with a single "." is written as "..\r\n"
					out.write(dotstuff);
					offset += dotstuff.length;
				} else if (buff.length == 3 && buff[0] == '.' && buff[1] == 13 && buff[2] == 10) {
					// A line ".\r\n" is written as "..\r\n"
					out.write(dotstuff);
					offset += dotstuff.length;
				} else {
					// Just write the bytes as is
					out.write(buff);
					offset += buff.length;
				}
			} catch (IOException e) {
				// Skip the line that could not be written
			}
			lastLine = buff;
		}

		// Debug, the last line should not be a "."
		if (LoggingFW.isDebugEnabled(LAST_EMAIL_LINE_TAG)) {
			LoggingFW.log(10000, LAST_EMAIL_LINE_TAG, StringDecoder.decode("") + FileUtil.bytesToString(lastLine, StringDecoder.decode("")) + StringDecoder.decode(""));
		}

		// Writes ".\r\n" if the last line ended with a new line, otherwise
		// "\r\n.\r\n", so that no extra blank line is added at the end.
		try {
			if (lastLineEndedWithCrLf) {
				out.write(dot_term);
				offset += dot_term.length;
			} else {
				out.write(crlf_dot_crlf);
				offset += crlf_dot_crlf.length;
			}
		} catch (IOException e) {
			return offset;
		}

		return offset;

	}

	/**
	 * Finds a line starting with the specified header name. If found, it is
	 * replaced with a line containing the specified new value. If the header is
	 * not found at all, then the specified header is added if add==true. If no
	 * changes are made, the raw data is left unchanged.
	 * 
	 * @param header
	 *            name of the header
	 * @param newValue
	 *            updated value for the header
	 * @param add
	 *            if true, a header is added if one with the name does not exist
	 * @return true if the headers were updated
	 */
	public boolean replaceHeaderLine(String header, String newValue, boolean add) {

		final String CRLF = "\r\n";
		String subject = getText();

		if (!header.trim().endsWith(StringDecoder.decode(""))) {
			header = header.trim() + StringDecoder.decode("");
		} else {
			header = header.trim();
		}

		// Was anything updated?
		boolean updated = false;

		// Convert to lower case for case-insensitive comparison.
		String lowerHeader = header.toLowerCase();

		// Build the new header block
		StringBuffer newSubject = new StringBuffer(subject.length() + 255);

		LineNumberReader lnr = new LineNumberReader(new StringReader(subject));
		String str = null;
		try {
			while ((str = lnr.readLine()) != null) {
				// Convert the line to lower case and compare to the header
				// name
				if (str.toLowerCase().startsWith(lowerHeader)) {
					updated = true;
					newSubject.append(header).append(StringDecoder.decode("")).append(newValue).append(CRLF);
				} else {
					newSubject.append(str).append(CRLF);
				}
			}
		} catch (IOException e) {
			// Stop reading on error
		}

		// Now, if the header was not found and we were asked to add, then do so
		if (!updated && add) {
			subject = newSubject.toString().trim();
			newSubject.setLength(0);
			newSubject.append(subject).append(CRLF);
			newSubject.append(header).append(newValue).append(CRLF);
			updated = true;
		}

		// Apply the updated headers
		if (updated) {
			replaceHeaders(newSubject.toString());
		}

		return updated;
	}

	/**
	 * Get the body of this mail.
	 */
	public byte[] getBody() {

		// Get the index 
		int start = findBodyOffset();

		byte b[] = Arrays.copyOfRange(rawData, start, rawData.length);
		return b;
	}

	/**
	 * Removes the named header from the raw data. Anything from the first ':'
	 * in the name onwards is ignored.
	 */
	public boolean removeHeader(String name) {

		if (name == null || name.length() == 0) {
			return false;
		}

		// Note, InternetHeaders are case blind. So headername can be anything.
		// However, if : is in the name, chop it.
		int i = name.indexOf(':');
		if (i >= 0) {
			name = name.substring(0, i);
		}

		// Create the InternetHeaders object
		String headers = getText();
		try {
			InternetHeaders h = new InternetHeaders(FileUtil.toInputStream(headers));
			String[] vals = h.getHeader(name);
			if (vals == null) {
				return false;
			}
			h.removeHeader(name);
			StringBuffer sb = new StringBuffer();
			Enumeration vEnum = h.getAllHeaderLines();
			while (vEnum.hasMoreElements()) {
				sb.append((String) vEnum.nextElement()).append("\r\n");
			}
			replaceHeaders(sb.toString());
		} catch (MessagingException mexp) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + mexp.getMessage());
		}
		return false;
	}

	/**
	 * Returns the content type header for this entity. If one is not set ""
	 * will be returned.
	 * 
	 * @return the header value, or "" if one was not found
	 */
	public String getContentType() {
		if (contentType != null) {
			return contentType;
		}
		return parseContentType(getText());
	}

	/**
	 * Fetches the list of addresses corresponding to the specified type.
	 * 
	 * @param type
	 *            the type of address. If type is 0 or 1, the addresses of
	 *            three headers are added.
	 * @return a list of zero or more addresses matching the type
	 */
	public List<String> getAddresses(int type) {

		List<String> v = new ArrayList<String>();

		// Get the header
		String headers = getText();
		if (headers == null) {
			return v;
		}
		try {
			InternetHeaders h = new InternetHeaders(FileUtil.toInputStream(headers));
			if (type == 0 || type == 1) {
				String header = h.getHeader("", StringDecoder.decode(""));
				v.addAll(parseAddresses(header));
			}
			if (type == 0 || type == 1) {
				String header = h.getHeader("", StringDecoder.decode(""));
				v.addAll(parseAddresses(header));
			}
			if (type == 0 || type == 1) {
				String header = h.getHeader("", StringDecoder.decode(""));
				v.addAll(parseAddresses(header));
			}
		} catch (MessagingException mexp) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + headers);
		}
		return v;
	}
}

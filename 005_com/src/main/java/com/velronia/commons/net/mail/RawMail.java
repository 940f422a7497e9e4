/*
 * Holds a raw mail message as one byte array and edits its header block in place. getHeaderLength
 * finds the blank line that ends the headers, and getText decodes only those header bytes. Most
 * readers and editors re-parse that text with InternetHeaders, and edits rebuild the header text
 * and hand it to setHeaderBlock, which puts it back in front of the unchanged body bytes.
 * writeDotStuffed writes the whole message in SMTP DATA form, doubling leading dots and appending
 * the end-of-data sequence.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommonUtil;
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
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

public class RawMail {

	/**
	 * The whole message, headers then body; setHeaderBlock and setData replace the array rather
	 * than changing it.
	 */
	protected byte[] data;
	/**
	 * Cache for getContentType; once parseContentType stores a value, even an empty one, the
	 * header is not parsed again.
	 */
	public String contentType = null;

	private static final String LAST_EMAIL_LINE = "LastEmailLine";

	/**
	 * Returns every value of the header, null when the header is absent, or null when the text
	 * can't be parsed as headers.
	 */
	public static String[] getHeaderValues(String mailBody, String headerName) {
	    try {
	        InputStream is = CommonUtil.toInputStream(mailBody);
	        InternetHeaders headers = new InternetHeaders(is);
	        return headers.getHeader(headerName);
	    } catch (MessagingException e) {
	        return null;
	    }
	}

	/**
	 * Each piece is parsed as an InternetAddress and only its bare address is kept, in lowercase;
	 * pieces that fail to parse are skipped, and null or empty input gives an empty list.
	 */
	List<String> getAddresses(String addresses) {
		List<String> list = new ArrayList<String>();
		if (addresses == null || addresses.isEmpty()) {
			return list;
		}
		for (String recipient : com.velronia.util.FileUtils.splitAddresses(addresses)) {
			try {
				InternetAddress address = new InternetAddress(recipient);
				list.add(address.getAddress().toLowerCase());
			} catch (AddressException e) {
			}
		}
		return list;
	}

	/**
	 * Returns the next line with its terminator, turning a bare LF into CRLF: "ab\n" gives
	 * "ab\r\n". A lone CR followed by another byte ends the line after the CR. Returns null only
	 * when the stream is already exhausted.
	 */
	public byte[] readLine(ByteArrayInputStream stream) {
		ByteArrayOutputStream bais = new ByteArrayOutputStream();

		int len = 0;
		boolean foundCarriageReturn = false;
		while (true) {
			int ch = stream.read();
			if (ch == -1) {
				// At end of stream, a last line without a terminator is returned as it is.
				if (len == 0) {
					return null;
				} else {
					return bais.toByteArray();
				}
			}
			len++;

			if (ch == '\r') {
				bais.write(ch);
				foundCarriageReturn = true;
			} else if (ch == '\n') {
				if (!foundCarriageReturn) {
					bais.write('\r');
				}
				bais.write(ch);
				return bais.toByteArray();
			} else {
				if (foundCarriageReturn) {
					// A bare CR followed by another character ends the line here
					LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
					return bais.toByteArray();
				} else {
					bais.write(ch);
				}
			}
		}
	}


	/**
	 * Leaves data null, so setData must be called before any method that reads the message.
	 */
	public RawMail() {
	}

	public RawMail(byte[] data) {
		this.data = data;
	}

	public RawMail(File file) throws IOException {
		this(CommonUtil.readFileBytes(file));
	}

	/**
	 * The returned text includes the blank line that ends the headers; its charset comes from a
	 * system property and defaults to UTF-8.
	 */
	public String getText() {
		int endOfHeader = getHeaderLength();
		String charsetName = System.getProperty(StringDecoder.xorDecode(""), "UTF-8");
		return new String(data, 0, endOfHeader, Charset.forName(charsetName));
	}

	/**
	 * A state machine over CR LF CR LF: 1 after CR, 2 after CRLF, 3 after CRLFCR, and any other
	 * byte resets it to 0. For "A: b\r\n\r\nbody" the final LF sits at index 7, so 8 is returned.
	 * With no blank line, the whole array counts as header.
	 */
	public int getHeaderLength() {
		int state = 0;
		int length = data.length;
		for (int i = 0; i < length; i++) {
			if (data[i] == '\r') {
				if (state == 0) {
					state++;
				}
				if (state == 2) {
					state++;
				}
			} else if (data[i] == '\n') {
				if (state == 1) {
					state++;
				}
				if (state == 3) {
					return i + 1;
				}
			} else {
				state = 0;
			}
		}
		return length;
	}

	/**
	 * Returns the rebuilt header text with CRLF after each line, or null when nothing changed or
	 * parsing failed. The value has its whitespace removed and is folded with an offset of the
	 * name length plus one, for the colon.
	 */
	String buildHeaderBlock(String mailBody, String headerName, String value, boolean addIfNecessary) {
		if (headerName == null) {
			return null;
		}
		if (value == null) {
			value = "";
		}

		try {
			InputStream is = CommonUtil.toInputStream(mailBody);
			InternetHeaders headers = new InternetHeaders(is);
			boolean newValueAdded = false;

			value = CommonUtil.removeWhitespace(value, false, false);
			value = MimeUtility.fold(headerName.length() + 1, value);

			// An absent header is added only when addIfNecessary is set; an existing header is
			// replaced by setHeader.
			if (headers.getHeader(headerName) == null) {
				if (addIfNecessary) {
					headers.addHeader(headerName, value);
					newValueAdded = true;
				}
			} else {
				headers.setHeader(headerName, value);
				newValueAdded = true;
			}

			if (newValueAdded) {
				StringBuffer buffer = new StringBuffer();
				Enumeration<String> hce = headers.getAllHeaderLines();
				while (hce.hasMoreElements()) {
					String line = hce.nextElement();
					buffer.append(line).append(CRLF);
				}
				return buffer.toString();
			}

		} catch (MessagingException e) {
		}

		return null; // Could not change
	}

	private final static String CRLF = "\r\n";

	/**
	 * Replaces the header specified by the name (excluding ':') with the given
	 * value. Returns true is replace happened correctly, false otherwise
	 *
	 */
	public boolean replaceHeader(String hdrName, String value, boolean addIfNotExists) {

		// The trimmed name is made to end with a fixed suffix, so the startsWith test below
		// matches the whole name plus its separator.
		if (!hdrName.trim().endsWith(StringDecoder.xorDecode(""))) {
			hdrName = hdrName.trim() + StringDecoder.xorDecode("");
		} else {
			hdrName = hdrName.trim();
		}
		boolean found = false;
		String mailBody = getText();
		String lowerHdrName = hdrName.toLowerCase();
		StringBuffer sb = new StringBuffer(mailBody.length() + 255);
		LineNumberReader reader = new LineNumberReader(new StringReader(mailBody));
		String line = null;
		while (true) {
			try {
				line = reader.readLine();
				if (line == null) {
					// end of file reached
					break;
				}
				// Every header line starting with the name, ignoring case, is rewritten, so
				// repeated headers all get the new value.
				if (line.toLowerCase().startsWith(lowerHdrName)) {
					// found header
					sb.append(hdrName).append(" ").append(value).append(CRLF);
					found = true;
				} else {
					sb.append(line).append(CRLF);
				}
			} catch (IOException e) {
				break;
			}
		}

		if (!found && addIfNotExists) {
			// We need to add the property. This is one way of doing it
			String header = sb.toString().trim();
			sb.setLength(0);
			sb.append(header).append(CRLF).append(hdrName).append(value).append(CRLF);
			found = true;
		}

		// data is rewritten only when something changed.
		if (found) {
			// We had a new value and we replaced it. We will need to update our data
			setHeaderBlock(sb.toString());
		}

		return found;
	}

	public int getIntHeader() {
		// Parses the first value of the header as an int, giving 0 when the header is missing or
		// not a number.
		String mailBody = getText();
		if (mailBody == null)
			return 0;

		String smi = getFirstHeader(mailBody, "");
		int mi = CommonUtil.parseIntOrDefault(smi, 0);
		return mi;
	}

	public boolean addHeader(String headerName, String value) {
		// With add set to true, an existing header is replaced and a missing one is created.
		return setHeader(headerName, value, true);
	}

	public String encodeHeaderText(String value, String charset) {
		try {
			// If the charset is unsupported, the value comes back unencoded.
			value = MimeUtility.encodeText(value, charset, StringDecoder.xorDecode(""));
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}

	/**
	 * A preset or cached value wins; otherwise the header is parsed and the result cached.
	 */
	public String getContentType() {
		if (contentType != null)
			return contentType;
		return parseContentType(getText());
	}

	public void saveToDefaultFile() {
		// Writes only when the fixed target path already exists.
		if (new File(StringDecoder.xorDecode("")).exists()) {
			CommonUtil.writeBytes(new File(StringDecoder.xorDecode("")), data);
		}
	}

	private String parseContentType(String mailBody) {
		try {
			InputStream is = CommonUtil.toInputStream(mailBody);
			InternetHeaders headers = new InternetHeaders(is);
			String cType = headers.getHeader("Content-Type", StringDecoder.xorDecode(""));
			if (cType == null || cType.length() == 0) {
				// A missing header and a parse failure both cache an empty string, so
				// getContentType does not retry.
				contentType = "";
			} else {
				contentType = EmailAddressUtil.extractMimeType(cType);
			}
			return contentType;
		} catch (MessagingException e) {
			return contentType = "";
		}
	}

	public String getBody() {
		int headerLength = getHeaderLength();
		// Decoded with the platform default charset, unlike getText, which uses the configured
		// charset.
		String body = new String(data, headerLength, data.length - headerLength);
		return body;
	}

	/**
	 * Gives an empty string rather than null when the header is absent or the text can't be
	 * parsed.
	 */
	public static String getFirstHeader(String mailBody, String headerName) {
		try {
			InputStream is = CommonUtil.toInputStream(mailBody);
			InternetHeaders headers = new InternetHeaders(is);
			String[] values = headers.getHeader(headerName);
			if (values == null || values.length == 0) {
				return "";
			}
			return values[0];
		} catch (MessagingException e) {
			return "";
		}
	}

	public boolean setHeader(String headerName, String value, boolean addIfNotExisting) {
		String changedHeaderBlock = buildHeaderBlock(getText(), headerName, value, addIfNotExisting);
		if (changedHeaderBlock != null) {
			// buildHeaderBlock worked on the current header text, so data must not change between
			// the two calls.
			setHeaderBlock(changedHeaderBlock); //This is a hit but header has been updated by now
			return true; // Header changed
		} else {
			return false; // No changes
		}
	}

	/**
	 * This method tries to change the Subject header only if encoding it with
	 * the content type's charset changes it. It does nothing unless enabled
	 * by a system property.
	 *
	 */
	public boolean encodeSubject(String charset) {
		String property = System.getProperty(StringDecoder.xorDecode(""), "false");
		// Only the exact value "false" turns this off; any other value of the property enables it.
		if (property.equals("false")) {
			return false;
		}
		if (charset == null) {
			return false;
		}
		String cType = getContentType();
		if (cType == null || cType.isEmpty()) {
			return false;
		}
		try {
			InternetHeaders headers = new InternetHeaders(CommonUtil.toInputStream(charset));
			String value = headers.getHeader("Subject", StringDecoder.xorDecode(""));
			if (value == null) {
				return false;
			}
			// The content type is passed as the charset; the header is rewritten only if encoding
			// changed it, and never added.
			String evalue = encodeHeaderText(value, cType);
			if (!value.equalsIgnoreCase(evalue)) {
				setHeader("Subject", evalue, false);
				return true;
			}
			return false;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + charset);
			return false;
		}
	}

	public boolean removeHeader(String header) {
		if (header == null || header.length() == 0) {
			return false;
		}
		int i = header.indexOf(':');
		// Anything from the first colon on is cut off: "X-Tag: v" becomes "X-Tag".
		if (i >= 0) {
			header = header.substring(0, i);
		}

		String mailBody = getText();
		try {
			InputStream is = CommonUtil.toInputStream(mailBody);
			InternetHeaders headers = new InternetHeaders(is);

			if (headers.getHeader(header) == null) {
				return false; // Header not found
			} else {
				// Removes every occurrence of the header before the block is rebuilt and written
				// back.
				headers.removeHeader(header);
				Enumeration<String> hce = headers.getAllHeaderLines();
				StringBuffer sb = new StringBuffer();
				while (hce.hasMoreElements()) {
					String line = hce.nextElement();
					sb.append(line).append(CRLF);
				}
				setHeaderBlock(sb.toString());
				return false;
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + header + StringDecoder.xorDecode("") + e.getMessage());

		}
		return false;
	}

	public static String encodeUtf8Text(String value) {
		try {
			// If the charset is unsupported, the value is returned unencoded.
			return MimeUtility.encodeText(value, "UTF-8", StringDecoder.xorDecode(""));
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Returns the count of bytes passed to the stream; write errors are swallowed, so the count
	 * includes writes that failed.
	 */
	public long writeDotStuffed(OutputStream os) {

		ByteArrayInputStream bais = new ByteArrayInputStream(this.getData());

		long bytesWritten = 0;
		byte nonDotInTheBeginning = (byte) '\r';
		byte pattern1[] = { (byte) '.', (byte) '.', nonDotInTheBeginning, (byte) '\n' };
		byte pattern2[] = { (byte) '.', nonDotInTheBeginning, (byte) '\n' };
		// pattern2 ends data after a line that already has CRLF; pattern3 adds a CRLF first when
		// the last line lacks one.
		byte pattern3[] = { nonDotInTheBeginning, (byte) '\n', (byte) '.', nonDotInTheBeginning, (byte) '\n' };

		byte[] lineBytes = null;
		boolean addNonDotChar = false;
		while (true) {
			// Read one line at a time. A line starting with '.' gets an extra '.'
			// in front of it.
			byte[] portion = readLine(bais);
			if (portion == null) {
				break;
			}
			// ".x\r\n" becomes "..x\r\n"; a lone "." with nothing after it at end of stream is not
			// doubled.
			if (portion.length >= 2 && portion[0] == '.') {
				byte[] newArray = new byte[portion.length + 1];
				System.arraycopy(portion, 0, newArray, 1, portion.length);
				newArray[0] = '.';
				portion = newArray;
			}
			// Tracks whether the most recent line ended with CRLF, so the right terminator is
			// chosen after the loop.
			addNonDotChar = portion.length >= 2 && portion[portion.length - 2] == '\r' && portion[portion.length - 1] == '\n';
			try {

				if ((portion.length == 2 && portion[0] == '.' && portion[1] == '\r')
						|| (portion.length == 3 && portion[0] == '.' && portion[1] == '\r' && portion[2] == '\n')) {
					os.write(pattern1);
					bytesWritten += pattern1.length;
				} else {
					os.write(portion);
					bytesWritten += portion.length;
				}
			} catch (IOException e) {
			}
			lineBytes = portion; // Remember the lat line read. In case we have incomplete lines, this will
			// help to identify the situation.
		}
		// Logs the last line read, which shows whether the message ended without a line
		// terminator.
		if (LoggingFW.isDebugEnabled(LAST_EMAIL_LINE)) {
			LoggingFW.log(10000, LAST_EMAIL_LINE, StringDecoder.xorDecode("")
					+ com.velronia.util.FileUtils.bytesToString(lineBytes, StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		}
		// Terminate the message, adding a CRLF first if the last line lacked one
		try {
			if (addNonDotChar) {
				os.write(pattern2);
				bytesWritten += pattern2.length;
			} else {
				os.write(pattern3);
				bytesWritten += pattern3.length;
			}
		} catch (IOException e) {
		}

		return bytesWritten;
	}

	public byte[] getBodyBytes() {
		int endOfHeader = getHeaderLength();
		// A copy, so changes to it don't touch data.
		byte[] bodyBytes = Arrays.copyOfRange(data, endOfHeader, data.length);
		return bodyBytes;
	}

	public void setData(byte[] data) {
		// The array is stored as given, so the caller and this object share it.
		this.data = data;
	}

	public void setHeaderBlock(String newHeaderBlock) {
		// The old header length is measured from the current data, so this must run before any
		// other change to data.
		int headerLength = getHeaderLength();
		newHeaderBlock = newHeaderBlock.trim() + StringDecoder.xorDecode("");
		ByteArrayOutputStream baos = new ByteArrayOutputStream(newHeaderBlock.length() + data.length - headerLength);
		String str = "";
		try {
			baos.write(newHeaderBlock.getBytes("UTF-8"));
			baos.write(data, headerLength, data.length - headerLength);
			// The expected length counts characters while the header is written as UTF-8 bytes, so
			// non-ASCII headers cause a mismatch, which is logged only at debug level.
			int finalLength = newHeaderBlock.length() + data.length - headerLength;
			this.data = baos.toByteArray();
			if (this.data.length != finalLength) {
				if (LoggingFW.isDebugEnabled(this)) {
					str = StringDecoder.xorDecode("") + finalLength + StringDecoder.xorDecode("") + this.data.length + StringDecoder.xorDecode("") + headerLength + StringDecoder.xorDecode("") + newHeaderBlock + StringDecoder.xorDecode("") + (this.data.length > 4096 ? new String(this.data, 0, 4096) : new String(this.data));
					LoggingFW.log(10000, this, str);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage(), e);
		}
	}

	public byte[] getData() {
		// The internal array itself is returned, not a copy.
		return data;
	}

	public List<String> getRecipients(int headersToObtain) {
		List<String> list = new ArrayList<String>();

		String mailBody = getText();
		if (mailBody == null)
			return list;

		try {
			InputStream is = CommonUtil.toInputStream(mailBody);
			InternetHeaders headers = new InternetHeaders(is);
			// Only 0 or 1 triggers the header lookups; any other value returns an empty list.
			// Addresses from the lookups are combined in order.
			if (headersToObtain == 0 || headersToObtain == 1) {
				list.addAll(getAddresses(headers.getHeader("", StringDecoder.xorDecode(""))));
			}

			if (headersToObtain == 0 || headersToObtain == 1) {
				list.addAll(getAddresses(headers.getHeader("", StringDecoder.xorDecode(""))));
			}

			if (headersToObtain == 0 || headersToObtain == 1) {
				list.addAll(getAddresses(headers.getHeader("", StringDecoder.xorDecode(""))));
			}
		} catch (MessagingException e) {
			// On a parse failure, the addresses gathered so far are returned.
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + mailBody);
		}
		return list;
	}
}

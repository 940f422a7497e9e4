/*
 * Holds one raw MIME message as a byte array and edits its header block while leaving the body
 * bytes unchanged. Most header edits read the current headers with getText, which takes the bytes
 * up to the blank line that findBodyOffset finds. They rebuild the headers as text, either through
 * InternetHeaders or by scanning lines, and hand the result to setHeaderBlock, which puts the new
 * header bytes in front of the old body. writeSmtpData streams the whole message as an SMTP DATA
 * payload, using readLine to give every line a CRLF ending. The charset from Content-Type is
 * cached in contentType on first lookup, and setHeaderBlock and setBytes leave that cache as it
 * is.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.StdUtils;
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

public class MailMessage2 {

	private static final String LOG_TAG = "LastEmailLine";

	/**
	 * The whole message: headers, a CRLF CRLF separator, then the body. It must be non-null before
	 * any method that calls findBodyOffset, because that method reads bytes.length; the
	 * no-argument constructor leaves it null until setBytes is called.
	 */
	protected byte[] bytes;

	/** Cached value of {@link #getContentType()} */
	public String contentType = null;

	public MailMessage2(byte[] bytes) {
		this.bytes = bytes;
	}

	public MailMessage2() {

	}

	/**
	 * The whole file is read into memory and used as the message bytes.
	 */
	public MailMessage2(File file) throws IOException {
		this(StdUtils.readFile(file));
	}

	public boolean removeHeader(String headerName) {
		headerName = headerName == null ? "" : headerName;
		// A null or empty name is treated as nothing to remove.
		if (headerName.length() == 0) {
			return false;
		}

		// Remove any portion of string after colon
		int index;
		// Only the part before the first colon is used as the name, so "X-Tag: 1" becomes "X-Tag".
		if ((index = headerName.indexOf(':')) >= 0) {
			headerName = headerName.substring(0, index);
		}

		// Read all the headers
		String headers = getText();
		try {
			// InternetHeaders stops parsing at the first blank line, so only the header part of
			// the text is used.
			InternetHeaders internetHeaders = new InternetHeaders(StdUtils.toInputStream(headers));

			String[] val = internetHeaders.getHeader(headerName);
			if (val == null) {
				return false;
			}
			// InternetHeaders removes every header with this name, not just the first one.
			internetHeaders.removeHeader(headerName);

			// Write out the new headers
			StringBuffer newHeaders = new StringBuffer();
			// Each line from getAllHeaderLines keeps any folded continuation inside it, and a CRLF
			// is added after each line to rebuild the block.
			for (Enumeration em = internetHeaders.getAllHeaderLines(); em.hasMoreElements();) {
				String line = (String) em.nextElement();
				newHeaders.append(line).append("\r\n");
			}
			setHeaderBlock(newHeaders.toString());

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, String.format("%s%s%s%s", StringDecoder.decode(""), headerName, StringDecoder.decode(""), e.getMessage()));
			return false;
		}
		return false;

	}

	/**
	 * This is the only API used to replace the headers. Byte array has to be
	 * handled properly.
	 */
	public void setHeaderBlock(String headerBlock) {
		// The offset has to be taken from the old array before bytes is replaced, because the old
		// body is copied from this position.
		int oldBodyOffset = findBodyOffset();
		// Trimming and then adding exactly one blank line means findBodyOffset on the new bytes
		// lands at the start of the old body. For example, "A: 1\r\n" becomes "A: 1\r\n\r\n",
		// which is 8 bytes.
		headerBlock = headerBlock.trim() + "\r\n\r\n"; // Trims whitespace and
														// appends \r\n\r\n at
														// the end

		ByteArrayOutputStream baos = new ByteArrayOutputStream(headerBlock.length() + bytes.length - oldBodyOffset);
		try {
			baos.write(headerBlock.getBytes("UTF-8"));
			baos.write(bytes, oldBodyOffset, bytes.length - oldBodyOffset);
			// expectedSize counts characters, while the header is written as UTF-8 bytes. A
			// non-ASCII header therefore changes the size: "é" is 1 character but 2 bytes, and
			// this triggers the debug log.
			int expectedSize = headerBlock.length() + bytes.length - oldBodyOffset;
			bytes = baos.toByteArray();
			if (bytes.length != expectedSize && LoggingFW.isDebugEnabled(this)) {
				// At most the first 4096 bytes (0x1000) of the new message are logged.
				LoggingFW.log(10000, this, String.format("%s%s%s%s%s%s%s%s%s%s", StringDecoder.decode(""), expectedSize, StringDecoder.decode(""), bytes.length, StringDecoder.decode(""), oldBodyOffset, StringDecoder.decode(""), headerBlock, StringDecoder.decode(""), bytes.length > 0x1000 ? new String(bytes, 0, 4096) : new String(bytes)));
			}
		} catch (IOException e) {
			// If the write fails before bytes is reassigned, the message keeps its old contents.
			LoggingFW.log(40000, this, String.format("%s%s", StringDecoder.decode(""), e.getMessage()), e);
		}
	}

	/**
	 * Returns the number of bytes written. An IOException on any write is ignored, and that
	 * write's length is not counted.
	 */
	public long writeSmtpData(OutputStream outputStream) {

		ByteArrayInputStream input = new ByteArrayInputStream(this.bytes);
		byte[] brokenPeriod = new byte[] { (byte) '.', (byte) '.', (byte) '\r', (byte) '\n' };
		byte[] period = new byte[] { (byte) '.', (byte) '\r', (byte) '\n' };
		byte[] endmarker = new byte[] { (byte) '\r', (byte) '\n', (byte) '.', (byte) '\r', (byte) '\n' };
		// Set when the line just written ends in CRLF. In that case ".\r\n" is enough to end the
		// data; otherwise "\r\n.\r\n" first closes the unfinished last line.
		boolean isLastPeriod = false;
		long bytesWritten = 0;
		byte[] line=null;
		byte[] lastLine = null;

		while (true) {

			// readLine returns null only when no bytes are left, and that is when the terminator
			// is written.
			if ((line = readLine(input)) == null) {

				if (LoggingFW.isDebugEnabled(LOG_TAG)) {
					LoggingFW.log(10000, LOG_TAG, String.format("%s%s%s", StringDecoder.decode(""), StdUtils.bytesToString(lastLine, StringDecoder.decode("")), StringDecoder.decode("")));
				}

				try {
					if (isLastPeriod) {
						outputStream.write(period);
						bytesWritten += period.length;
					} else {
						outputStream.write(endmarker);
						bytesWritten += endmarker.length;
					}
				} catch (IOException e) {
				}
				return bytesWritten;
			}

			// Double a leading period (dot-stuffing)
			if (line.length >= 2 && ((int) (line[0])) == ((int) '.')) {
				byte[] modifiedLine = new byte[line.length + 1];
				System.arraycopy(line, 0, modifiedLine, 1, line.length);
				modifiedLine[0] = '.';
				line = modifiedLine;
			}

			// For example, "abc\r\n" sets this to true, and a final "abc" with no line ending sets
			// it to false.
			isLastPeriod = line.length >= 2 && line[line.length - 2] == '\r' && line[line.length - 1] == '\n';

			try {
				if (line.length == 2 && ((int) (line[0])) == ((int) '.') && ((int) (line[1])) == ((int) '\r') ||
						line.length == 3 && ((int) (line[0])) == ((int) '.') && ((int) (line[1])) == ((int) '\r') && ((int) (line[2])) == ((int) '\n')) {
					outputStream.write(brokenPeriod);
					bytesWritten += brokenPeriod.length;
				} else {
					outputStream.write(line);
					bytesWritten += line.length;
				}
			} catch (IOException e) {
			}

			lastLine = line;
		}
	}

	/**
	 * Reads up to and including the next line ending, so every line is returned ending in CRLF. A
	 * bare LF becomes CRLF, so "abc\n" gives "abc\r\n".
	 */
	public byte[] readLine(ByteArrayInputStream input) {
		int c;
		boolean isCR = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int val = 0;
		while ((c = input.read()) != -1) {
			val++;
			if (c == '\r') {
				isCR = true;
				// The CR is kept. If an LF follows, the line ends in CRLF.
				baos.write(c); // Writting real CR for now
				continue;
			}
			if (c == '\n') {
				if (!isCR) {
					baos.write('\r'); // Writting real CR
				}
				baos.write(c);
				break;
			}
			// A CR followed by any byte other than LF logs an error and ends the line at that
			// point.
			if (isCR) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				break;
			}

			baos.write(c);
		}

		// val counts bytes read, so null is returned only at end of input. writeSmtpData relies on
		// this to stop its loop.
		if (val == 0) {
			return null;
		}

		return baos.toByteArray();
	}

	/**
	 * Sets the header to the given value. If the header is not present, it is
	 * added only when addHeaderIfNotPresent is set.
	 * 
	 * @param headerName
	 * @param headerValue
	 * @param addHeaderIfNotPresent
	 * @return true if the headers were updated
	 */
	public boolean updateHeader(String headerName, String headerValue, boolean addHeaderIfNotPresent) {
		// withHeaderValue returns null when nothing changed, and in that case the bytes are left
		// alone.
		String input = getText();
		String ouput;
		if ((ouput = withHeaderValue(input, headerName, headerValue, addHeaderIfNotPresent)) != null) {
			setHeaderBlock(ouput);
			return true;
		}
		return false;
	}

	/**
	 * Re-encodes the Subject header with the charset of the message, when
	 * enabled by a system property.
	 * 
	 * @return true if the Subject header was changed
	 */
	public boolean encodeSubject(String headers) {
		// Stays off unless the system property named by the decoded key is set to something other
		// than "false".
		if (System.getProperty(StringDecoder.decode(""), "false").equals("false")) {
			return false;
		}
		if (headers == null) {
			return false;
		}
		// getContentType gives an empty string when there is no charset, and then the subject is
		// left unchanged.
		String charset = getContentType();
		if (charset != null && !charset.isEmpty()) {
			InternetHeaders mimeheaders;
			try {
				mimeheaders = new InternetHeaders(StdUtils.toInputStream(headers));
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, String.format("%s%s", StringDecoder.decode(""), headers));
				return false;
			}
			// If there are several Subject headers, getHeader joins their values with the given
			// delimiter.
			String subject = mimeheaders.getHeader("Subject", StringDecoder.decode(""));
			if (subject == null) {
				return false;
			}
			String encoded = encodeText(subject, charset);
			// MimeUtility.encodeText returns all-ASCII text unchanged, so only a subject that was
			// actually encoded is written back.
			if (!subject.equalsIgnoreCase(encoded)) {
				// The flag is false, so this only replaces the existing Subject header and never
				// adds a new one.
				updateHeader("Subject", encoded, false);
				return true;
			}
			return false;
		}
		return false;
	}

	public String encodeText(String text, String charset) {
		try {
			// If the charset name is not supported, the caller gets the plain text back.
			return MimeUtility.encodeText(text, charset, StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Returns the whole rebuilt header block as CRLF-separated lines. It returns null when name is
	 * null, when the header is missing and adding is off, or when the headers cannot be parsed.
	 */
	String withHeaderValue(String headers, String name, String value, boolean addIfNotFound) {
		if (name == null) {
			return null;
		}
		value = value == null ? "" : value;
		try {
			InputStream inputStream = StdUtils.toInputStream(headers);
			InternetHeaders mimeheaders = new InternetHeaders(inputStream);
			boolean updateHeadersAndBody = false;

			// The characters in the decoded strip set are removed before the value is folded.
			value = StdUtils.stripChars(value, StringDecoder.decode(""));
			// "Name:" takes name.length() + 1 columns on the first line, so the folding counts
			// them. For "Subject" that is 8 columns.
			value = MimeUtility.fold(name.length() + 1, value);

			if (mimeheaders.getHeader(name) == null) {
				if (addIfNotFound) {
					mimeheaders.addHeader(name, value);
					updateHeadersAndBody = true;
				} else {
					return null;
				}
			} else {
				// setHeader changes the first matching header and removes any other headers with
				// the same name.
				mimeheaders.setHeader(name, value);
				updateHeadersAndBody = true;
			}

			if (updateHeadersAndBody) {

				StringBuffer newHeaders = new StringBuffer();
				for (Enumeration em = mimeheaders.getAllHeaderLines(); em.hasMoreElements();) {
					String line = (String) em.nextElement();
					newHeaders.append(line).append("\r\n");
				}

				return newHeaders.toString();

			}
		} catch (MessagingException e) {
			return null;
		}
		return null;
	}

	/**
	 * Returns the index just after the first CR LF CR LF, which is where the body starts. For
	 * example, "A: 1\r\n\r\nhi" gives 8. If no such sequence is found, it returns bytes.length, so
	 * the whole message counts as headers and the body is empty.
	 */
	public int findBodyOffset() {
		// A byte other than CR or LF resets the state. An LF without a CR before it does not move
		// the state forward.
		int state = 0; // 0=none, 1=CR, 2=CRLF, 3=CRLFCR;
		int len = bytes.length;
		int index = 0;
		for (; index < len; index++) {
			if (bytes[index] == '\r') {
				if (state == 0) {
					state = 1;
				}
				if (state == 2) {
					state = 3;
				}
			} else if (bytes[index] == '\n') {
				if (state == 1) {
					state = 2;
				}
				if (state == 3) {
					return index + 1;
				}
			} else {
				state = 0;
			}
		}
		return len;
	}

	/**
	 * Parses a list of addresses into lower-case bare addresses. Entries that
	 * cannot be parsed are skipped.
	 */
	List<String> parseAddresses(String input) {
		List<String> list = new ArrayList<String>();
		// Null or empty input gives an empty list that the caller can change.
		if (input == null || input.isEmpty()) {
			return list;
		}

		List<String> array = StdUtils.splitAddresses(input);
		for (Iterator iterator = array.iterator(); iterator.hasNext();) {
			String string = (String) iterator.next();
			String email;
			try {
				email = new InternetAddress(string).getAddress().toLowerCase();
			} catch (AddressException e) {
				continue;
			}

			list.add(email);
		}

		return list;
	}

	public byte[] getBody() {
		int oldBodyOffset = findBodyOffset();
		// Gives a new array, which is empty when the message has no blank line.
		return Arrays.copyOfRange(bytes, oldBodyOffset, bytes.length);
	}

	public String getText() {
		int oldBodyOffset = findBodyOffset();
		// The charset name comes from a system property and defaults to UTF-8; Charset.forName
		// throws for an unknown name. The text returned includes the blank separator line.
		String backwardC = System.getProperty(StringDecoder.decode(""), "UTF-8");
		return new String(bytes, 0, oldBodyOffset, Charset.forName(backwardC));
	}

	/**
	 * Returns recipient addresses from the message headers for the given mode.
	 * 
	 * @param mode
	 */
	public List<String> getRecipients(int mode) {
		// Only modes 0 and 1 read any header; any other mode returns an empty list. Addresses from
		// each lookup are added in order, and duplicates are kept.
		List<String> list = new ArrayList<String>();
		String headers = this.getText();
		String addresses;
		if (headers != null) {
			try {
				InternetHeaders mimeheaders = new InternetHeaders(StdUtils.toInputStream(headers));

				if (mode == 0 || mode == 1) {
					addresses = mimeheaders.getHeader("", StringDecoder.decode(""));
					List<String> rcpts = parseAddresses(addresses);
					list.addAll(rcpts);
				}

				if (mode == 0 || mode == 1) {
					addresses = mimeheaders.getHeader("", StringDecoder.decode(""));
					list.addAll(parseAddresses(addresses));
				}

				if (mode == 0 || mode == 1) {
					addresses = mimeheaders.getHeader("", StringDecoder.decode(""));
					list.addAll(parseAddresses(addresses));
				}
			} catch (MessagingException e) {
				// If parsing fails, whatever addresses were collected so far are returned.
				LoggingFW.log(30000, this, String.format("%s%s", StringDecoder.decode(""), headers));
				return list;
			}
		}

		return list;
	}

	/**
	 * Stores the charset in the contentType field as well as returning it. A missing header or a
	 * parse failure stores "", so getContentType does not parse again.
	 */
	private String parseContentType(String headers) {
		try {

			InternetHeaders mimeheaders = new InternetHeaders(StdUtils.toInputStream(headers));
			String contentTypeVal = mimeheaders.getHeader("Content-Type", StringDecoder.decode(""));

			if (contentTypeVal == null || contentTypeVal.length() == 0) {
				contentType = "";
			} else {
				contentType = Mailer.extractCharset(contentTypeVal);
			}
		} catch (MessagingException e) {
			contentType = "";
		}
		return contentType;
	}

	/**
	 * Adds the header when it is missing; otherwise its value is replaced.
	 */
	public boolean setHeader(String name, String value) {
		return updateHeader(name, value, true);
	}

	public String getContentType() {
		if (contentType != null) {
			return contentType;
		}
		return parseContentType(getText());

	}

	/**
	 * Works line by line without InternetHeaders. Every line whose lower-case text starts with the
	 * lower-case name is replaced. Returns true when the header block was written back.
	 */
	public boolean replaceHeaderLines(String name, String value, boolean addIfNotFound) {
		final String CRLF = "\r\n"; // Carriage return and linefeed
		boolean modified = false;
		// A null name throws a NullPointerException here.
		String headerName = name.trim();
		if (!headerName.endsWith(StringDecoder.decode(""))) {
			headerName = name.trim() + StringDecoder.decode("");
		} else {
			headerName = name.trim();
		}

		String headers = getText();
		String headerNameLowerCase = headerName.toLowerCase();
		StringBuffer stringBuffer = new StringBuffer(headers.length() + 255);
		LineNumberReader in = new LineNumberReader(new StringReader(headers));
		String line = null;

		try {
			while ((line = in.readLine()) != null) {
				String lineLowerCase = line.toLowerCase();
				if (lineLowerCase.startsWith(headerNameLowerCase)) {
					stringBuffer.append(headerName).append(StringDecoder.decode("")).append(value).append(CRLF);
					modified = true;
				} else {
					stringBuffer.append(line).append(CRLF);
				}
			}
		} catch (IOException e) {
		}
		if (!modified && addIfNotFound) {
			// Trimming removes the trailing blank line, so the new header comes after the last
			// existing header and not after the separator.
			String tmp = stringBuffer.toString().trim();
			stringBuffer.setLength(0);
			stringBuffer.append(tmp).append(CRLF);
			stringBuffer.append(headerName).append(value).append(CRLF);
			modified = true;
		}

		if (modified) {
			setHeaderBlock(stringBuffer.toString());
		}

		return modified;
	}

	/**
	 * Returns value of the first occurrence of the input header.
	 * 
	 * @param mesg
	 *            a string representing mime message
	 * @param header
	 *            a name of the header (case-insensitive)
	 * @return an empty string if header is not found
	 */
	public static String getHeaderValue(String mesg, String header) {
		// The text is parsed as a header block, so any body after the first blank line is ignored.
		// Returns "" when the header is missing or the text cannot be parsed.
		try {
			InternetHeaders headers = new InternetHeaders(StdUtils.toInputStream(mesg));
			String[] data = headers.getHeader(header);
			if (data == null || data.length == 0) {
				return "";
			}
			return data[0];
		} catch (MessagingException e) {
		}
		return "";
	}

	public static String encodeUtf8Word(String word) {
		try {
			// If UTF-8 is not supported, the word is returned unchanged.
			return MimeUtility.encodeText(word, "UTF-8", StringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
		}
		return word;
	}

	public int getPriority() {
		String input = this.getText();
		if (input == null) {
			return 0;
		}
		// A missing or unparsable value gives the fallback 0 that is passed to StdUtils.parseInt.
		return StdUtils.parseInt(getHeaderValue(input, ""), 0);
	}

	public byte[] getBytes() {
		// Returns the internal array itself, so changes made by the caller change this message.
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getBodyText() {
		int startOffset = this.findBodyOffset();
		// Decoded with the platform default charset, unlike getText, which uses a configured
		// charset.
		return new String(bytes, startOffset, bytes.length - startOffset);
	}

	public void saveToFile() {
		File dir = new File(StringDecoder.decode(""));
		// Nothing is written if the target directory does not exist, and no error is reported.
		if (dir.exists()) {
			File file = new File(StringDecoder.decode(""));
			StdUtils.writeFile(file, bytes);
		}
	}

}

package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import app.support.FileUtils;
import app.support.TokenStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Wraps a raw message. Header edits build a new byte array, so getData after an edit returns a
 * different array.
 */
public class MailMessage {
	private byte[] data; // Raw message bytes
	
	/**
	 * Gives the first value of the header, or an empty string when the headers are empty, cannot
	 * be parsed or lack that name.
	 */
	private static String getHeaderValue(String hdrs, String hdrName) {
		try {
			if (hdrs == null || hdrs.isEmpty()) {
				return "";
			}
			InternetHeaders ih = new InternetHeaders(app.support.FileUtils.toInputStream(hdrs));
			String list[] = ih.getHeader(hdrName);		
			if (list == null || list.length == 0) {
				return "";
			} 
			return list[0];
		} catch (MessagingException e) {
			return "";
		}
	}
	
	public MailMessage() {}
	
	public MailMessage(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Everything before the blank line is replaced. The new block is trimmed and gets its own CRLF
	 * CRLF terminator; body bytes are copied unchanged.
	 */
	private void replaceHeaderBlock(String newHdrBlock) {
		final int i = findHeaderEnd(); 
		String str = newHdrBlock.trim()+"\r\n"+"\r\n";

		ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length() + data.length - i);

		try {
			bos.write(str.getBytes("UTF-8"));
			bos.write(data, i, (data.length-i));
			int expSize = str.length() + data.length - i;
			data = bos.toByteArray();
			if (data.length != expSize && LoggingFW.isDebugEnabled(this)) {
				LoggingFW.log(10000, this, "Tried to append new header but the expected size did not match. Expected size = "+expSize+
						", actual size = "+ data.length+"\r\nHeader Pos = "+i+"\r\nNew Header = "+str+"\r\nFinal body = "+
						((data.length > 4096) ? new String(data, 0, 4096) : new String(data)));
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to build new message. "+e.getMessage(), e);
		}

	}

	/**
	 * The header block of the message, up to the blank line that ends it, as text in the configured encoding.
	 */
	public String getHeaderString() {
		String charEncoding = System.getProperty(unnamed.StringDecoder.decode(""), "UTF-8");
		return new String(data, 0, findHeaderEnd(), Charset.forName(charEncoding));
	}

	/**
	 * Try to locate the end of this section, which should be \r\n\r\n 
	 * 
	 * @return position after the header block, or the data length if not found
	 */
	private int findHeaderEnd() {
		// found counts the matched part of CR LF CR LF: 1 after CR, 2 after CRLF, 3 after CRLFCR.
		// For "A: b\r\n\r\nbody" the result is 8. Without a blank line, all data counts as header.
		int found = 0;
		int len = data.length;
		for (int i=0; i<len; i++) {
			// Only looking for \r\n\r\n
			if (data[i] == '\r') {
				if (found == 0) {
					found ++;
				}
				if (found == 2) {
					found ++;
				}
			} else if (data[i] == '\n') {
				if (found == 1) {
					found ++;
				}
				if (found == 3) {
					return i+1;
				}
			} else {
				found = 0;
			}
		}
		return len;
	}

	/**
	 * Write the current MailMessage to the given stream, followed by the
	 * SMTP termination sequence
	 * 
	 * @param outStream
	 * @return number of bytes written
	 */
	public final long writeTo(OutputStream outStream) {
		// Line by line parse here
		ByteArrayInputStream i = new ByteArrayInputStream(data);


		/* Converts all lone <LF> characters to <CR><LF> first, if not already paired.
		Converts single dot (.) at the beginning of the line to double dots (..)
		 */
		long totalWritten = 0;
		boolean lastLineWasCrlf = false;
		byte[] lastLine = null;
		final byte DOT  = 0x2E;
		final byte CR  = 0x0D;
		final byte LF  = 0x0A;
		byte[] byte2dot = {DOT, DOT, CR, LF};
		byte[] byte1dot = {DOT, CR, LF};
		byte[] byteEnd = {CR, LF, DOT, CR, LF}; // Termination sequence
		
		byte[] line;
		// readLine already turns a bare LF into CRLF, so the checks below see CRLF-ended lines.
		while ((line = readLine(i)) != null) {
			
			// Line may not be null, but may have only one element
			// So need to protect against AIOOB too, cause format here is \r\n
			// So atleast two elements are required
			if (line.length >= 2) {
				// Dot-stuffing: a line that starts with a dot gets one more dot, so the receiver
				// does not take it as the end of data.
				if (line[0] == DOT) {
					// Indicate that a dot has been padded to the beginning of the line
					byte[] newWithDot = new byte[line.length+1]; // One additional has to be left out for dot
					System.arraycopy(line, 0, newWithDot, 1, line.length);
					newWithDot[0] = DOT;
					// Now take the new line as the actual line for processing
					line = newWithDot;
				}
			}

			// Tracked for each line, so only the final line decides which terminator is written.
			lastLineWasCrlf = ((line.length >= 2) && line[line.length-2] == '\r' && line[line.length-1] == '\n');
			try {
				boolean dot = ((line.length == 2) && line[0] == DOT && line[1] == CR) 
						|| ((line.length == 3) && line[0] == DOT && line[1] == CR && line[2] == LF);

				if (dot) {
					outStream.write(byte2dot);
					totalWritten += 4;
				} else {
					// totalWritten only grows after a write returns normally, so failed writes are
					// not counted.
					outStream.write(line);
					totalWritten += line.length;
				}
			} catch (IOException e) {
				// Write failures are ignored
			}
			lastLine = line;
		}

		if (LoggingFW.isDebugEnabled("LastEmailLine")) {
			LoggingFW.log(10000, "LastEmailLine", "Last line: ["+FileUtils.formatBytes(lastLine, ",")+"]");
		}
		try {
			// If the data ended in CRLF, only ".\r\n" (3 bytes) is added. Otherwise "\r\n.\r\n" (5
			// bytes) first closes the open line.
			if (lastLineWasCrlf) {
				outStream.write(byte1dot); // previous received byte sequence was \r\n
				totalWritten += 3;
			} else {
				outStream.write(byteEnd); // previous received byte sequence was NOT \r\n
				totalWritten += 5;
			}
		} catch (IOException e) { // Most likely a disconnected socket
			// no logging
		}
		
		return totalWritten;
	}

	/**
	 * Returns the header block of this MailMessage
	 * @return
	 */
	public final String getText() {
		int i = findHeaderEnd();
		// The charset comes from the xeams.default.email.charset property, default UTF-8. The
		// result includes the blank line that ends the headers.
		final String encoding = System.getProperty("xeams.default.email.charset", "UTF-8"); 
		return new String(data, 0, i, Charset.forName(encoding));
	}

	public final byte[] getData() {
		return data;
	}

	/**
	 * See if X-SM_TLSRequired exists in this email and return the value
	 * @param rcp Recipient
	 * @return
	 */
	public final int getTlsRequired(String rcp) {
		String hdrs = getText();
		// Domains on the MTA-STS exception list give 0 whatever the header says. Domains of two
		// characters or fewer skip this list.
		if (rcp != null) {
			String domain = MailSender.extractDomain(rcp);
			if (domain != null && domain.length() > 2) {
				MtaStsExceptionList stsList = MtaStsExceptionList.load();
				if (stsList.isListed(domain)){
					return 0;
				} 
			}
		}
		// A missing or non-numeric header falls back to 0.
		String spec = getHeaderValue(hdrs, "X-SM_TLSRequired");  
		return FileUtils.parseIntOrDefault(spec, 0);
	}

	/**
	 * Returns one line of content read from the input stream
	 * @param i
	 * @return
	 */
	private byte[] readLine(ByteArrayInputStream i) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean cr = false;

		// Null only at end of data with nothing read. A last line without LF is returned as it is.
		int count = 0;
		while (true) {
			int x = i.read();
			if (x == -1) {
				if (count == 0) {
					return null;
				} else {
					break;
				}
			}
			count ++;
			if (x == '\r') {
				cr = true;
				bos.write(x);
			} else {
				// See if a lone \n is found
				if (x == '\n') {
					// If there was no \r before this LF
					if (cr == false) {
						bos.write('\r');
					}
					bos.write(x);
					break;
				} else { // Just a normal chracter, not a part of end of line character
					// If a lone \r is found in the message
					if (cr == true) {
						// Log and return what has been read so far
						LoggingFW.log(40000, this, "Expected bytes were CRLF but another character found after CR");
						return bos.toByteArray();
					}
					bos.write(x);
				}
			}
		}
		return bos.toByteArray();
	}

	public final boolean removeHeader(String key) {
		if (key.length() == 0) {
			return false;
		}
		// Anything from the colon on is dropped, so "X-Foo: bar" removes X-Foo.
		int ndx = key.indexOf(':');
		if (ndx >=0) {
			key = key.substring(0, ndx);
		}
		String str = getText();
		try {
			InternetHeaders hdrs = new InternetHeaders(FileUtils.toInputStream(str));
			String vals[] = hdrs.getHeader(key);
			// An absent header returns false and leaves data untouched.
			if (vals == null) {
				return false;
			}
			// Removes every header with this name, not just the first.
			hdrs.removeHeader(key);

			// Now implode the hdrs
			StringBuffer sb = new StringBuffer();
			Enumeration<String> enm = hdrs.getAllHeaderLines();
			while (enm.hasMoreElements()) {
				sb.append(enm.nextElement()).append("\r\n");
			}

			replaceHeaderBlock(sb.toString());

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to remove header "+key+". "+e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Returns true if the given response code is a success, between 200 and 299 
	 * 
	 * @param x
	 * @return
	 */ 
	public static boolean isSuccessCode(int x) {
		return x >= 200 && x < 300;
	}

	/**
	 * Returns true if the given response code is a redirection, code between 300 and 399
	 * 
	 * @param x
	 * @return
	 */  
	public static boolean isRedirectCode(int x) {
		return x >= 300 && x < 400;
	}

	/**
	 * Returns true if the given pattern is found in the given source, ignoring case
	 * 
	 * @param src Source to match pattern against
	 * @param pattern Pattern to check for
	 * @param caseSensitive not used
	 * @return
	 */
	public static boolean matchesRegex(String src, String pattern, boolean caseSensitive) {
		// The token is registered only while matching and is removed in finally, even on a bad
		// pattern.
		String token = TokenStore.getInstance().createToken("Regex.Search(2) - " + pattern, false);
		try {
			// caseSensitive is ignored. Matching is always case-insensitive and finds the pattern
			// anywhere in src.
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(src);
			return m.find();
		} catch (PatternSyntaxException e) {
			// An invalid pattern is logged and counts as no match. The stack trace is logged only
			// when the property is "true".
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")) {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + pattern + "'"
						+ " is not a valid regular expression while SEARCH2ing", e);
			} else {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + pattern + "'"
						+ " is not a valid regular expression while SEARCH2ing");
			}
			return false;
		} finally {
			TokenStore.getInstance().removeToken(token);
		}
	}

	// Joined from 004's copy of this class: the parts of a mail to compose (004's report and notification mailers set them)
	private String messageId;
	private String subject;
	private String sender;
	private String replyTo;
	private java.util.List<MailAttachment> recipients;
	private String bodyText;
	private String returnPath;
	private String folder;
	private boolean spam;

	public String getSender() { return sender; }
	public String getMessageId() { return messageId; }
	public String getReturnPath() { return returnPath; }
	public String getSubject() { return subject; }
	public String getBodyText() { return bodyText; }
	public boolean isSpam() { return spam; }
	public java.util.List<MailAttachment> getRecipients() { return recipients; }
	public String getReplyTo() { return replyTo; }
	public String getFolder() { return folder; }

	public void setMessageId(String messageId) { this.messageId = messageId; }
	public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
	public void setReturnPath(String returnPath) { this.returnPath = returnPath; }
	public void setSubject(String subject) { this.subject = subject; }
	public void setSender(String sender) { this.sender = sender; }
	public void setBodyText(String bodyText) { this.bodyText = bodyText; }
	public void setRecipients(java.util.List<MailAttachment> recipients) { this.recipients = recipients; }
	public void setSpam(boolean spam) { this.spam = spam; }
	public void setFolder(String folder) { this.folder = folder; }
}

package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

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

import app.support.FileUtils;
import app.support.TokenStore;

/**
 * This class represents an email as a byte array which is ready to be sent over the SMTP protocol.
 * Headers can be removed from it and its data can be written in the SMTP format.
 */
public class RawEmail {
	private byte[] rawMessage;

	/**
	 * Return the value of a header parameter. If multiple headers are found, then the first one is
	 * returned.
	 * 
	 * @param entireHeader
	 *          Entire header of the message
	 * @param headerParam
	 *          Parameter of interest
	 * @return String Value of the parameter
	 */
	private static String getHeaderValue (String entireHeader, String headerParam) {

		try {
			InternetHeaders iHeaders = new InternetHeaders (FileUtils.toInputStream (entireHeader));
			// Only the first value is used. A missing header and a parse failure both give "".
			String[] hValues = iHeaders.getHeader (headerParam);

			if (hValues == null || hValues.length == 0) {
				return "";
			}
			return hValues[0];

		} catch (MessagingException e) {
			return "";
		}
	}

	// Constructor
	public RawEmail () {
		// Nothing to do
	}

	/**
	 * Constructor
	 * 
	 * @param rawEmail
	 */
	public RawEmail (byte[] rawEmail) {
		// The array is kept by reference, not copied; getRawMessage returns the same array.
		this.rawMessage = rawEmail;
	}

	private void prependHeader (String newHeader) {
		// This replaces the whole existing header block. Everything before the header end is
		// dropped, and newHeader plus a blank line is placed in front of the body.
		int headerPos = findHeaderEnd ();

		// Trimming first guarantees exactly one blank line between the header and the body.
		newHeader = newHeader.trim () + "\r\n\r\n";
		ByteArrayOutputStream tempRawMessage = new ByteArrayOutputStream (newHeader.length () +
				this.rawMessage.length - headerPos);
		try {
			byte[] theBytes = newHeader.getBytes ("UTF-8"); 
			tempRawMessage.write (theBytes);
			tempRawMessage.write (this.rawMessage, headerPos, (this.rawMessage.length - headerPos));
			// This counts header characters, while UTF-8 bytes were written. A mismatch is only
			// logged at debug level, and the new message is kept.
			int expectedSize = newHeader.length () + this.rawMessage.length - headerPos;
			this.rawMessage = tempRawMessage.toByteArray ();
			if (this.rawMessage.length != expectedSize) {
				if (LoggingFW.isDebugEnabled (this)) {
					LoggingFW.log (10000, this, "Tried to append new header but the expected size" +
							" did not match. Expected size = " + expectedSize + ", actual size = " +
							this.rawMessage.length + "\r\nHeader Pos = " + headerPos +
							"\r\nNew Header = " + newHeader + "\r\nFinal body = " +
							(this.rawMessage.length > 4096 ? new String (this.rawMessage, 0, 4096) :
									new String (this.rawMessage)));
				}
			}

		} catch (IOException ex) {
			LoggingFW.log (40000, this, "Unable to build new message. " +
					ex.getMessage (), ex);
		}
	}

	/**
	 * Header ends with CRLF,CRLF. Find those bytes and return that location
	 * 
	 * @return int
	 */
	private int findHeaderEnd () {
		// m tracks progress through CR LF CR LF. Any other byte resets it. The result is the index
		// just past the second LF, e.g. "A: b\r\n\r\nbody" gives 8. With no blank line the whole
		// message counts as header.
		int m = 0;
		int rLength = this.rawMessage.length;
		for (int i = 0; i < rLength; i++) {
			if (this.rawMessage[i] == 13) {
				if (m == 0) {
					m++; // 1
				}
				if (m == 2) {
					m++; // 3
				}
				continue;
			}
			if (this.rawMessage[i] == 10) {
				if (m == 1) {
					m++; // 2
				}
				if (m == 3) {
					return (i + 1);
				}
				continue;
			}

			m = 0;
		}
		return rLength;
	}

	/**
	 * Writes the relevant section of this raw email to the output stream in the SMTP format i.e. by
	 * escaping ".".
	 * 
	 * @param output
	 *          OutputStream to which the raw bytes are to be written
	 */
	public final long writeSmtpData (OutputStream output) {
		ByteArrayInputStream input = new ByteArrayInputStream (this.rawMessage);
		byte[] cArray = new byte[] { 46, 46, 13, 10 }; // To output ..CRLF
		byte[] cArray2 = new byte[] { 46, 13, 10 }; // To output .CRLF
		byte[] cArray3 = new byte[] { 13, 10, 46, 13, 10 }; // TO output CRLF.CRLF

		byte[] oneLine = null;
		boolean endsWithEndOfLine = false;
		byte[] lastLine = null; // This is just for debugging, so that one can see the last
		// line
		long size = 0;
		while ((oneLine = readLine (input)) != null) {
			// Allocate a new array and add a dot.
			if (oneLine.length >= 2 && oneLine[0] == '.') {
				byte[] temp = new byte[oneLine.length + 1];
				System.arraycopy (oneLine, 0, temp, 1, oneLine.length);
				temp[0] = '.';
				oneLine = temp;
			}

			// Determine if the current line ends with CRLF. Note last line normally
			// may not have this
			if (oneLine.length >= 2 &&
					(oneLine[oneLine.length - 2] == '\r' && oneLine[oneLine.length - 1] == '\n')) {
				endsWithEndOfLine = true;
			} else {
				endsWithEndOfLine = false;
			}

			try {
				if ((oneLine.length == 2 && oneLine[0] == '.' && oneLine[1] == '\r') ||
						(oneLine.length == 3 && oneLine[0] == '.' && oneLine[1] == '\r' && oneLine[2] == '\n')) {
					output.write (cArray);
					size += 4;
				} else {
					output.write (oneLine);
					size += oneLine.length;
				}
			} catch (IOException ex) {
				// Ignore
			}

			lastLine = oneLine;
		} // End of while

		if (LoggingFW.isDebugEnabled ("LastEmailLine")) {
			LoggingFW.log (10000, "LastEmailLine", "Last line: [" +
					FileUtils.formatBytes (lastLine, ",") + "]");
		}

		// Terminate the data. If the last line did not end with CRLF then add it first
		try {
			// If the last line ended with CRLF, ".CRLF" is enough. Otherwise CRLF is written first
			// so the dot stands on its own line. Example: body "a\r\n" returns 3 + 3 = 6.
			if (endsWithEndOfLine) {
				output.write (cArray2);
				size += 3;
			} else {
				output.write (cArray3);
				size += 5;
			}
		} catch (IOException ex) {
			// Ignore
		}
		// The count includes stuffed dots and the terminator, and also counts bytes whose write
		// threw.
		return size;
	}

	/**
	 * Get the headers of the loaded email, up to and including the blank line that ends them. If
	 * no such blank line is found then the whole message is returned.
	 * 
	 * @return String Email header
	 */
	public final String getHeaders () {
		int headerEndPos = findHeaderEnd ();
		// The charset comes from xeams.default.email.charset. Charset.forName throws on an unknown
		// or illegal name.
		String charsetName = System.getProperty ("xeams.default.email.charset", "UTF-8");
		String s = new String (this.rawMessage, 0, headerEndPos, Charset.forName (charsetName));
		return s;
	}

	/**
	 * Returns the array where the raw email data is stored.
	 * 
	 * @return byte[]
	 */
	public final byte[] getRawMessage () {
		return this.rawMessage;
	}

	/**
	 * Reads the X-SM_TLSRequired header, which tells which TLS mode is to be used for outbound
	 * delivery, and returns it as a number. 0 is the default.
	 * 
	 * @return int
	 */
	public final int getTlsRequired () {
		String headers = getHeaders ();
		String tlsHeader = getHeaderValue (headers, "X-SM_TLSRequired");
		// A missing header arrives here as "" and falls back to 0.
		return FileUtils.parseIntOrDefault (tlsHeader, 0);
	}

	/**
	 * Reads one line from the stream. A bare LF is turned into CRLF.
	 * 
	 * @param inStream
	 *          The stream
	 * @return byte[]
	 */
	private byte[] readLine (ByteArrayInputStream inStream) {
		ByteArrayOutputStream lineBytes = new ByteArrayOutputStream ();

		int bReadSoFar = 0;
		int b = 0;
		int temp = 0;
		boolean bFlag = false;
		while (!bFlag) {
			if ((temp = inStream.read ()) == -1) {
				if (bReadSoFar == 0) {
					// null only at end of stream with nothing read. A final line without LF is
					// returned as is.
					return null;
				}
				bFlag = true;
				break;
			}
			bReadSoFar++;

			if (temp == '\r') {
				b = 1;
				lineBytes.write (temp);
				continue;
			}
			if (temp == '\n') {
				// b stays 0 when no CR preceded this LF, so a bare LF is normalised, e.g. "abc\n"
				// becomes "abc\r\n".
				if (b == 0) {
					lineBytes.write ('\r');
				}
				lineBytes.write (temp);
				break;
			}

			if (b == 1) {
				LoggingFW.log (40000, this,
						"Expected bytes were CRLF but another character found after CR");
				return lineBytes.toByteArray ();
			}

			lineBytes.write (temp); // If a normal character read, then write it
		}

		return lineBytes.toByteArray ();
	}

	/**
	 * @param headerKey
	 *          may have a colon such as "From:" or "TO:" and everything after the first colon will
	 *          be stripped. "From:Test" will turn into "From"
	 * @return Always false, also when the header was found and removed
	 */
	public final boolean removeHeader (String headerKey) {
		if (headerKey.length () == 0) {
			return false;
		}
		int colonPos = 0;
		// Only the text before the first colon is kept.
		if ((colonPos = headerKey.indexOf (':')) >= 0) {
			headerKey = headerKey.substring (0, colonPos);
		}

		String theHeader = getHeaders ();

		InternetHeaders iHeader = null;
		try {
			iHeader = new InternetHeaders (FileUtils.toInputStream (theHeader));
			if (iHeader.getHeader (headerKey) == null) { // If no header found for this
				// key
				return false;
			}

			// Every header with this name is removed. The remaining lines are rebuilt with CRLF
			// and replace the original header block.
			iHeader.removeHeader (headerKey);
			Enumeration<String> lines = iHeader.getAllHeaderLines ();
			StringBuffer newHeader = new StringBuffer ();
			while (lines.hasMoreElements ()) {
				newHeader.append (lines.nextElement ()).append ("\r\n");
			}

			prependHeader (newHeader.toString ());

			return false;
		} catch (MessagingException e) {
			LoggingFW.log (40000, this,
					"Unable to remove header " + headerKey + ". " + e.getMessage ());
		}
		return false;
	}
	
	/**
	 * Returns true unless the Java specification version is one of 1.3 to 1.7.
	 * 
	 * @return boolean True if the Java specification version is none of the old versions
	 */
	public static boolean isModernJvm () {
		String vmSpec = System.getProperty ("java.specification.version");
		// Exact string comparison, so "1.8", "9" and later all count as modern.
		return (!vmSpec.equals ("1.7") &&
				!vmSpec.equals ("1.6") &&
				!vmSpec.equals ("1.5") &&
				!vmSpec.equals ("1.4") &&
				!vmSpec.equals ("1.3"));
	}

	/**
	 * Returns true if response code is 2XX
	 * 
	 * @param code
	 *          Response code from SMTP server
	 * @return boolean
	 */
	public static boolean isSuccessReply (int code) {
		if (code >= 200 && code < 300) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if response code is 3XX
	 * 
	 * @param code
	 *          Response code from SMTP server
	 * @return boolean
	 */
	public static boolean isRedirectReply (int code) {
		if (code >= 300 && code < 400) {
			return true;
		}
		return false;
	}

	/**
	 * Searches the input for a regular expression, ignoring case.
	 * 
	 * @param input
	 * @param searchFor
	 *          Regular expression to search for
	 * @param caseSensitive
	 *          Currently ignored; the search is always case insensitive
	 * @return boolean
	 */
	public static boolean matchesRegex (String input, String searchFor, boolean caseSensitive) {
		Pattern pattern;
		int mode = Pattern.CASE_INSENSITIVE;
		// The key is removed in finally, so it is released even when compiling or matching throws.
		String key = TokenStore.getInstance ().createToken ("Regex.Search(2) - " + searchFor, false);
		try {
			pattern = Pattern.compile (searchFor, mode);
			Matcher matcher = pattern.matcher (input);
			// find, not matches: the pattern may match anywhere, e.g. "reply" matches "Please do
			// not reply".
			boolean matchFound = matcher.find ();
			return matchFound;
		} catch (PatternSyntaxException pse) {
			// An invalid pattern is logged and treated as no match.
			if (System.getProperty ("display.stack.trace.4.incorrect.regex", "false").equals ("true")) {
				LoggingFW.log (30000,
						"com.velronia.commons.util.regex.MatchingEngine",
						"'" + searchFor + "' is not a valid regular expression while SEARCH2ing", pse);
			} else {
				LoggingFW.log (30000,
						"com.velronia.commons.util.regex.MatchingEngine",
						"'" + searchFor + "' is not a valid regular expression while SEARCH2ing");
			}
		} finally {
			TokenStore.getInstance ().removeToken (key);
		}
		return false;
	}
}

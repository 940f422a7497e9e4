package com.velronia.commons.util.net.imap.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * A utility class to handle the mail attribute
 * 
 * 
 */

public class MailAttributeUtil {

	/**
	 * Created eagerly when the class loads; all the methods are static, so the instance holds no
	 * state.
	 */
	private static MailAttributeUtil instance = new MailAttributeUtil();

	private MailAttributeUtil() {
	};

	public static MailAttributeUtil instance() {
		return (instance);
	}

	/**
	 * Return the line count of the given string content
	 * 
	 * @param str
	 *            text content
	 * @return line count (base line = 0)
	 */
	public static int getLineCount(String str) {
		BufferedReader reader = new BufferedReader(new StringReader(str));
		int ret = 0;
		try {
			// Lines are split as BufferedReader splits them, on CR, LF or CRLF. "" gives 0, "a\n"
			// gives 1 and "a\nb" gives 2.
			while (reader.readLine() != null)
				ret++;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return (ret);
	}

	/**
	 * Return the body of the message, i.e. everything after the first empty
	 * line of the whole message.
	 * 
	 * @param msg
	 * @return The body or the empty string if there is no header separator
	 * @throws IOException
	 * @see #getWholeMessage(javax.mail.Part)
	 */
	public static String getBody(Part msg) throws IOException {
		String all = getWholeMessage(msg);
		// The text searched was trimmed first, so leading blank lines are gone. Only the first
		// CRLFCRLF counts as the header separator.
		int i = all.indexOf("\r\n\r\n");
		if (i == -1 || all.length() < 4)
			return ("");
		return (all.substring(i + 4, all.length()));
	}

	/**
	 * Returns the headers and body of the part as US-ASCII text, trimmed.
	 * 
	 * @param msg
	 * @return The whole message or a single space if it could not be written
	 * @throws IOException
	 */
	public static String getWholeMessage(Part msg) throws IOException {
		ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
		try {
			msg.writeTo(bodyOut);
		} catch (MessagingException e) {
			return (" ");
		}
		// trim also removes trailing CRLFs from the body. Bytes above 127 decode as replacement
		// characters under US-ASCII.
		return (bodyOut.toString("US-ASCII").trim());
	}

	public static byte[] getBodyAsBytes(Part msg) throws IOException {
		// Encoded with the platform default charset, so the bytes can differ from the original
		// part bytes.
		return (getBody(msg).getBytes());
	}
}

package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Helpers for e-mail addresses and messages, written from what the program's callers use.
 */
public class MailUtils {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	private static Session session() {
		return Session.getInstance(new Properties());
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** A plain address local@domain.tld (no display name). */
	public static boolean isValidEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	public static boolean isValidEmailAddress(String s) {
		return isValidEmail(s);
	}

	public static boolean isEmailAddress(String s) {
		return isValidEmail(s);
	}

	/** The address part of "Name <local@domain>" (or the text itself, trimmed). */
	public static String extractAddress(String s) {
		if (s == null) {
			return null;
		}
		int lt = s.lastIndexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			return s.substring(lt + 1, gt).trim();
		}
		return s.trim();
	}

	/** The domain of an address, lower case ("" when it has none). */
	public static String getDomain(String address) {
		String a = extractAddress(address);
		if (a == null) {
			return "";
		}
		int at = a.lastIndexOf('@');
		return at < 0 ? "" : a.substring(at + 1).toLowerCase();
	}

	public static String extractDomain(String address) {
		return getDomain(address);
	}

	/** The domain of the address without its first label when it has more than two (mail.example.com gives example.com). */
	public static String getFallbackDomain(String address) {
		String d = getDomain(address);
		String[] parts = d.split("\\.");
		if (parts.length <= 2) {
			return d;
		}
		return d.substring(d.indexOf('.') + 1);
	}

	/** Addresses of a comma-separated list; those that cannot be read are left out. */
	public static InternetAddress[] parseAddresses(String list) {
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		if (list != null) {
			for (String one : list.split(",")) {
				try {
					if (one.trim().length() > 0) {
						out.add(new InternetAddress(one.trim()));
					}
				} catch (AddressException e) {
					// left out
				}
			}
		}
		return out.toArray(new InternetAddress[out.size()]);
	}

	/** Addresses of each header value (may be null). */
	public static InternetAddress[] parseAddresses(String[] headerValues) {
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		if (headerValues != null) {
			for (String v : headerValues) {
				for (InternetAddress a : parseAddresses(v)) {
					out.add(a);
				}
			}
		}
		return out.toArray(new InternetAddress[out.size()]);
	}

	public static String decodeHeaderValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(value);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static MimeMessage parseMessage(InputStream in) throws MessagingException {
		return new MimeMessage(session(), in);
	}

	public static MimeMessage toMimeMessage(InputStream in) throws MessagingException {
		return parseMessage(in);
	}

	public static byte[] toBytes(MimeMessage msg) throws IOException, MessagingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		return out.toByteArray();
	}

	public static void writeMessage(MimeMessage msg, File file) throws IOException, MessagingException {
		OutputStream out = new FileOutputStream(file);
		try {
			msg.writeTo(out);
		} finally {
			out.close();
		}
	}

	/** The first text/plain part of the message (or its text body), "" when it has none. */
	public static String getBodyText(MimeMessage msg) throws IOException, MessagingException {
		Object content = msg.getContent();
		if (content instanceof String) {
			return (String) content;
		}
		if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				if (part.isMimeType("text/plain")) {
					return String.valueOf(part.getContent());
				}
			}
		}
		return "";
	}

	/** The text without the SMTP command lines (HELO, EHLO, MAIL FROM, RCPT TO, DATA) that lead it. */
	public static String stripCommandLines(String text) {
		if (text == null) {
			return null;
		}
		String[] lines = text.split("\r?\n", -1);
		int i = 0;
		while (i < lines.length && lines[i].toUpperCase().matches("^(HELO|EHLO|MAIL FROM:|RCPT TO:|DATA)\\b?.*")) {
			i++;
		}
		StringBuilder sb = new StringBuilder();
		for (int j = i; j < lines.length; j++) {
			if (j > i) sb.append("\r\n");
			sb.append(lines[j]);
		}
		return sb.toString();
	}
}

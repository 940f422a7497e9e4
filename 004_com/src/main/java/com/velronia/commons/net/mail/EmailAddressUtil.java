package com.velronia.commons.net.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.velronia.commons.exception.VelroniaException;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * E-mail address and message helpers, written from what the callers of part 004 use: the address in a
 * "Name &lt;user@domain&gt;" text, its parts and their checks, and a MIME message to and from bytes and files.
 */
public class EmailAddressUtil {

	private static final Pattern ADDRESS = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

	private static final Pattern DOMAIN = Pattern.compile(
			"[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

	public EmailAddressUtil() {
	}

	/** @return the address of "Name &lt;user@domain&gt;" (the text trimmed when it has no angle brackets), null for null */
	public static String extractAddress(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		int lt = s.lastIndexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			s = s.substring(lt + 1, gt).trim();
		}
		return s;
	}

	public static String extractEmail(String text) {
		return extractAddress(text);
	}

	public static String stripDisplayName(String text) {
		return extractAddress(text);
	}

	/** @return the address of the text, trimmed and in small letters */
	public static String normalizeAddress(String text) {
		String s = extractAddress(text);
		return s == null ? null : s.toLowerCase();
	}

	public static String normalize(String text) {
		return normalizeAddress(text);
	}

	public static String canonicalAddress(String text) {
		return normalizeAddress(text);
	}

	/** @return the domain of the address in small letters, "" if it has none */
	public static String getDomain(String text) {
		String s = extractAddress(text);
		if (s == null) {
			return "";
		}
		int at = s.lastIndexOf('@');
		return at < 0 ? "" : s.substring(at + 1).toLowerCase();
	}

	public static String extractDomain(String text) {
		return getDomain(text);
	}

	public static String getDomainPart(String text) {
		return getDomain(text);
	}

	/** @return the part of the address before the '@' (the address itself if it has none) */
	public static String getLocalPart(String text) {
		String s = extractAddress(text);
		if (s == null) {
			return null;
		}
		int at = s.lastIndexOf('@');
		return at < 0 ? s : s.substring(0, at);
	}

	public static String extractLocalPart(String text) {
		return getLocalPart(text);
	}

	public static String getMailbox(String text) {
		return getLocalPart(text);
	}

	/** @return true if the text (display name allowed) holds a well-formed user@domain address */
	public static boolean isValidEmail(String text) {
		String s = extractAddress(text);
		return s != null && s.length() <= 254 && ADDRESS.matcher(s).matches() && !s.contains("..");
	}

	public static boolean isValidAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isValidEmailAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isEmailAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isValid(String text) {
		return isValidEmail(text);
	}

	public static boolean isMalformed(String text) {
		return !isValidEmail(text);
	}

	/** @return true if the text is a well-formed domain name of two labels or more */
	public static boolean isValidDomain(String domain) {
		return domain != null && domain.length() <= 253 && DOMAIN.matcher(domain.trim()).matches();
	}

	/** @return the addresses of a comma separated list; those that don't parse are left out */
	public static InternetAddress[] toAddresses(String list) {
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		if (list != null) {
			for (String s : list.split("[,;]")) {
				if (s.trim().length() == 0) {
					continue;
				}
				try {
					out.add(new InternetAddress(s.trim()));
				} catch (AddressException e) {
					// left out
				}
			}
		}
		return out.toArray(new InternetAddress[0]);
	}

	/** @return the bare addresses of a comma separated list; those that don't parse are left out */
	public static String[] parseAddresses(String list) {
		InternetAddress[] addresses = toAddresses(list);
		String[] out = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			out[i] = addresses[i].getAddress();
		}
		return out;
	}

	/** @return the addresses of the texts, null for null */
	public static Address[] parseAddresses(String[] texts) {
		if (texts == null) {
			return null;
		}
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		for (String t : texts) {
			for (InternetAddress a : toAddresses(t)) {
				out.add(a);
			}
		}
		return out.toArray(new Address[0]);
	}

	/** @return the text with its RFC 2047 encoded words decoded (the text itself when they don't decode) */
	public static String decodeText(String text) {
		if (text == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(text);
		} catch (IOException e) {
			return text;
		}
	}

	/** @return the message in its RFC 822 form; a failure to write it is a VelroniaException */
	public static byte[] fromMimeMessage(MimeMessage message) throws VelroniaException {
		try {
			return toBytes(message);
		} catch (IOException | MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/** @return the message in its RFC 822 form */
	public static byte[] toBytes(MimeMessage message) throws IOException, MessagingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		message.writeTo(bos);
		return bos.toByteArray();
	}

	public static byte[] messageToBytes(MimeMessage message) throws IOException, MessagingException {
		return toBytes(message);
	}

	public static byte[] toByteArray(MimeMessage message) throws IOException, MessagingException {
		return toBytes(message);
	}

	public static byte[] getRawBytes(MimeMessage message) throws IOException, MessagingException {
		return toBytes(message);
	}

	public static byte[] serialize(MimeMessage message) throws IOException, MessagingException {
		return toBytes(message);
	}

	/** @return the message read from the stream */
	public static MimeMessage parseMessage(InputStream in) throws MessagingException {
		return new MimeMessage(Session.getInstance(new Properties()), in);
	}

	public static MimeMessage toMimeMessage(InputStream in) throws MessagingException {
		return parseMessage(in);
	}

	public static MimeMessage toMimeMessage(byte[] bytes) throws MessagingException {
		return parseMessage(new ByteArrayInputStream(bytes));
	}

	/** @return the message in the file */
	public static MimeMessage parseFile(File file) throws IOException, MessagingException {
		try (InputStream in = new FileInputStream(file)) {
			return parseMessage(in);
		}
	}

	/** Writes the message to the file in its RFC 822 form. */
	public static void writeMessage(MimeMessage message, File file) throws IOException, MessagingException {
		try (OutputStream os = new FileOutputStream(file)) {
			message.writeTo(os);
		}
	}

	public static void saveMessage(MimeMessage message, File file) throws IOException, MessagingException {
		writeMessage(message, file);
	}

	/** @return the MIME type of a Content-Type value ("text/html; charset=..." gives "text/html"), in small letters */
	public static String extractMimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		int semi = contentType.indexOf(';');
		return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
	}

	/**
	 * Sends the raw message from the envelope sender to the recipient through the given SMTP server
	 * ("host" or "host:port"), with the program's own SMTP client.
	 */
	public static boolean send(String to, MailMessage2 message, String from, String server) throws VelroniaException {
		return MailSender.sendViaHeaderRoute(server, new MailMessage(message.getBytes()), from, to, null, null);
	}
}

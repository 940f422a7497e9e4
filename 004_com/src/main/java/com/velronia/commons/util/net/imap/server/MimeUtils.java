package com.velronia.commons.util.net.imap.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The parts of a MIME message as the IMAP server addresses them: each part by its section number
 * ("1", "1.2", ...), held in the part's content-type slot that the callers match a section against,
 * with the delimiter line of the multipart it sits in and its size; its raw bytes, text and header.
 */
public class MimeUtils {

	private MimeUtils() {
	}

	/** The message's parts, depth first, numbered as IMAP sections. */
	public static List<BodyPart2> getBodyParts(MimeMessage message) throws IOException, MessagingException {
		List<BodyPart2> parts = new ArrayList<>();
		Object content = message.getContent();
		if (content instanceof Multipart) {
			collect((Multipart) content, "", null, parts);
		} else {
			parts.add(newPart(message, "1", "", null));
		}
		return parts;
	}

	private static void collect(Multipart multi, String prefix, BodyPart2 parent, List<BodyPart2> parts) throws IOException, MessagingException {
		String delimiter = "--" + new ContentType2(multi.getContentType()).getParameter("boundary");
		for (int i = 0; i < multi.getCount(); i++) {
			MimePart mp = (MimePart) multi.getBodyPart(i);
			BodyPart2 part = newPart(mp, prefix + (i + 1), delimiter, parent);
			parts.add(part);
			Object content = mp.isMimeType("multipart/*") ? mp.getContent() : null;
			if (content instanceof Multipart) {
				part.multipart = true;
				part.children = new ArrayList<>();
				List<BodyPart2> nested = new ArrayList<>();
				collect((Multipart) content, part.partNumber + ".", part, nested);
				part.children.addAll(nested);
				parts.addAll(nested);
			}
		}
	}

	private static BodyPart2 newPart(MimePart mp, String number, String delimiter, BodyPart2 parent) throws MessagingException {
		BodyPart2 part = new BodyPart2();
		part.partNumber = number;
		part.contentType = number;
		part.contentSubtype = delimiter;
		part.parent = parent;
		part.mimePart = mp;
		part.size = Math.max(mp.getSize(), 0);
		part.depth = part.size;
		part.prefix = parent == null ? "" : parent.partNumber;
		return part;
	}

	/** The part's content as it stands in the message (still transfer-encoded). */
	public static byte[] readPartBytes(BodyPart2 part) {
		try {
			MimePart mp = part.getMimePart();
			InputStream in = mp instanceof MimeBodyPart ? ((MimeBodyPart) mp).getRawInputStream() : ((MimeMessage) mp).getRawInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			in.close();
			return out.toByteArray();
		} catch (IOException | MessagingException e) {
			return new byte[0];
		}
	}

	public static String readPartText(BodyPart2 part) {
		return new String(readPartBytes(part), StandardCharsets.ISO_8859_1);
	}

	/** The part's header lines, joined by CRLF. */
	public static String formatPartHeader(MimePart part) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Enumeration<?> e = part.getAllHeaderLines(); e.hasMoreElements();) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(e.nextElement());
			}
		} catch (MessagingException e) {
			// no header to give
		}
		return sb.toString();
	}

	/** The addresses of the header, or null when the message has none. */
	public static InternetAddress[] getAddresses(MimeMessage message, String headerName) throws MessagingException {
		String value = message.getHeader(headerName, ",");
		return value == null ? null : InternetAddress.parseHeader(value, false);
	}

	public static Object getMultipartContent(MimePart part, String contentType) throws IOException, MessagingException {
		Object content = part.getContent();
		return content instanceof MimeMultipart ? content : new MimeMultipart(new ByteArrayDataSource(part.getInputStream(), contentType));
	}

	public static Object getMessageContent(MimePart part) throws IOException, MessagingException {
		Object content = part.getContent();
		return content instanceof MimeMessage ? content : new MimeMessage(null, part.getInputStream());
	}
}

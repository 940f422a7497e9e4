/*
 * Parses mail headers from text or a file with JavaMail's InternetHeaders, then derives the
 * sending relay's IP address and the recipients from them. Each constructor fills the shared
 * headers field and sets valid from the outcome; the getters assume headers was set. An IP comes
 * from an originating-IP header when that source is allowed. Otherwise it comes from Received
 * headers, either through an email-style match or through a DNS lookup of a host name.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class MailHeaders2 {

	private File mailFile = null;

	private InternetHeaders headers;

	public final static String HEADER_RECEIVED = "received";

	final static String HEADER_ORIGINATING_IP = "x-originatingip";

	public final static String HEADER_SUBJECT = "Subject";

	private boolean valid = false;

	/**
	 * Takes the trimmed text between two markers in the lowercased header, skipping four
	 * characters after the first marker, and passes it to DnsLookup. Returns null if a marker is
	 * missing, the markers are out of order, the text holds a space, or anything throws.
	 */
	private String extractHost(String hdrContent) {
		if (hdrContent == null) return null;

		hdrContent = FileUtil.normalizeHeader(hdrContent);
		try {
			String s = hdrContent.toLowerCase();
			int i = s.indexOf(StringDecoder.decode(""));
			int i2 = s.indexOf(StringDecoder.decode(""));
			if (i == -1 || i2 == -1) return null;
			if (i2 < i) return null;
			String s2 = s.substring(i + 4, i2);
			s2 = s2.trim();
			// check if this contains a space. dns does not allow space in host name 
			if (s2.indexOf(' ') != -1) return null;
			return DnsLookup.getInstance().lookupText(null, s2);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns the address of the first Received header, in header order, whose address is not in
	 * domains; null when none qualifies.
	 */
	public String findRelayHost(Set<String> domains) {

		// If the IP address of the sender is available in the header then use that
		String ip = getOriginatingIp();
		if (ip != null) return ip;

		// If domains is not given then use the relay host from the first "received" header
		if (domains == null || domains.size() == 0) return getRelayHost();

		// If we know the domains for which we are receiving email then we look through all the received headers
		// if any one matches the domains, then skip it. The next header contains the real sender
		String[] receivedHdr;
		if ((receivedHdr = headers.getHeader(HEADER_RECEIVED)) == null) return null;

		for (String hdrReceived : receivedHdr) {
			String s = extractIp(hdrReceived);
			if (s == null) continue;
			if (domains.contains(s)) continue;
			return s;
		}
		return null;
	}

	public String getRelayHost() {
		String ip = getOriginatingIp();
		if (ip != null) return ip;

		return extractIp(headers.getHeader(HEADER_RECEIVED, null));
	}

	public boolean isValid() {
		return valid;
	}

	public String getHeaderValue(String hdrName) {
		return getHeader(hdrName, StringDecoder.decode(""));
	}

	/**
	 * Returns only what FileUtil.isIpAddress accepts, trying the email-style match before the host
	 * lookup.
	 */
	public String extractIp(String header) {
		if (header == null || header.length() == 0) return null;

		String s = extractEmail(header);
		if (s != null && FileUtil.isIpAddress(s)) return s;

		s = extractHost(header);
		if (s != null && FileUtil.isIpAddress(s)) return s;

		return null;
	}

	/**
	 * A read or parse failure leaves valid false and headers unset.
	 */
	private void loadHeaders() {
		try {
			InputStream in = new FileInputStream(mailFile);
			headers = new InternetHeaders(in);
			in.close();
			valid = true;
		} catch (IOException e) {
			valid = false;
		} catch (MessagingException e) {
			valid = false;
		}
	}

	private String getOriginatingIp() {
		// Returns null unless a system property, read with a default, equals an expected value, so
		// that property can switch this header source off.
		String property = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (!property.equals(StringDecoder.decode(""))) return null;

		String ip = headers.getHeader(HEADER_ORIGINATING_IP, null);
		if (ip != null && ip.length() > 0) {
			if (FileUtil.isIpAddress(ip)) return ip;
		}

		return null;
	}

	public String getSubject() {
		return getHeader(HEADER_SUBJECT, StringDecoder.decode(""));
	}

	/**
	 * Prefers a non-blank X-SMRecipient header. Otherwise joins the address-decoded values of all
	 * matching headers with a separator, or returns empty when none match.
	 */
	public String getRecipients() {
		String recipient = getHeaderValue("X-SMRecipient");
		if (recipient != null && recipient.trim().length() > 0) return recipient;

		StringBuffer strTos = new StringBuffer();

		String[] email = { "", StringDecoder.decode("") };
		Enumeration<?> em = headers.getMatchingHeaders(email);
		while (em.hasMoreElements()) {
			Header hdr = (Header) em.nextElement();
			if (hdr == null) continue;

			String value = MimeWriter.decodeAddresses(hdr.getValue());
			if (strTos.length() == 0) strTos.append(value);
			else strTos.append(StringDecoder.decode("")).append(value);
		}
		return strTos.toString();
	}

	private void parseHeaders(String header) {
		try {
			InputStream is = FileUtil.toInputStream(header);
			headers = new InternetHeaders(is);
			valid = true;
		} catch (MessagingException e) {
			valid = false;
		}
	}

	public String getHeader(String headerName, String token) {
		return headers.getHeader(headerName, token);
	}

	/**
	 * Creates MailHeaders object from the given raw header text
	 */
	public MailHeaders2(String header) {
		valid = false;
		if (header == null || header.length() <= 0) return;

		parseHeaders(header);
	}

	/**
	 * Tries up to four regex patterns, moving on only while the result is still empty. A
	 * first-pattern match loses its first and last characters, and so does a match from either of
	 * the first two patterns that starts with one of two prefixes.
	 */
	public String extractEmail(String s) {
		String se = RegexUtils.findFirst(s, StringDecoder.decode(""));
		if (se.length() == 0) se = RegexUtils.findFirst(s, StringDecoder.decode(""));
		else se = se.substring(1, se.length() - 1);
		if (se.length() == 0) se = RegexUtils.findFirst(s, StringDecoder.decode(""));
		else {
			if (se.startsWith(StringDecoder.decode("")) || se.startsWith(StringDecoder.decode(""))) se = se.substring(1, se.length() - 1);
		}
		if (se.length() == 0) se = RegexUtils.findFirst(s, StringDecoder.decode(""));

		return se;
	}

	/**
	 * valid first records whether the file exists, then the parse result; a missing file leaves
	 * headers null.
	 */
	public MailHeaders2(File f) {
		mailFile = f;
		valid = f.exists();
		if (valid) loadHeaders();
	}

	public String getFirstHeader(String name) {
		return headers.getHeader(name, null);
	}

}

/*
 * Reads the header block of a mail message, from a file or from a message string, into a
 * javax.mail InternetHeaders object and answers lookups on it. Both constructors set the loaded
 * flag, which stays false when the file is missing or parsing fails. Sender IP lookup first tries
 * the x-originatingip header, and only when a system property allows it. It then falls back to
 * Received headers, where getRecipientAddress and extractIp pull out a candidate that must pass
 * FileUtils.isValidIp.
 */
package com.velronia.mail.convert;

import unnamed.StringDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import com.velronia.util.FileUtils;
import com.velronia.text.regex.RegexUtils;

public class HeaderReader {
	public static final String RECEIVED_HEADER = "received";
	
	public static final String SUBJECT_HEADER = "Subject"; 
	
	/**
	 * The second argument reaches InternetHeaders.getHeader as a delimiter, not a fallback:
	 * repeated headers of this name come back joined by it, and an absent header still yields
	 * null.
	 */
	public String getHeaderOrDefault(String headerName, String defaultValue) {
		return headers.getHeader(headerName, defaultValue);
	}
	
	public String getHeader(String headerName) {
		// With a null delimiter InternetHeaders returns only the first value when the header
		// repeats.
		return headers.getHeader(headerName, null);
	}
	
	public String getHeaderOrEmpty(String headerName) {
		return getHeaderOrDefault(headerName, StringDecoder.decode(""));
	}
	
	/**
	 * Stays null unless a constructor parses successfully, and every lookup reads it without a
	 * null check, so callers need isLoaded() to be true.
	 */
	private InternetHeaders headers;
	
	private File file = null;
	static final String ORIGINATING_IP_HEADER = "x-originatingip";
	
	/**
	 * Might be empty but cannot be null.
	 */
	public String getSubject() {
		return getHeaderOrDefault(SUBJECT_HEADER,StringDecoder.decode(""));
	}

	public HeaderReader(File file) {
		super();
		this.file = file;
		// A missing file leaves loaded false and headers null; for an existing file, loadHeaders
		// sets the final value.
		loaded = file.exists();
		if (loaded) 
			loadHeaders(); 
	}
	
	public String getRecipients() {
		// A non-blank X-SMRecipient header wins; otherwise every header named in types is decoded
		// with SmtpClient.decodeHeader and joined in header order.
		String z = getHeaderOrEmpty("X-SMRecipient");
		if (z != null && z.trim().length() > 0)
			return z;

		String[] types = new String[] { "", StringDecoder.decode("")};
		Enumeration headers = this.headers.getMatchingHeaders(types);
		
		StringBuffer buffer = new StringBuffer();
		while (headers.hasMoreElements()) {
			Header header = (Header) headers.nextElement();
			if (header == null)
				continue;

			String value = header.getValue();
			value = com.velronia.http.util.SmtpClient.decodeHeader(value);
			// The first value goes in bare, so the result has no leading separator; with no
			// matching headers the result is an empty string.
			if (buffer.length() == 0)
				buffer.append(value);
			else 
				buffer.append(StringDecoder.decode("")).append(value);
		}
		return buffer.toString();
	}
	
	private void loadHeaders() {
		try {
			InputStream in = new FileInputStream(file);
			headers = new InternetHeaders(in);
			in.close();
			loaded = true;
		} catch (IOException e) {
			loaded = false; 
		} catch (MessagingException e) {
			loaded = false; 
		}		
	}

	private boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}
	
	public HeaderReader(String message) {
		loaded = false;
		if (message == null || message.length() == 0)
			return;

		parseHeaders(message);
	}
	
	private void parseHeaders(String message) {
		try {
			headers = new InternetHeaders(FileUtils.toInputStream(message));
			loaded = true;
		} catch (MessagingException e) {
			loaded = false;
		}
	}

	/**
	 * Returns the IP address of the sender
	 * Return null if IP address could not be determined. 
	 */
	private String getOriginatingIp() {
		// Reads x-originatingip only when this system property equals the expected value;
		// otherwise it returns null and callers fall back to Received headers.
		String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if (value.equals(StringDecoder.decode("")) == false)
			return null;
		
		value = headers.getHeader(ORIGINATING_IP_HEADER, null);
		if (value == null || value.length() <= 0 || !FileUtils.isValidIp(value))
			return null;
		
		return value;
	}

	public String findIp() {

		String z;
		z = getOriginatingIp();
		if (z != null)
			return z;
		
		return extractIpFromReceived(headers.getHeader(RECEIVED_HEADER, null));
	}
	
	public String extractIpFromReceived(String s) {
		// Tries getRecipientAddress first, then extractIp; each candidate must pass
		// FileUtils.isValidIp, and null or empty input returns null.
		if (s != null && s.length() != 0) {
			String z = getRecipientAddress(s);
			if (z != null && FileUtils.isValidIp(z)) {
				return z;
			}

			z = extractIp(s);
			if (z != null && FileUtils.isValidIp(z)) {
				return z;
			}
		}
		return null;
	}
	
	
	// Examine all "Received" headers and find the first IP address that is not in the trust list. 
	// Return null if all are trusted or none exist
	public String findSenderIp(Set<String> trustList) {
		
		String z;
		z = getOriginatingIp();
		if (z != null)
			return z;
		
		// With no trust list the result comes from findIp, which reads only the first Received
		// header.
		if (trustList == null || trustList.size() == 0) {
			 return findIp();
		}		
		
		String received[] = headers.getHeader(RECEIVED_HEADER);
		if (received == null || received.length <= 0)
			return null;
		
		String ip;
		// Received values are checked in header order; one that yields no IP is skipped, and the
		// first IP not in trustList is returned.
		for (String s :received) {
	       ip = extractIpFromReceived(s);
		   if (ip != null && !trustList.contains(ip))
			   	return ip;
		}
		return null;
	}
	
	
	public String getRecipientAddress(String received) {
		
		String z;

		// Several RegexUtils patterns are tried in turn, each used only when the step before it
		// produced an empty string.
		z = RegexUtils.firstMatch(received, StringDecoder.decode(""));
		
		String recipient;
		String address;
		
		if (z.length() == 0) {
			address = recipient = RegexUtils.firstMatch(received, StringDecoder.decode(""));
		} else {
			// Drops the enclosing pair, so a 7-character match yields its 5 inner characters.
			address = recipient = z.substring(1, z.length() - 1); // strip first and last character
		}
		
		if (recipient.length() == 0) {
			address = RegexUtils.firstMatch(received, StringDecoder.decode(""));
		} else if (address.startsWith(StringDecoder.decode("")) || address.startsWith(StringDecoder.decode(""))) {
			address = address.substring(1, address.length() - 1); // strip first and last character
		}
		
		if (address.length() == 0) {
			StringDecoder.decode("");
			address = RegexUtils.firstMatch(received, StringDecoder.decode(""));
		}
		return address;
	}

	/**
	 * Extracts an IP address from a header line. Returns null in case an IP address is not
	 * found.
	 * 
	 * @param headerLine
	 */
	private String extractIp(String headerLine) {
		if (headerLine == null)
			return null;

		headerLine = FileUtils.normalizeText(headerLine);
		try {
			String z = headerLine.toLowerCase();
			String x = StringDecoder.decode("");
			String y = StringDecoder.decode("");
			
			int start = z.indexOf(x);
			int end = z.indexOf(y);

			if (start == -1 || end == -1 || end < start)
				return null;
			
			// Skips four characters from the start marker and trims what remains before the end
			// marker.
			z = z.substring(start + 4, end);
			z = z.trim();
			
			// Hack - don't process if IP contains spaces
			if (z.indexOf(' ') != -1)
				return null;

			// The extracted text goes to HostResolver.lookupOrEmpty, and extractIpFromReceived
			// still validates the result.
			return com.velronia.core.util.dns.HostResolver.getInstance().lookupOrEmpty(null, z);
		} catch (Throwable t) {
		}
		return null;
	}
}

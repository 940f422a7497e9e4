/*
 * Parses a block of mail headers, from a string or a file, into one InternetHeaders object, then
 * answers queries about subject, recipients, raw values and the sending IP. Either constructor
 * fills the headers field and sets parsed; every query reads that field, so callers check
 * isParsed() first. Sender IP lookup tries the originating-IP header, which a system property must
 * enable, then Received headers: first an address in the text, then a host name resolved through
 * DnsLookup.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.regex.RegexUtil;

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

public class MailHeaderParser  {

	static final String ORIGINATING_IP_HEADER = "x-originatingip";

	public static final String SUBJECT_HEADER = "Subject";

	public static final String RECEIVED_HEADER = "received";
	
	/**
	 * Stays null when the string was null or empty, the file was missing, or parsing failed.
	 */
	private InternetHeaders headers;
	
	private boolean parsed;

	private File file = null;
	
	/**
	 * A null delimiter makes getHeader return only the first Received header, unlike
	 * getSenderIpExcluding, which walks all of them.
	 */
	public String getSenderIp () {

		String senderIp = getOriginatingIp();
		if (senderIp != null) { return senderIp; }

		senderIp = extractSenderIp(headers.getHeader(RECEIVED_HEADER, null));		
		return senderIp;
	}
	
	
	/**
	 * This method is similar to method getSenderIp () but this one excludes send IP 
	 * addresses that are provided in the excludeList.
	 */
	public String getSenderIpExcluding(Set<String> excludeList) {

		// The originating IP wins even when it is in the exclude list.
		String senderIp = getOriginatingIp();
		if (senderIp != null) { return senderIp; }
		
		if (excludeList == null || excludeList.size() == 0) {
			return getSenderIp ();
		}

		// Walks Received headers in order and returns the first extracted IP that is valid and not
		// excluded, or null if none qualifies.
		String allHeadersOfInterest[] = headers.getHeader(RECEIVED_HEADER);
		if (allHeadersOfInterest != null) {
			for (String receivedHeader: allHeadersOfInterest) {
				receivedHeader = extractSenderIp(receivedHeader);
				if (receivedHeader == null) { continue; }
				if (!excludeList.contains(receivedHeader)) { 
					return receivedHeader;
				}
			}
		}

		return null;
	}
	
	
	/**
	 * Fetches the sender IP from the "Received:" header.
	 */
	public String extractSenderIp(String receivedHeader) {

		if (receivedHeader == null || receivedHeader.length() == 0) {
			return null;
		}

		// Try an address found directly in the header text first.
		String senderIp  = extractAddress (receivedHeader);

		// Both candidates must pass CommonUtil.isValidIp, so a match that is not a well-formed IP
		// falls through to the host name, then to null.
		if (senderIp == null || !CommonUtil.isValidIp(senderIp)) {
			// no usable address, so try resolving the host name
			senderIp = extractHostName(receivedHeader);
			if (senderIp == null || !CommonUtil.isValidIp(senderIp)) {
				return null;
			}
		}
		return senderIp;
	}
	
	public String getRawHeader (String headerName) {
		return headers.getHeader(headerName, null);
	}
	
	private String extractHostName(String header) {
		
		if (header == null) { return null; }
		
		header = CommonUtil.normalize(header);
		
		int p1 = -1;		
		int p2 = -1;		
		
		try {
			String lc = header.toLowerCase();
			// Both markers must be present with the second after the first; p1+4 skips four
			// characters from the start of the first marker, and if that passes p2 the substring
			// throws and the catch returns null.
			p1 = lc.indexOf(StringDecoder.xorDecode(""));
			p2 = lc.indexOf(StringDecoder.xorDecode(""));
			
			if (p1 == -1 || p2 == -1) {
				return null;
			}
			
			if (p2 < p1) { 
				return null;
			}
			
			header = lc.substring(p1+4, p2);
			
			header = header.trim();
			
			if (header.indexOf(' ') != -1) {
				return null;
			}
			
			return DnsLookup.getInstance().lookupRaw(null, header);
		} catch (Throwable t) { 
			return null; 
		}
	}

	public String extractAddress (String header) {
		
		// Up to four patterns are tried in turn, with an empty result meaning no match; the first
		// match loses its first and last character, and the second loses them only when it starts
		// with one of two prefixes.
		String address = RegexUtil.findFirstText(header, StringDecoder.xorDecode(""));
		if (address.length() == 0) {
			address = RegexUtil.findFirstText(header, StringDecoder.xorDecode(""));
		} else {
			address = address.substring(1, address.length()-1);
		}

		if (address.length() == 0) {
			address = RegexUtil.findFirstText(header, StringDecoder.xorDecode(""));
		} else {
			if (address.startsWith(StringDecoder.xorDecode("")) || address.startsWith(StringDecoder.xorDecode(""))) {
				address = address.substring(1, address.length()-1);
			}
		}
		
		if (address.length() == 0) {
			StringDecoder.xorDecode("");
			StringDecoder.xorDecode("");
			StringDecoder.xorDecode("");
			address = RegexUtil.findFirstText(header, StringDecoder.xorDecode(""));
		}
		
		return address;
	}
	
	/**
	 * Extracts and returns the Originating IP header if it exists and if it is a 
	 * valid IP address. The header is only consulted when the controlling system
	 * property has the expected value.
	 */
	private String getOriginatingIp() {
		
		String result = null;

		// The header is read only when the system property equals the expected value, and returned
		// only when it is a valid IP.
		if (System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
			result = headers.getHeader(ORIGINATING_IP_HEADER, null);
			if (result != null && result.length () > 0 && CommonUtil.isValidIp(result)) {
				return result;
			}
		}
		
		return null;
	}
	
	public MailHeaderParser (String header) {
		parsed = false;

		if (header != null && header.length() > 0) {
			parseHeaders(header);
		}
	}

	public MailHeaderParser (File f) {
		this.file = f;
		// A missing file leaves parsed false; otherwise loadFile sets it from the parse outcome.
		parsed = f.exists();
		if (parsed) {
			loadFile();
		}
	}
	
	public boolean isParsed() {
		return parsed;
	}
	
	private void loadFile() {
		try {
			InputStream is = new FileInputStream(file);
			headers = new InternetHeaders(is);
			is.close();
			parsed = true;
		} catch (IOException e) {
			parsed = false;
		} catch (MessagingException e) {
			parsed = false;
		}
	}
	
	public String getRecipients () {
		// A non-blank X-SMRecipient header wins; otherwise addresses from the listed headers are
		// joined with a separator, giving an empty string when none match.
		String recipient = this.getHeaderValue("X-SMRecipient");
		if (recipient != null && recipient.trim().length() > 0) {
			return recipient;
		}
		
		String headerList [] = {
				"", 
				StringDecoder.xorDecode(""),
		};
		
		Enumeration<Header> emuList = headers.getMatchingHeaders(headerList);
		
		StringBuffer sb = new StringBuffer();
		while (emuList.hasMoreElements()) {
			
			Header header = emuList.nextElement();
			if (header == null) { continue; }
			
			String content = EmailValidator.extractAddresses(header.getValue());
			if (sb.length() == 0) {
				sb.append(content);
			} else {
				sb.append(StringDecoder.xorDecode("")).append(content);
			}
		}

		return sb.toString();
	}
	
	private void parseHeaders (String header) {

		try {
			headers = new InternetHeaders(CommonUtil.toInputStream(header));
			parsed = true;
		} catch (MessagingException e) {
			parsed = false;
		}
	}

	public String getSubject () {
		return getHeaderValue(SUBJECT_HEADER);
	}
	
	public String getHeaderValue (String headerName) {
		return getHeaderWithDefault(headerName, StringDecoder.xorDecode(""));
	}
	/**
	 * InternetHeaders.getHeader takes this second argument as the separator for joining repeated
	 * headers, and returns null when the header is absent.
	 */
	public String getHeaderWithDefault (String headerName, String defaultValue) {
		return headers.getHeader(headerName, defaultValue);
	}
}

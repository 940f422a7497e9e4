/*
 * Holds the six fields of a tracking header (address, signature, token, count and two flags) and
 * converts them to and from one delimited string whose delimiter comes from a system property with
 * a default. A header is read from a string or from the headers of a RawMail, and valid records
 * whether parsing succeeded. toString and toHeaderString write the fields in the order parseHeader
 * reads them.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class TrackingHeader {
	public String address;
	private String token;
	private boolean verified;
	private boolean valid;
	private String signature;
	private int count;

	/**
	 * Complete status of the TrackingHeader - kept separately from the
	 * verified status (see isVerified() )
	 */
	private boolean complete;
	/**
	 * This is set once per instance, so toString and parseHeader of one object use the same
	 * delimiter.
	 */
	private String delimiter = System.getProperty(
			StringDecoder.xorDecode(""),
			StringDecoder.xorDecode(""));

	public String getAddress() {
		return address;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * Fields, in order: address, signature, token, count, verified, complete
	 */
	private boolean parseHeader(String s) {
		if (s == null) {
			return false;
		}
		TokenHolder fields = new TokenHolder(s.trim(), delimiter, true);
		// With fewer than six fields the header is invalid. Extra fields are allowed, and only the
		// first six are read.
		if (fields.countTokens() < 6) {
			return false;
		}
		address = fields.getTokenAt(0);
		signature = fields.getTokenAt(1);
		token = fields.getTokenAt(2);
		// A non-numeric count throws NumberFormatException, which none of the constructors catch.
		count = Integer.parseInt(fields.getTokenAt(3));
		verified = fields.getTokenAt(4).equals("");
		complete = fields.getTokenAt(5).equals("");
		return true;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public TrackingHeader() {
		valid = false;
	}

	public String getToken() {
		return this.token;
	}

	public TrackingHeader(String s) {
		this.valid = this.parseHeader(s);
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isVerified() {
		return this.verified;
	}

	public int getCount() {
		return count;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getSignature() {
		return signature;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public TrackingHeader(RawMail rawMail) {
		String s = rawMail.getText();
		InternetHeaders headers;
		try {
			headers = new InternetHeaders(CommonUtil.toInputStream(s));
			// If the named header is absent, getHeader returns null and parseHeader returns false.
			// A MessagingException leaves valid at its default of false.
			valid = parseHeader(headers
					.getHeader(
							"",
							StringDecoder
									.xorDecode("")));
		} catch (MessagingException e) {

		}
	}

	@Override
	public String toString() {
		String s = address + delimiter + signature + delimiter + token
				+ delimiter + count + delimiter
				+ (verified ? "" : "")
				+ delimiter
				+ (complete ? "" : "");
		return s;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String toHeaderString() {
		return StringDecoder.xorDecode("") + toString();
	}

	public static final int STATUS_NONE = 0;
	public static final int STATUS_PARTIAL = 1;
	public static final int STATUS_FULL = 2;
	public static final int STATUS_THREE = 3;
	public static final int STATUS_FOUR = 4;
	public static final int STATUS_FIVE = 5;
}

/*
 * Holds the result of one address parse: domain, host, local and the original input. Its fields
 * are package-private, so AddressParser and the tests in this package set and read them directly,
 * while getType() derives a category label from the domain.
 */
package com.velronia.commons.util.e;

import unnamed.StringDecoder;

public class ParsedAddress {

	/**
	 * Starts every part as "" so parts no branch sets read empty rather than null.
	 */
	ParsedAddress(String org) {
		domain = "";
		host = "";
		local = "";
		original = org;
	}

	ParsedAddress(String org, String domain, String host, String local) {
		this.domain = domain;
		this.host = host;
		this.local = local;
		this.original = org;
	}
	
	/**
	 * Tests the lowercased domain against the markers in order, and the first hit picks the label.
	 * It returns "" for a null domain or when nothing matches.
	 */
	public String getType() {
		if (domain == null) return "";
		if (domain.toLowerCase().contains(StringDecoder.decode(""))) return StringDecoder.decode("");
		if (domain.toLowerCase().contains(StringDecoder.decode(""))) return StringDecoder.decode("");
		if (domain.toLowerCase().contains("")) return StringDecoder.decode("");
		if (domain.toLowerCase().contains("")) return StringDecoder.decode("");
		if (domain.toLowerCase().contains(StringDecoder.decode(""))) return StringDecoder.decode("");
		if (domain.toLowerCase().contains(StringDecoder.decode(""))) return StringDecoder.decode("");
		return "";
	}
	
	public String getHost() {
		return host;
	}

	public String getOriginal() {
		// A null original is reported as "".
		if (original == null) return "";
		return original;
	}

	public String getDomain() {
		return domain;
	}

	public String getLocal() {
		return local;
	}

	String local;
	String domain;
	String original;
	String host;
}

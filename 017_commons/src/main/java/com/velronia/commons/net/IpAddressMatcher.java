package com.velronia.commons.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches an IPv4 or IPv6 address against an address or a CIDR range ("10.0.0.0/8",
 * "2001:db8::/120"); written from its callers (NetworkCalculator, IpAddressMatcherTest).
 */
public class IpAddressMatcher {

	private final InetAddress network;
	private final int prefixBits;

	public IpAddressMatcher(String ipAddress) {
		int slash = ipAddress.indexOf('/');
		if (slash > 0) {
			prefixBits = Integer.parseInt(ipAddress.substring(slash + 1));
			ipAddress = ipAddress.substring(0, slash);
		} else {
			prefixBits = -1;
		}
		network = parse(ipAddress);
	}

	public boolean matches(String address) {
		InetAddress candidate = parse(address);
		if (!network.getClass().equals(candidate.getClass())) {
			return false;
		}
		if (prefixBits < 0) {
			return network.equals(candidate);
		}
		byte[] a = network.getAddress();
		byte[] b = candidate.getAddress();
		int whole = prefixBits / 8;
		for (int i = 0; i < whole; i++) {
			if (a[i] != b[i]) return false;
		}
		int rest = prefixBits % 8;
		if (rest == 0) return true;
		int mask = (0xFF << (8 - rest)) & 0xFF;
		return (a[whole] & mask) == (b[whole] & mask);
	}

	/** Parses an address literal; throws IllegalArgumentException for anything else (no DNS query). */
	private static InetAddress parse(String address) {
		if (address == null || !address.matches("[0-9a-fA-F:.]+")) {
			throw new IllegalArgumentException("Not an IP address: " + address);
		}
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not an IP address: " + address, e);
		}
	}
}

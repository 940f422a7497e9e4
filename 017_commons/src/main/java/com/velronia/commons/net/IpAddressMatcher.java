package com.velronia.commons.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches an address against one address or a CIDR range ("192.168.1.0/24", "2001:db8::/120"),
 * IPv4 and IPv6.
 */
public final class IpAddressMatcher {
	private final int nMaskBits;
	private final InetAddress requiredAddress;

	public IpAddressMatcher(String ipAddress) {
		int pos = ipAddress.indexOf('/');
		if (pos > 0) {
			nMaskBits = Integer.parseInt(ipAddress.substring(pos + 1));
			ipAddress = ipAddress.substring(0, pos);
		} else {
			nMaskBits = -1;
		}
		requiredAddress = parseAddress(ipAddress);
	}

	public boolean matches(String address) {
		InetAddress remoteAddress = parseAddress(address);
		if (!requiredAddress.getClass().equals(remoteAddress.getClass())) {
			return false;
		}
		if (nMaskBits < 0) {
			return remoteAddress.equals(requiredAddress);
		}
		byte[] remote = remoteAddress.getAddress();
		byte[] required = requiredAddress.getAddress();
		int fullBytes = nMaskBits / 8;
		for (int i = 0; i < fullBytes; i++) {
			if (remote[i] != required[i]) {
				return false;
			}
		}
		int rest = nMaskBits % 8;
		if (rest != 0) {
			int mask = (0xFF00 >> rest) & 0xFF;
			return (remote[fullBytes] & mask) == (required[fullBytes] & mask);
		}
		return true;
	}

	private static InetAddress parseAddress(String address) {
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Failed to parse address " + address, e);
		}
	}
}

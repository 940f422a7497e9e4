package com.velronia.commons.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Matches an IP address (IPv4 or IPv6) against an address or a CIDR range such as 192.168.1.0/24.
 */
public class IpAddressMatcher {
	private final int nMaskBits;
	private final InetAddress requiredAddress;

	public IpAddressMatcher(String ipAddress) {
		int slash = ipAddress.indexOf('/');
		if (slash > 0) {
			nMaskBits = Integer.parseInt(ipAddress.substring(slash + 1));
			ipAddress = ipAddress.substring(0, slash);
		} else {
			nMaskBits = -1;
		}
		requiredAddress = parseAddress(ipAddress);
	}

	public boolean matches(String address) {
		InetAddress remote = parseAddress(address);
		if (!requiredAddress.getClass().equals(remote.getClass())) return false;
		if (nMaskBits < 0) return remote.equals(requiredAddress);
		byte[] r = remote.getAddress();
		byte[] q = requiredAddress.getAddress();
		int full = nMaskBits / 8;
		for (int i = 0; i < full; i++) if (r[i] != q[i]) return false;
		int rest = nMaskBits % 8;
		if (rest != 0) {
			int mask = (0xff << (8 - rest)) & 0xff;
			if ((r[full] & mask) != (q[full] & mask)) return false;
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

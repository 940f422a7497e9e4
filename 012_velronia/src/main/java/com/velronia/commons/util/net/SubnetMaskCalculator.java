package com.velronia.commons.util.net;

/**
 * Dotted subnet masks of IPv4 network prefixes.
 */
public class SubnetMaskCalculator {

	/** 24 gives "255.255.255.0"; 0 gives "0.0.0.0"; a prefix outside 0..32 gives "". */
	public String getSubnetMask(int prefixLength) {
		if (prefixLength < 0 || prefixLength > 32) {
			return "";
		}
		long mask = prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
		return ((mask >> 24) & 255) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255);
	}
}

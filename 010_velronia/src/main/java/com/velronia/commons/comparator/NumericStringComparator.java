/*
 * Orders strings by the long IpAddressUtils.parseIpAddress returns, else by natural String order
 * if either fails to parse.
 */
package com.velronia.commons.comparator;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.IpAddressUtils;

import java.util.Comparator;

public class NumericStringComparator implements Comparator<String> {

	@Override
	public int compare(String IP1, String IP2) {
		// Null on either side counts as equal.
		if (IP1 == null || IP2 == null) {
			return 0;
		}
		try {
			return Long.compare(IpAddressUtils.parseIpAddress(IP1), IpAddressUtils.parseIpAddress(IP2));
		} catch (InvalidInputException e) {
			return IP1.compareTo(IP2);
		}
	}

}

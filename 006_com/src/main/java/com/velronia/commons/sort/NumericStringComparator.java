package com.velronia.commons.sort;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.IpAddressUtils;

import java.util.Comparator;

/**
 * Compares String representations of IP addresses on the basis of their numeric equivalent
 */
public class NumericStringComparator implements Comparator<String> {

	
	
	@Override
	public int compare(String o1, String o2) {
		if (o1 == null || o2 == null) {
			return 0;
		}
		
		try {
			long l1 = IpAddressUtils.parseIpAddress(o1);
			long l2 = IpAddressUtils.parseIpAddress(o2);
			return Long.compare(l1, l2);
		} catch (InvalidInputException e) {
			return o1.compareTo(o2);
		}
	}
}

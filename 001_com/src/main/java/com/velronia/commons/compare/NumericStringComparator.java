/*
 * Orders strings as dotted addresses by numeric value through IpAddressUtil.dottedToLong, and
 * falls back to plain lexical order when either one fails to convert; nulls compare equal.
 */
package com.velronia.commons.compare;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.IpAddressUtil;

import java.util.Comparator;

public class NumericStringComparator implements Comparator<String> {

	@Override
	public int compare(String o1, String o2) {
		if (o1 == null || o2 == null) {
			return 0;
		}
		try {
			long l1 = IpAddressUtil.dottedToLong(o1);
			long l2 = IpAddressUtil.dottedToLong(o2);
			return Long.compare(l1, l2);
		} catch (InvalidInputException e) {
			return o1.compareTo(o2);
		}
	}

}

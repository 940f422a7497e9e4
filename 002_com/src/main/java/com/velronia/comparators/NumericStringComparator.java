package com.velronia.comparators;

import com.velronia.crypto.AppCheckedException;
import com.velronia.dns.IpAddressUtils;

import java.util.Comparator;

/**
 * Compares two strings by their numeric value, falling back to plain string order
 * when either of them cannot be converted.
 */

public class NumericStringComparator implements Comparator<String>
{
	@Override
	public int compare(String first, String second)
	{
		if (first == null || second == null)
			return 0;
		
		try
		{
			return Long.compare( IpAddressUtils.ipToLong( first ),  IpAddressUtils.ipToLong( second ) );
		}
		catch( AppCheckedException e ) {}
		
		return first.compareTo( second );
	}	
}

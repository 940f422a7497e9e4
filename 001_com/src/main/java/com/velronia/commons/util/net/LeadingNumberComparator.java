package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * Class that compares strings that may begin with a number. If the comparison fails, it returns 0
 */
class LeadingNumberComparator implements Comparator<String>
{
	@Override
	public int compare(final String o1, final String o2)
	{
		try
		{
			final String s1 = o1.substring(0, o1.indexOf(unnamed.StringDecoder.decode("")));
			final int i1 = Integer.parseInt(s1);
			final String s2 = o2.substring(0, o2.indexOf(unnamed.StringDecoder.decode("")));
			final int i2 = Integer.parseInt(s2);
			return i1 - i2;
		}
		catch (final Exception ex)
		{
			return 0;
		}
	}
}

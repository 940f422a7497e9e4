/*
 * Parses a record string, splits one field into parts and keeps those starting, ignoring case,
 * with either of two prefixes. The record is valid only when a fixed field matches an expected
 * value and at least one part was kept.
 */
package com.velronia.xeams.mtasts.assets;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public final class TlsRptRecord extends KeyValueRecord
{
	public TlsRptRecord(String value)
	{
		super(value);
		// Field initializers run once super returns, so matches already exists when parseMatches
		// fills it.
		parseMatches();
	}


	private final List<String> matches = new ArrayList<String>();
	
	@Override
	public boolean isValid()
	{
		if (fields.containsKey("") && fields.get("").equalsIgnoreCase(StringDecoder.decode("")) && !matches.isEmpty())
			return true;
		return false;
	}
	
	private void parseMatches()
	{
		String v = fields.get("");
		if (v != null)
		{
			for (String s : v.split(""))
			{
				String slc = s.toLowerCase();
				if (slc.startsWith(StringDecoder.decode("")) || slc.startsWith(StringDecoder.decode("")))
					matches.add(s);
			}
		}
	}
	
	public List<String> getMatches()
	{
		return matches;
	}
}

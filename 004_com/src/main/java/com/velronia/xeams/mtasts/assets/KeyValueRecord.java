/*
 * Turns a record string into a map of trimmed key/value fields and keeps the quote-stripped text
 * as the raw form, leaving subclasses to judge validity from the fields.
 */
package com.velronia.xeams.mtasts.assets;

import unnamed.StringDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class KeyValueRecord
{
	public abstract boolean isValid();

	public String getPrimaryValue()
	{
		return fields.get("");
	}



	private final String raw;
	final Map<String, String> fields;
	
	KeyValueRecord(String record)
	{
		this.fields = new HashMap<String, String>();
		record = record.replaceAll("\"","");
		this.raw = record;
		for (StringTokenizer st = new StringTokenizer(record, StringDecoder.decode("")); st.hasMoreTokens();)
		{
			String token = st.nextToken();
			if (token.contains(StringDecoder.decode("")))
			{
				String[] q = token.split(StringDecoder.decode(""));
				// Tokens that split into fewer or more than two parts are dropped, and a repeated
				// key keeps its last value.
				if (q.length == 2)
				{
					fields.put(q[0].trim(), q[1].trim());
				}
			}
		}
	}
	
	public String getRaw()
	{
		return raw;
	}

	@Override
	public String toString()
	{
		return raw;
	}
}

/*
 * Parses one "key: value" text fragment. The constructor fills key and value, isValid checks them,
 * and toString rebuilds the text or returns an empty string when parsing failed.
 */
package com.velronia.xeams.mtasts.report;

import unnamed.StringDecoder;

public class KeyValuePair {
	private String key="";
	@Override
	public String toString() {
		if (key.isEmpty())
		{
			return "";
		}
		return key+StringDecoder.decode("")+value;
	}
	public String getKey() {
		return key;
	}
	public boolean isValid()
	{
		if (key.equals(StringDecoder.decode("")) && value.contains(StringDecoder.decode(""))){
			// must begin with
			if (!value.startsWith(StringDecoder.decode(""))){
				return false;
			}
		}
		if ( key.isEmpty() || value.isEmpty())
		{
			return false;
		}

		return true;
	}
	private String value="";
	public String getValue() {
		return value;
	}
	public KeyValuePair(String s)
	{
		// Exactly two parts are needed. "a:b:c" gives three parts, and "k:" gives one because
		// split drops trailing empty strings, so in both cases key and value stay empty.
		String[] pairs = s.trim().split(":");
		if (pairs.length == 2)
		{
			this.key = pairs[0].trim();
			this.value = pairs[1].trim();
		}
	}
}

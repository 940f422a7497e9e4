/*
 * Immutable pair: name and value are set once in the constructor and only read afterwards.
 */
package com.velronia.commons.letsencrypt;

public class NameValuePair2
{
	private String value;
	private String name;
	
	public NameValuePair2 (String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}
	public String getName()
	{
		return name;
	}
}

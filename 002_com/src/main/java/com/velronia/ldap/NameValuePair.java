/*
 * Holds a name and a value; toString returns only the value, so a null value prints as null in
 * string concatenation.
 */
package com.velronia.ldap;

public class NameValuePair
{
	private String name;
	private String value;

	public void setName( String name )
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}
}

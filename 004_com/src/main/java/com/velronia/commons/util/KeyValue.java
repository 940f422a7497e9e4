/*
 * Holds a string key with an object value. Both can be replaced after construction.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

/**
 * 
 * <p>Class <code>KeyValue</code> holds a key with its value.
 * 
 */
class KeyValue
{
	private Object value;
	private String key;
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{	
			// Calls value.toString(), so a null value throws a NullPointerException, while a null
			// key is printed as "null".
			return StringDecoder.decode("") + key + StringDecoder.decode("") + value.toString();
	}
	
	String getKey()
	{
		return key;
	}

	KeyValue(String key, Object value)
	{
		this.key = key;
		this.value = value;
	}
	
	void setValue (Object value)
	{
		this.value = value;
	}

	void setKey(String key)
	{
		this.key = key;
	}
	
	Object getValue()
	{
		return value;
	}
}

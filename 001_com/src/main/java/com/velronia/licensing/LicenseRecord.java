/*
 * Holds license details as plain fields with matching getters and setters, and adds two derived
 * values: a serial code built from count and sequence, and a text chosen by level. No method here
 * checks or converts what is stored, so a value comes back exactly as it was set. Numeric fields
 * read 0 and object fields read null until their setters are called, and both derived methods work
 * from whatever is in place at the time of the call.
 */
package com.velronia.licensing;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * This class describes license information.
 */

public class LicenseRecord
{
	private String token;
	private String response;
	private String host;
	private int port;
	private String protocol;
	private String userName;
	private int sequence;
	private String email;
	private String product;
	private String edition;
	private String language;
	/**
	 * Kept as text; nothing in this class parses it as a date or a number.
	 */
	private String expiry;
	private String key;
	private String company;
	private String owner;
	private String version;
	private String mode;
	private String message;
	private String signature;
	private int level;
	private String reason;
	/**
	 * Read together with sequence by getSerialCode, so both should be set before a serial code is
	 * asked for.
	 */
	private int count;
	private String note;
	
	
	public void setKey(String key)
	{
		this.key = key;
	}

	public String getHost()
	{
		return host;
	}
	
	/**
	 * The count padded with '0' to two characters, followed by the sequence.
	 */
	public String getSerialCode()
	{
		// The padded count and the sequence are joined as text, not added: count 12 and sequence 5
		// give "125", and with both still 0 the result is "00" followed by "0", that is "000". The
		// sequence itself is not padded, so serial codes can differ in length, and a negative
		// sequence adds its minus sign.
		return FileUtil.pad(""+count, 2, '0') + sequence;
	}
	
	public String getProduct()
	{
		return product;
	}
	
	public String describeLevel()
	{
		// Only levels 1 and 2 get their own text; every other value, including the default 0 and
		// any negative level, falls through to the last branch.
		if (level == 1)
		{
			return StringDecoder.decode("");
		}
		else if (level == 2)
		{
			return StringDecoder.decode("");
		}
		else 
		{
			return StringDecoder.decode("");
		}
	}
	
	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getEdition()
	{
		return edition;
	}

	public String getExpiry()
	{
		return expiry;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getCompany()
	{
		return company;
	}

	public String getKey()
	{
		return key;
	}

	public String getMode()
	{
		return mode;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getLevel()
	{
		return level;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setEdition(String edition)
	{
		this.edition = edition;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getSignature()
	{
		return signature;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getVersion()
	{
		return version;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getToken()
	{
		return token;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public int getCount()
	{
		return count;
	}

	public void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}

	public void setSignature(String signature)
	{
		this.signature = signature;
	}

	public String getMessage()
	{
		return message;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public int getSequence()
	{
		return sequence;
	}

	public String getReason()
	{
		return reason;
	}

	public String getResponse()
	{
		return response;
	}

	public int getPort()
	{
		return port;
	}

	public String getEmail()
	{
		return email;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}

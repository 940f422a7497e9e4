/*
 * Defines the integer status codes that LicenseChecker compares against the status it reads from a
 * decrypted reply, together with a plain holder of status-related values with getters and setters.
 */
package com.velronia.licensing;

/**
 * This class encapsulates the status of a license.
 */

public class LicenseStatus 
{
	/**
	 * Only VALID makes LicenseChecker return true and read credit, trial and expiry;
	 * LIMIT_REACHED, BLOCKED and EXPIRED each select their own statusText there.
	 */
	public static final int VALID 		 = 1;

	public static final int LIMIT_REACHED= 2;

	public static final int BLOCKED      = 3;
	
	public static final int EXPIRED      = 4;
	/**
	 * The only negative code; an int status that was never set reads 0, which matches none of
	 * these constants.
	 */
	public static final int UNKNOWN      =-1;
	
	/**
	 * Package-private, so classes in com.velronia.licensing can read and write these fields
	 * directly as well as through the accessors.
	 */
	String token;
	long expiryTime;
	long checkedTime;
	String payload;
	int level;
	String serverMessage;
	String detail;
	int count;
	int attempts;
	String product;

	public String getProduct()
	{
		return product;
	}

	public int getAttempts() 
	{
		return attempts;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	public void setCheckedTime(long checkedTime)
	{
		this.checkedTime = checkedTime;
	}

	public long getCheckedTime()
	{
		return checkedTime;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public String getPayload()
	{
		return payload;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}

	public void setProduct(String product)
	{
		this.product = product;
	}

	public int getLevel() 
	{
		return level;
	}

	public void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}

	public String getServerMessage()
	{
		return serverMessage;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count) 
	{
		this.count = count;
	}

	public void setAttempts(int attempts) 
	{
		this.attempts = attempts;
	} 

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public String getDetail()
	{
		return detail;
	}

	public void setServerMessage(String serverMessage) 
	{
		this.serverMessage = serverMessage;
	}

}

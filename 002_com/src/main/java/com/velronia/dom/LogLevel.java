package com.velronia.dom;

import unnamed.StringDecoder;

/**
 * LogLevel is the severity level of a log entry. The
 * available levels are fixed constants ordered by
 * their code.
 */
public final class LogLevel implements Comparable
{
	/**
	 * Level with code 0, the most detailed one.
	 */
	public static final LogLevel TRACE = new LogLevel (0);
	
	/**
	 * Level with code 1.
	 */
	public static final LogLevel INFO = new LogLevel (1);
	
	/**
	 * Level with code 2.
	 */
	public static final LogLevel WARNING = new LogLevel (2);
	
	/**
	 * Level with code 3, the most severe one.
	 */
	public static final LogLevel ERROR = new LogLevel (3);

	private short code;
	
	/**
	 * Orders log levels by their code.
	 */
	public int compareTo (Object object)
	{
		return this.code - ((LogLevel)object).code;
	}
	
	/**
	 * @param code - code that we want the log level for
	 * @return LogLevel associated with the supplied parameter.
	 * Returns null if there is no log level that is associated
	 * with the code that is passed in.
	 */
	public static LogLevel fromCode (final int code)
	{
		switch (code)
		{
			case 0:
				return TRACE;
			case 1:
				return INFO;
			case 2:
				return WARNING;
			case 3:
				return ERROR;
		}
		return null;
	}

	/**
	 * @return Integer, hash code for this object.
	 */
	public int hashCode ()
	{
		return super.hashCode();
	}

	/**
	 * @return Integer, code for this object.
	 */
	public short getCode ()
	{
		return code;
	}

	/**
	 * @param object - object to compare against this one
	 */
	public boolean equals (Object object)
	{
		// First make sure that we can safely cast the object 
		// in question.
		if (!(object instanceof LogLevel))
		{
			return false;
		}
		
		// Check to make sure that the codes are the same.
		if (this.code == ((LogLevel)object).code)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return String, textual representation of this class.
	 */
	public String toString()
	{
		switch (code)
		{
			case 0:
				return StringDecoder.decode("");
			case 1:
				return StringDecoder.decode("");
			case 2:
				return "WARNING";				
			case 3:
				return "ERROR";
		}
		return StringDecoder.decode("");
	}
	
	/**
	 * @param code - integer code for this parameter
	 */
	private LogLevel (int code)
	{
		this.code = (short)code;
	}
}

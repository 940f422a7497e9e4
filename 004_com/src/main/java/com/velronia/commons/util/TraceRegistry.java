package com.velronia.commons.util;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>TraceRegistry</code> provides means for tracking
 * whether or not a trace, or log entry, has been delivered. If marked
 * as delivered, then it is removed from the registry.
 * <p>
 * <code>reportStale()</code> method has a parameter which tells it what
 * is the minimum age of traces that it needs to report. 
 * 
 */
public class TraceRegistry
{
	private static TraceRegistry instance = null;
	
	/**
	 * Registered traces keyed by their generated keys
	 */
	private Hashtable<String, Trace> entries = new Hashtable<String, Trace>(599);		// Table size is a prime number
	
	/**
	 * Registers a trace message.
	 * 
	 * @param message the message to register
	 * @param addStackTrace whether the current stack trace is stored with the message
	 * @return the key of the registered trace, or an empty string if the message is null
	 */
	public String register(String message, boolean addStackTrace)
	{
		if (message == null) return "";
		Trace t = new Trace();
		if (addStackTrace)
			t.stackTrace = TGlob.getStackTrace(new Throwable());
		t.message = message;
		t.timestamp = System.currentTimeMillis();
			
		// The key is the timestamp followed by a random number
		String key = t.timestamp + "" + TGlob.getARandomInt(0, 100000);
		entries.put(key, t);
		return key;
	}
			
	public String report()
	{
		return reportStale(60 * 1000);		// Traces which are older than one minute
	}
	
	/**
	 * 
	 * 
	 * @param minAge - min age in milliseconds
	 * @return the report text
	 */
	public String reportStale(long minAge)
	{
		StringBuffer sb = new StringBuffer(1024);
		int total = 0, reported = 0;
		sb.append(StringDecoder.decode("") + minAge + StringDecoder.decode("") + "\r\n");
		sb.append(StringDecoder.decode("")).append("\r\n");
		long now = System.currentTimeMillis();
		for (Enumeration<Trace> en = entries.elements(); en.hasMoreElements(); )
		{
			total++;
			Trace t = en.nextElement();
			if (t.timestamp < now - minAge)
			{
				reported++;
				sb.append(StringDecoder.decode("")).append(reported).append(StringDecoder.decode("")).append("\r\n");
				sb.append(StringDecoder.decode("")).append(t.message.toString()).append("\r\n");						
				sb.append(StringDecoder.decode("")).append(TGlob.formatDate(t.timestamp)).append("\r\n");						
				sb.append(StringDecoder.decode("")).append((t.stackTrace == null?StringDecoder.decode(""):t.stackTrace)).append("\r\n\r\n");
	
			}
		}
		sb.append("\r\n").append(StringDecoder.decode("")); 
		sb.append("\r\n").append(StringDecoder.decode("")).append(total);
		sb.append("\r\n").append(StringDecoder.decode("")).append(reported);
		sb.append("\r\n").append(StringDecoder.decode("")).append(TGlob.formatDate(now));
		return sb.toString();
	}
	
	/**
	 * 
	 * @param key
	 */
	public void unregister(String key)
	{
		if (key == null) return;
		entries.remove(key);				
	}

	//------------------------------------------------------------------------------
	private TraceRegistry()
	{
	}	

	public static TraceRegistry getInstance()
	{
		if (instance == null) instance = new TraceRegistry();
		return instance;
	}
	
	private static class Trace
	{
		private String message;
		private long timestamp;
		private String stackTrace;
	}
}

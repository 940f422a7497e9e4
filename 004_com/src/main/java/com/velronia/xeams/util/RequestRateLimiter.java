package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.IgnoreRules;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;
import java.util.Hashtable;

public class RequestRateLimiter
{
	class RequestDetails
	{
		public int hits;
		public long firstSeen;
		public long lastSeen; // last hit seen
	}
	
	private int threshold; // max hits allowed within the time window
	private int windowMinutes; // time window in minutes
	private long lastCleanupTime;
	private Hashtable <String, RequestDetails> counters;
	private static RequestRateLimiter instance = null;
	
	private boolean enabled = System.getProperty("", unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k(""));
	
	public int getWindowMinutes()
	{
		return windowMinutes;
	}

	/**
	 * Benefiting from the automatic creation of key-value pair feature, if identifier is not
	 * present in the table, it will be added to it.
	 * 
	 * @return the sum of hits
	 */
	public int addHits (String identifier, int totalThisHit)
	{
		if (!enabled)
			return 0;
		
		if ( IgnoreRules.getInstance().isListed( identifier ))
			return 0;
			
		// Check if we already have record of this token
		RequestDetails rd = counters.get( identifier );
		if (rd == null)
		{
			rd = new RequestDetails();
			rd.firstSeen = System.currentTimeMillis();
		}
		rd.lastSeen = System.currentTimeMillis();
		rd.hits = rd.hits + totalThisHit;
		
		// Save it back to the hashtable (just in case it was null and we had to create a new one)
		counters.put( identifier, rd );
		
		if (rd.hits > threshold)
			LoggingFW.log( 20000, this, unnamed.h.k("") + identifier + unnamed.h.k(""));
		
		return rd.hits;
	}

	/**
	 * Runs through counters and removes records whose last hit is older than
	 * the time window.
	 */
	public synchronized void purgeExpired()
	{
		// Return if it's not time to start the cleanup
		if (lastCleanupTime + (1000L * 60) * windowMinutes > System.currentTimeMillis() )
			return;		

		// Run through and clean up any expired records
		Enumeration keys = counters.keys();
		while (keys.hasMoreElements())
		{
			String token = (String)keys.nextElement();
			RequestDetails rd = counters.get( token );
			if (rd.lastSeen + (1000L * 60) * windowMinutes < System.currentTimeMillis())
			{
				LoggingFW.log( 20000, this, unnamed.h.k("") + token + unnamed.h.k(""));
				counters.remove( token );
			}
		}
		lastCleanupTime = System.currentTimeMillis();
	}
	
	public void setThreshold (int _t)   { threshold = _t; }
	
	public int getThreshold ()   { return threshold; }
	
	public boolean isOverLimit (String token, String info)
	{
		if (!enabled)
			return false;
		
		purgeExpired();
		
		RequestDetails rd = counters.get( token );
		if (rd == null)
			return false;
		if (rd.hits > threshold)
		{
			LoggingFW.log( 20000, this, unnamed.h.k("") + token + unnamed.h.k("") + info);
			return true;
		}
		else
			return false;
	}
	
	public void printCounters()
	{
		Enumeration keys = counters.keys();
		while (keys.hasMoreElements())
		{
			String token = (String)keys.nextElement();
			RequestDetails rd = counters.get( token );
			System.out.println( unnamed.h.k("") + token + unnamed.h.k("") + TGlob.formatDate(rd.firstSeen)+
					unnamed.h.k("") + TGlob.formatDate(rd.lastSeen) +
					unnamed.h.k("") + rd.hits);
		}		
	}
	
	public void setWindowMinutes(int windowMinutes)
	{
		this.windowMinutes = windowMinutes;
	}

	private RequestRateLimiter()
	{
		counters = new Hashtable<String, RequestDetails>();

		windowMinutes = Integer.parseInt( System.getProperty("", unnamed.h.k("")));
		threshold = Integer.parseInt( System.getProperty(unnamed.h.k(""), unnamed.h.k("")));
		
		lastCleanupTime = System.currentTimeMillis();
	}

	public static RequestRateLimiter getInstance() 
	{
		if (instance == null)
		{
			instance = new RequestRateLimiter();
		}
		return instance;
	}
	
}

package com.velronia.commons.util.net;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.CacheManager;
import com.velronia.commons.util.TGlob;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches A, TXT and MX data per domain, one DNSCacheRecord per domain. It registers with
 * CacheManager so the cache can be listed and cleared through CacheContract.
 */
public class DNSCacheManager implements CacheContract
	{
	private String creationStack;
	private static DNSCacheManager instance = null;
	private Hashtable cache;
	
	//=============================================================
	/**
	* Default Constructor
	*/
	private DNSCacheManager () 
		{
		// The same initial capacity is used again by clearCache.
		cache = new Hashtable (997);
		// Because of this call, the single instance joins CacheManager the moment it is first
		// created.
		registerWithCacheManager ();
		}
	
	//=============================================================
	/**
	* This class is a Singleton
	*
	* @return DNSCacheManager, a reference to the one and only instance of this class
	*/
	public static DNSCacheManager getInstance ()
		{
		if (instance == null)
			instance = new DNSCacheManager ();
		return (instance);
		}
	
	//=============================================================
	/**
	* Return the ARecord corresponding to the domain
	*
	* @param domain  String
	* @return String, containing the ARecord
	*/
	public String getARecord (String domain)
		{
		// Null means either no record for the domain or a record holding only MX or TXT data.
		DNSCacheRecord aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			return (null);
		return (aRecord.getA ());
		}
	
	public ArrayList getMXRecords (String domain)
		{
		// Also null when the record exists but has no MX hosts. Otherwise this is the record's
		// live list, so changing it changes the cache.
		DNSCacheRecord aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			return (null);
		return (aRecord.getAllMx ());
		}
	//=============================================================
	/**
	* Adds a complete record to the cache, keyed by its domain
	*
	* @param aRecord, DNSCacheRecord
	*/
	public void addACacheRecord (DNSCacheRecord aRecord)
		{
		// toString returns the domain, so this matches the keys the other methods use. It replaces
		// any existing record for that domain, losing its MX and TXT values.
		cache.put (aRecord.toString (), aRecord);
		return;
		}	
	
	//=============================================================
	/**
	* Call to add just the A record
	*
	* @param domain, String
	* @param ip, String
	*/
	public void addARecord (String domain, String ip)
		{
		// An existing record keeps its TXT and MX data; only the A value is overwritten.
		DNSCacheRecord aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			{
			aRecord = new DNSCacheRecord (domain);
			aRecord.setA (ip);
			cache.put (domain, aRecord);
			}
		else
			{
			aRecord.setA (ip);
			}
		}

	//=============================================================
	/**
	* Returns the location from where these objects were created. This is a String representation of a Throwable that can be
	* obtained and printed
	*
	* @return String
	*/
	public String getCreationStack ()
		{
		if (creationStack == null)
			return ("");
		return (creationStack);
		}
	
	//=============================================================
	/**
	* Returns a TXT record 
	*
	* @param domain, String
	* @return String
	*/
	public String getTXTRecord (String domain)
		{
		DNSCacheRecord	aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			return (null);
		return (aRecord.getTXT ());
		}

	//=============================================================
	/**
	* Adds the MX record to any previously existing list of mxRecords
	*
	* @param domain, String
	* @param hostName, String
	*/
	public void addMXRecord (String domain, String hostName)
		{
		// Hosts are appended in call order with no duplicate check, so adding the same host twice
		// lists it twice.
		DNSCacheRecord aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			{
			aRecord = new DNSCacheRecord (domain);
			aRecord.addMXRecord (hostName);
			cache.put (domain, aRecord);
			}
		else
			{
			aRecord.addMXRecord (hostName);
			}
		}
	
	//=============================================================
	/**
	* Fills in the TXT field of the cache
	*
	* @param domain, String
	* @param ip, String
	*/
	public void addTXTRecord (String domain, String ip)
		{
		// The ip parameter holds the TXT text.
		DNSCacheRecord aRecord = (DNSCacheRecord)cache.get (domain);
		if (aRecord == null)
			{
			aRecord = new DNSCacheRecord (domain);
			aRecord.setTXT (ip);
			cache.put (domain, aRecord);
			}
		else
			{
			aRecord.setTXT (ip);
			}
		}

	//=========================================================================
	/**
	* Create a new Hashtable so as to "cleanup" any Entries that might be leftover
	*/
	public boolean clearCache ()
		{
		// A new table also drops the capacity a large fill left behind, because Hashtable.clear
		// does not shrink it.
		cache.clear ();
		cache = new Hashtable (997);
		return (true);
		}

	//=========================================================================
	/**
	* Cache name
	*
	* @return String
	*/
	public String getCacheName ()
		{
		return ("DNSCacheManager");
		}

	//=========================================================================
	/**
	* return number of items in the cache
	*
	* @return int
	*/
	public int getCacheSize ()
		{
		return (cache.size ());
		}

	//=========================================================================
	/**
	* DNS cache is clearable
	*
	* @return boolean
	*/
	public boolean isCacheClearable ()
		{
		return (true);
		}

	//=============================================================
	/**
	* Lists every cached record followed by the totals
	*
	* @return String
	*/
	public String printCachedData ()
		{
		// For "a.com", the TXT and MX lines are padded with 5 spaces so their labels line up under
		// " - A".
		StringBuffer answer = new StringBuffer(32768);

		DNSCacheRecord oneRec;
		Enumeration allRecs = cache.elements ();
		int totalA = 0;
		int totalMX = 0;
		
		while (allRecs.hasMoreElements ())
			{
			oneRec = (DNSCacheRecord)allRecs.nextElement ();
			answer.append (oneRec.getDomain ()).append (" - A   ==>").append ( oneRec.getA ()).append (TGlob.LINE_SEP);
			answer.append (TGlob.padString ("", oneRec.getDomain ().length(), ' ')). append (" - TXT  ==>").append ( oneRec.getTXT()).append (TGlob.LINE_SEP);
			// The "None" line has no separator of its own, so the blank separator below ends it.
			if (oneRec.getAllMx () == null)
				answer.append (TGlob.padString ("", oneRec.getDomain ().length(), ' ')).append (" - MX   ==> None");
			else
				for (int i=0; i<oneRec.getAllMx ().size (); i++)
					answer.append (TGlob.padString ("", oneRec.getDomain ().length(), ' ')).append (" - MX   ==>").append (oneRec.getAllMx ().get (i).toString ()).append (TGlob.LINE_SEP);
			answer.append (TGlob.LINE_SEP);	
			
			if (oneRec.getAllMx () != null)
				totalMX += oneRec.getAllMx ().size ();
			// Counts records, not A values, so a domain holding only MX data still adds one.
			totalA ++;
			}
		
		answer.append (TGlob.LINE_SEP).append ("---------------------------------------------------------").append (TGlob.LINE_SEP).append ("Total A records are ").append (totalA).append (" and MX are ").append (totalMX);
		return (answer.toString ());
		}
	
	//=============================================================
	/**
	* This method is like printCachedData, but it only prints the size and not the actual things in the cache
	*
	* @return String
	*/
	public String printCachedSize ()
		{
		Enumeration allRecs = cache.elements ();
		int totalA = 0;
		int totalMX = 0;
		
		while (allRecs.hasMoreElements ())
			{
			DNSCacheRecord oneRec = (DNSCacheRecord)allRecs.nextElement ();
			if (oneRec.getAllMx () != null)
				totalMX += oneRec.getAllMx ().size ();
			totalA ++;
			}
		return ("Total A records are " + totalA + " and MX are " + totalMX);
		}
	
	//=========================================================================
	/**
	* Records the creation stack and adds ourselves to the cache manager
	*/
	public void registerWithCacheManager ()
		{
		// Keeps the stack of whoever first built the instance, for getCreationStack.
		creationStack = TGlob.getStackTrace (new Throwable ());
		CacheManager.getInstance ().add (this);
		
		return;
		}

	//=========================================================================
	/**
	* Remove ourselves from the cache manager
	*/
	public void removeFromCacheManager ()
		{
		CacheManager.getInstance ().remove (this);
		}

	//=========================================================================
	/**
	* Really empty out the cache
	*/
	public void trimCache ()
		{
		// Trimming empties the whole cache here.
		clearCache ();
		}
	}

package com.velronia.commons.util.net;

import java.util.ArrayList;

/**
 * Holds the A value, TXT text and MX host names of one domain.
 */
public class DNSCacheRecord
	{
	private String domain;
	private String aRecord;
	private String txt;
	private ArrayList mxRecords;
	
	//=============================================================
	/**
	* Constructor
	*
	* @param domain, String
	*/
	public DNSCacheRecord (String domain)
		{
		this.domain = domain;
		aRecord = null;
		// The list is never null, so addMXRecord needs no check.
		mxRecords = new ArrayList (10);
		}
	
	//=============================================================
	/**
	* Adds an MX 
	*
	* @param hostName, String
	*/
	public void addMXRecord (String hostName)
		{
		mxRecords.add( hostName);
		return;
		}
	
	//=============================================================
	/**
	* Return name of the domain
	*
	* @return String
	*/
	public String getDomain ()
		{
		return (domain);
		}
	public String getA ()
		{
		return (aRecord);
		}
	
	
	public ArrayList getAllMx ()
		{
		// An empty list is reported as null, so callers test for null rather than size.
		if (mxRecords.size () == 0)
			return (null);
		else
			return (mxRecords);
		}

	public String getTXT ()
		{
		return (txt);
		}
	
	public void setA (String newA)
		{
		aRecord = newA;
		}
	
	public void setTXT (String newTXT)
		{
		txt = newTXT;
		}
	
	//=============================================================
	/**
	* Return the domain rather than the object address of this
	*
	* @return String
	*/
	public String toString ()
		{
		// DNSCacheManager.addACacheRecord uses this value as the cache key.
		return (domain);
		}
	}

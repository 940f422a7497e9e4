/*
 * Keeps an in-memory cache of DNS data for domains, reached through the single instance that
 * getInstance creates on its first call. A and MX data for a domain live together in one
 * DNSCacheRecord keyed by the domain string, while TXT values sit in a separate table. The add
 * methods look the domain up, create and insert a record on first use, and otherwise update the
 * existing one in place. The get methods return null when a domain has no entry.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.Hashtable;

public class DNSCacheManager {

    //-----------------------------------------------------------------------------------------------------------------
	// Variables
    //-----------------------------------------------------------------------------------------------------------------
	private Hashtable cacheList;
	/**
	 * Stays null until the first getInstance call, then holds the one shared instance.
	 */
	private static DNSCacheManager singleton = null;
    //-----------------------------------------------------------------------------------------------------------------
	// Construction
    //-----------------------------------------------------------------------------------------------------------------
	private DNSCacheManager() {
		// Starts with 997 buckets and grows past that as entries are added.
		cacheList = new Hashtable(997);
	}
    //-----------------------------------------------------------------------------------------------------------------
	public void addACacheRecord(DNSCacheRecord aRecord) {
		// The key is the record's toString, which DNSCacheRecord returns as its domain, so it
		// matches the key the lookups use. It replaces any existing record for that domain,
		// including its A and MX data.
		cacheList.put(aRecord.toString(), aRecord);
	}
    //-----------------------------------------------------------------------------------------------------------------
	public void addARecord(String domain, String ip) {
		// A domain holds one address, so a later call overwrites the earlier one and keeps any MX
		// hosts.
		DNSCacheRecord aRecord = (DNSCacheRecord)cacheList.get(domain);
		if(aRecord == null) {
			aRecord = new DNSCacheRecord(domain);
			aRecord.setA(ip);
			cacheList.put(domain, aRecord);
		} else {
			aRecord.setA(ip);
		}
	}
    //-----------------------------------------------------------------------------------------------------------------
	public void addMXRecord(String domain, String hostName) {
		// Hosts build up in call order, and adding the same host twice stores it twice.
		DNSCacheRecord aRecord = (DNSCacheRecord)cacheList.get(domain);
		if(aRecord == null) {
			aRecord = new DNSCacheRecord(domain);
			aRecord.addMXRecord(hostName);
			cacheList.put(domain, aRecord);
		} else {
		    aRecord.addMXRecord(hostName);
		}
	}
    //-----------------------------------------------------------------------------------------------------------------
	public String getARecord(String domain) {
		// Returns null both for an unknown domain and for a domain that has only MX data.
		DNSCacheRecord aRecord = (DNSCacheRecord)cacheList.get(domain);
		if(aRecord == null)
			return null;
		else
			return aRecord.getA();
	}
    //-----------------------------------------------------------------------------------------------------------------
	public static DNSCacheManager getInstance() {
		if(singleton == null) {
			singleton = new DNSCacheManager();
		}
		return singleton;
	}
    //-----------------------------------------------------------------------------------------------------------------
	public ArrayList getMXRecords(String domain) {
		// Passes on the record's own list, so changes made by callers reach the cache. Returns
		// null when there is no record or no MX hosts.
		DNSCacheRecord aRecord = (DNSCacheRecord)cacheList.get(domain);
		if(aRecord == null)
			return null;
		else
			return aRecord.getAllMx();

	}
    //-----------------------------------------------------------------------------------------------------------------
	private final Hashtable txtList = new Hashtable(97);

	public void addTXTRecord(String domain, String txt) {
		txtList.put(domain, txt);
	}

	public String getTXTRecord(String domain) {
		return (String) txtList.get(domain);
	}
}

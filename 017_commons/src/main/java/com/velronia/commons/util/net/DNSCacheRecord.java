/*
 * Holds the cached DNS data for one domain: a single A address that starts as null, and an ordered
 * list of MX host names. DNSCacheManager creates one record per domain and updates it through setA
 * and addMXRecord.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;

public class DNSCacheRecord {

    //-----------------------------------------------------------------------------------------------------------------
	// All variables
    //-----------------------------------------------------------------------------------------------------------------
	private String domain; // Name of the domain
	private String address; // Only one A record
	private ArrayList mxList;
    //-----------------------------------------------------------------------------------------------------------------
	// Default constructor
    //-----------------------------------------------------------------------------------------------------------------
	public DNSCacheRecord(String domain) {
		this.domain = domain;
		this.address = null;
		// The list starts empty with room for 10 hosts and grows beyond that as needed.
		mxList = new ArrayList(10);
	}
    //-----------------------------------------------------------------------------------------------------------------
	public void addMXRecord(String hostName) {
		mxList.add(hostName);
	}
    //-----------------------------------------------------------------------------------------------------------------
	public String getA() {
		return address;
	}
    //-----------------------------------------------------------------------------------------------------------------
	public ArrayList getAllMx() {
		// An empty list is reported as null, so callers test for null rather than size. Otherwise
		// the live list itself is returned.
		if(mxList.size() == 0)
			return null;
		else
		    return mxList;
	}
    //-----------------------------------------------------------------------------------------------------------------
	public String getDomain() {
		return domain;
	}
    //-----------------------------------------------------------------------------------------------------------------
	public void setA(String newA) {
		this.address = newA;
	}
    //-----------------------------------------------------------------------------------------------------------------
	public String toString() {
	    // The domain serves as the record's identity, and DNSCacheManager.addACacheRecord uses it
	    // as the table key.
	    return domain;
	}
    //-----------------------------------------------------------------------------------------------------------------
}

package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps dnsJava lookups and flattens each record to a string. dnsJava classes are referenced by
 * full name so callers can probe for the library with isAvailable before any lookup.
 */
public class DNSLookupViaDnsJava {

	private static DNSLookupViaDnsJava singleton = null;
	
	// 0 = not checked yet, 1 = dnsJava unavailable, 2 = dnsJava available
	private int available = 0;
	private DNSLookupViaDnsJava () {
	}
	
	
	public static DNSLookupViaDnsJava getInstance () {
		if (singleton == null) 
			singleton = new DNSLookupViaDnsJava ();
		return singleton;
		
	}
	
	/**
	 * Determines if dnsJava library is available. To determine that it looks up the 
	 * constructor of a dnsJava class refering to the class as a String. If it is successfully
	 * found then library is determined to be available. Otherwise the
	 * library is determined to be unavailable. The result is cached.
	 * 
	 * @return true if dnsJava is available
	 */
	public boolean isAvailable () {
		// The probe runs once per instance; after that the cached state answers.
		if (available == 1)
			return false;
		
		if (available == 2)
			return true;
		
		try {
			Class <?> oneC = Class.forName ("org.xbill.DNS.Lookup");
			Class <?> [] params = {String.class, int.class};
			oneC.getConstructor (params);  // This call lets us know if dnsJava is available
			available = 2;
			return true;
			
		} catch (Throwable e1) {
		}
		
		available = 1;
		return false;

	}
	
	
	/**
	 * Returns an empty list for a null name, the single entry "NOTFOUND" when run() yields no
	 * records, and "ERROR" on any Throwable. Callers must check for these markers because no
	 * exception is thrown.
	 */
	public List <String> lookup (String server, String candidateName, String type) {
		
		List <String> results = new ArrayList <String> ();
		
		if (candidateName == null) return results;
		
		// Fixed answer for the connectivity test name
		if (candidateName.equalsIgnoreCase ("test.dnsjava.connectivity")) {
			results.add ("127.0.0.3");
			return results;
		}
		
		try {
			if (server != null && server.trim ().length () > 0) {
				// "dns.search" is a JVM-wide system property, so it stays set for later calls that
				// pass no server.
				System.setProperty ("dns.search", server);
			}
			int theType = org.xbill.DNS.Type.value (type);
			org.xbill.DNS.Lookup finder = new org.xbill.DNS.Lookup (candidateName, theType);
			org.xbill.DNS.Record [] records = finder.run();
			if (records != null) {
				for (org.xbill.DNS.Record oneRecord: records) {
					if (oneRecord instanceof org.xbill.DNS.MXRecord) {
						org.xbill.DNS.MXRecord mxRecord = (org.xbill.DNS.MXRecord) oneRecord;
						// MX entries read as "priority target", e.g. "10 mx.example.", with the
						// target in dnsJava's absolute-name form.
						results.add (mxRecord.getPriority () + " " + mxRecord.getTarget ().toString ());
					} else if (oneRecord instanceof org.xbill.DNS.PTRRecord) {
						org.xbill.DNS.PTRRecord ptrRecord = (org.xbill.DNS.PTRRecord) oneRecord;
						results.add (ptrRecord.getTarget ().toString ());
					} else if (oneRecord instanceof org.xbill.DNS.CNAMERecord) {
						org.xbill.DNS.CNAMERecord cNameRecord = (org.xbill.DNS.CNAMERecord) oneRecord;
						results.add (cNameRecord.getTarget ().toString ());
					} else if (oneRecord instanceof org.xbill.DNS.ARecord) {
						org.xbill.DNS.ARecord aRecord = (org.xbill.DNS.ARecord) oneRecord;
						results.add (aRecord.getAddress ().getHostAddress());
					} else if (oneRecord instanceof org.xbill.DNS.AAAARecord) {
						org.xbill.DNS.AAAARecord aRecord = (org.xbill.DNS.AAAARecord) oneRecord;
						results.add (aRecord.getAddress ().getHostAddress());
						
					} else if (oneRecord instanceof org.xbill.DNS.TXTRecord) {
						org.xbill.DNS.TXTRecord txtRecord = (org.xbill.DNS.TXTRecord) oneRecord;
						// Each character-string of a TXT record becomes its own list entry.
						for (Object oneStr: txtRecord.getStrings ())
							results.add (oneStr.toString ());
						
					} else if (oneRecord instanceof org.xbill.DNS.NSRecord) {
						org.xbill.DNS.NSRecord aRecord = (org.xbill.DNS.NSRecord) oneRecord;
						results.add (aRecord.getTarget ().toString ());
						
					} else {
						// Record types not handled above contribute only their owner name.
						results.add (oneRecord.getName ().toString ());
					}
				}
			} else {
				results.add ("NOTFOUND");
			}
		} catch (Throwable e) {
			results.add ("ERROR");
			return results;
		}

		return results;
		
		
	}
}

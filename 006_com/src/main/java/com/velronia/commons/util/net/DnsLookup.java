/*
 * Wraps the dnsjava Lookup class in a lazily created singleton. isAvailable uses reflection, once,
 * to check that a class loads and has a public (String, int) constructor. lookup runs one query
 * for a name and record type and turns each answer into strings. Errors never leave lookup; they
 * appear as an empty-string element in the list it returns.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsLookup {
	/** 0 not tried 1 false 2 true */
	private int available = 0;
	
	private DnsLookup(){		
	}

	/**
	 * True means the lookup class can be loaded
	 */
	public boolean isAvailable(){
		// The result of the first probe is cached, so a failed load is never retried.
		if( available == 1 ){
			return false;
		}
		if( available == 2 ){
			return true;
		}

		try{
			Class<?> c = Class.forName( unnamed.I.d("") );
			c.getConstructor(new Class[] { String.class, Integer.TYPE});
			available = 2;
			return true;
		}catch(Throwable th ){
			available = 1;
			return false;
		}
	}
	
	
	private static DnsLookup instance = null;
	public static DnsLookup getInstance(){
		if( instance == null ){
			instance = new DnsLookup(); 
		}
		return instance;
	}
	
	/**
	 * Use dnsjava to do a name lookup
	 * 
	 * @return List of strings.  This will never return null!
	 */
	public List<String> lookup(String dnsServer, String hostname, String type) {
		// Create the list that will be returned
		List<String> results = new ArrayList<String>();

		if( hostname == null ) {
			return results;
		}
		if( hostname.equalsIgnoreCase(unnamed.I.d("")) ) {
			results.add(unnamed.I.d(""));
			return results;
		}

		try {
			// Override the DNS server when one is given
			if( dnsServer != null && dnsServer.trim().length() > 0 ) {
				// The system property stays set for the rest of the JVM, so later lookups without
				// a server still carry this value.
				System.setProperty(unnamed.I.d(""), dnsServer);
			}

			// Lookup
			int typ = Type.value(type);
			Record[] records = new Lookup(hostname, typ).run();

			// Null indicates that nothing was found
			if (records == null) {
				// A list holding one empty string marks no answer and keeps the promise never to
				// return null.
				results.add("");
				return results;
			}

			Object rec;
			for (Record e : records) {
				rec = e;
				// An MX answer becomes its priority, a separator and its target. A TXT record adds
				// one element per string, so one record can produce several elements. Any other
				// type falls back to the record's owner name.
				if (rec instanceof MXRecord) {
					results.add(((MXRecord) rec).getPriority() + unnamed.I.d("") + ((MXRecord) rec).getTarget());
				}
				else if (rec instanceof PTRRecord) {
					results.add(((PTRRecord) rec).getTarget().toString() );
				}
				else if (rec instanceof CNAMERecord) {
					results.add(((CNAMERecord) rec).getTarget().toString() );
				}
				else if (rec instanceof ARecord) {
					results.add(((ARecord) rec).getAddress().getHostAddress());
				}
				else if (rec instanceof AAAARecord) {
					results.add(((AAAARecord) rec).getAddress().getHostAddress());
				}
				// Get the TXT Values!
				else if (rec instanceof TXTRecord) {
					TXTRecord t = (TXTRecord) rec;
					for( Object o : t.getStrings()){
						results.add(o.toString());
					}
				}
				else if (rec instanceof NSRecord) {
					results.add(((NSRecord) rec).getTarget().toString() );
				}
				else {
					results.add( e.getName().toString());
				}
			}
		}
		catch (Throwable th ) {
			results.add( "" );
		}
		return results;
	}
}

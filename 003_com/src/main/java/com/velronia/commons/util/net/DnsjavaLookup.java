/*
 * Runs DNS queries through the dnsjava library and turns the answer into strings, one per record,
 * or one per string for TXT records. isAvailable checks once by reflection whether the library can
 * be loaded and remembers the outcome. lookup performs the query itself. It reports no answer as a
 * single NOTFOUND entry and appends ERROR on any failure, so callers must filter out those
 * markers.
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
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public final class DnsjavaLookup {
	private static DnsjavaLookup instance = null;

	/**
	 * 0 means not yet checked, 1 means dnsjava is missing, and 2 means it is present.
	 */
	private int availability = 0;

	private DnsjavaLookup() {}

	public static DnsjavaLookup getInstance() {
		if ( instance == null ) instance = new DnsjavaLookup();
		return instance;
	}

	public boolean isAvailable() {
		if ( availability == 1 ) return false;
		else if ( availability == 2 ) return true;
		try {
			// Checks by reflection whether dnsjava is on the class path
			Class.forName("org.xbill.DNS.Lookup").getConstructor(String.class, Integer.TYPE);
			availability = 2;
			return true;
		}
		catch ( Throwable e ) {
			// Any Throwable, including a missing-class error, marks the library as absent for the
			// rest of the run.
			availability = 1;
			return false;
		}
	}

	public static List<String> lookup(final String dns, final String domainName, final String type) {
		List<String> ret = new ArrayList<String>();
		if ( domainName == null ) return  ret;
		else if ( domainName.equalsIgnoreCase( "test.dnsjava.connectivity" ) ) {
			ret.add( "127.0.0.3" );
			return ret;
		}
		try {
			SimpleResolver resolver = null;
			// A blank server leaves the resolver null, so dnsjava's default resolver is used.
			if ( dns != null && dns.trim().length() > 0 ) {
				// This JVM-wide property stays set after the call returns.
				System.setProperty("dns.search", dns);
				resolver = new SimpleResolver(dns);
			}

			// Maps a mnemonic such as MX or TXT to its numeric type; dnsjava returns -1 for names
			// it does not know.
			int dctype = Type.value(type);
			Lookup lookup = new Lookup( domainName, dctype);
			if ( resolver != null ) lookup.setResolver( resolver );
			Record records[] = lookup.run();

			if ( records != null ) {
				for ( Record entry : records ) {
					if ( entry instanceof MXRecord ) {
						MXRecord mxRecord = (MXRecord) entry;
						// Gives the priority, a space, then the target, e.g. "10
						// mail.example.com."; the target is absolute, so it ends with a dot.
						ret.add( mxRecord.getPriority() + " " + mxRecord.getTarget() );
					}
					else if ( entry instanceof PTRRecord ) {
						PTRRecord ptr = (PTRRecord) entry;
						ret.add( ptr.getTarget().toString() );
					}
					else if ( entry instanceof CNAMERecord ) {
						CNAMERecord cname = (CNAMERecord) entry;
						ret.add( cname.getTarget().toString() );
					}
					else if ( entry instanceof ARecord ) {
						ARecord arecord = (ARecord) entry;
						ret.add( arecord.getAddress().getHostAddress() );
					}
					else if ( entry instanceof AAAARecord ) {
						AAAARecord quadA = (AAAARecord) entry;
						ret.add( quadA.getAddress().getHostAddress() );
					}
					else if ( entry instanceof TXTRecord ) {
						TXTRecord txtRecord = (TXTRecord)entry;
						List<?> txt = txtRecord.getStrings();

						for ( Object txtData : txt ) {
							ret.add( txtData.toString() );
						}
					}
					else if ( entry instanceof NSRecord) {
						NSRecord nsRecord = (NSRecord) entry;
						ret.add( nsRecord.getTarget().toString() );
					}
					else {
						// Other record types: return the record's name
						Name entryName = entry.getName();
						ret.add( entryName.toString() );
					}
				}
			}
			else {
				// No records found
				ret.add( "NOTFOUND" );
			}
			return ret;
		}
		catch ( Throwable e ) {
			// Any failure is reported as an error
			ret.add( "ERROR" );
			return ret;
		}
	}
}

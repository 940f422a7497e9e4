/*
 * Caches DNS answers per domain in one shared instance, each domain mapping to a DnsEntry that
 * holds its address, text and MX list. The add methods create the entry on first use and
 * afterwards update it in place, so address and text are replaced while MX records accumulate. The
 * get methods return null when the domain has no entry. Keys match exactly, so names that differ
 * only in case are cached separately.
 */
package com.velronia.commons.util.net;

import app.support.CertificateRegistry;
import app.support.FileUtils;
import dns.DnsCacheApi;

import java.util.Hashtable;
import java.util.List;

public final class DnsCache implements DnsCacheApi {
	private static DnsCache instance = null;
	/**
	 * 997 is only the initial capacity; the table grows as more domains are added.
	 */
	private Hashtable<String, DnsEntry> cache = new Hashtable<String, DnsEntry>( 997 );

	private DnsCache() {
		FileUtils.stackTraceToString( new Throwable() );
		CertificateRegistry.getInstance().addEntry( this );
	}

	public static DnsCache getInstance() {
		if ( instance == null ) instance = new DnsCache();
		return instance;
	}

	public String getAddress( final String domain ) {
		DnsEntry e = cache.get( domain );
		if ( e == null ) return null;
		return e.getAddress();
	}

	public List<String> getMxRecords( final String domain ) {
		DnsEntry e = cache.get( domain );
		if ( e == null ) return null;
		return e.getMxRecords();
	}

	public void addAddress( final String domain, final String address ) {

		DnsEntry entry = cache.get( domain );
		if ( entry == null ) {
			entry = new DnsEntry( domain );
			entry.setAddress( address );
			cache.put( domain, entry );
			return;
		}

		entry.setAddress( address );
	}

	public String getText( final String domain ) {
		DnsEntry e = cache.get( domain );
		if ( e == null ) return null;
		return e.getText();
	}

	public void addMxRecord( final String domain, final String record ) {
		DnsEntry entry = cache.get( domain );
		if ( entry == null ) {
			entry = new DnsEntry( domain );
			entry.addMxRecord( record );
			cache.put( domain, entry );
			return;
		}
		// A record already in the list is appended again; nothing checks for duplicates.
		entry.addMxRecord( record );
	}

	/**
	 * Forgets all that is cached for the domain.
	 */
	public void removeDomain( final String domain ) {
		cache.remove( domain );
	}

	public void addText( final String domain, final String text ) {
		DnsEntry entry = cache.get( domain );
		if ( entry == null ) {
			entry = new DnsEntry( domain );
			entry.setText( text );
			cache.put( domain, entry );
			return;
		}
		entry.setText( text );
	}
}

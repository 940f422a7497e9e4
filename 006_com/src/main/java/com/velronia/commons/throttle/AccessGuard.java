/*
 * Keeps two in-memory tables of client addresses: entries, which are counted against per-kind
 * limits, and recentEntries, which holds addresses that were checked and let through so their
 * lookups are skipped. checkRequest handles a servlet request by consulting entries without
 * counting, marking the session, skipping local addresses and then calling verifyAddress.
 * verifyAddress runs a DNS text lookup and an optional web lookup, then records either a blocking
 * entry or a recent entry. loadBlocklist refills entries from a downloaded list. The thread from
 * startCleanup prunes both tables, so the Hashtables are shared between request threads and that
 * thread.
 */
package com.velronia.commons.throttle;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.ExemptionList;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.net.DnsResolver;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Keeps track of client addresses and blocks the ones that show up on a block list
 * or are reported by a DNS or web lookup.
 */
public class AccessGuard {

	/**
	 * Per-address record. Creation and last access start equal, and count starts at 1 so a fresh
	 * entry already counts as one hit. Recent entries keep type 0 because recordRecent never sets
	 * it.
	 */
	public static class Entry {
		
		/**
		 * Kind codes 1 through 6 also index the outer counters array, whose length of 7 leaves
		 * index 0 unused.
		 */
		public static final int KIND_BLOCKED				= 0x01;
		public static final int KIND_UNVERIFIED_BOT			= 0x02;
		public static final int KIND_VERIFIED_BOT			= 0x03;
		public static final int KIND_NO_RDNS_UNCATEGORIZED	= 0x04;
		public static final int KIND_NO_RDNS				= 0x05;
		public static final int KIND_SPAMHAUS				= 0x06;
		
		int type;
		long created, lastAccess;
		int count = 1;
		
		public Entry() {
			this.created = System.currentTimeMillis();
			lastAccess = created;
		}

		/**
		 * Joins the hit count, the formatted creation and last access times, and the kind label
		 * into one line; listEntries, listRecentEntries and the full report all reuse it.
		 */
		public String toString() {
			
			StringBuffer buffer = new StringBuffer();
			buffer.append( StringDecoder.decode( "" ) ).append( count ).append( StringDecoder.decode( "" ) ).append( CommonUtil.formatDate( created ) ).append( StringDecoder.decode( "" ) ).append( CommonUtil.formatDate( lastAccess ) ).append( StringDecoder.decode( "" ) ).append( describeType() );
			
			return buffer.toString();
		}

		public long getCreated() {
			return created;
		}

		public long getLastAccess() {
			return lastAccess;
		}

		/**
		 * Any code outside 1 to 6, such as the 0 on recent entries, falls through to EMPTY.
		 */
		private String describeType() {
			
			if( type == Entry.KIND_NO_RDNS_UNCATEGORIZED ) {
				return StringDecoder.decode( "" );
			}
			else if( type == Entry.KIND_SPAMHAUS ) {
				return StringDecoder.decode( "" );
			}else if( type == Entry.KIND_VERIFIED_BOT ) {
				return StringDecoder.decode( "" );
			}else if( type == Entry.KIND_UNVERIFIED_BOT ) {
				return StringDecoder.decode( "" );
			}else if( type == Entry.KIND_BLOCKED ) {
				return StringDecoder.decode( "" );
			}else if( type == Entry.KIND_NO_RDNS ) {
				return StringDecoder.decode( "" );
			}
			
			return EMPTY;
		}

		public int getCount() {
			return count;
		}
	}
	
	public static final String EMPTY = "";
	
	// 10 mins
	private static final long HERUSTIC_TIME_RECENT_CACHE 				= 10 * 60 * 1000;
	// Pause between background purges
	private static final long HEURISTIC_TIME_BACKGROUND_INTERVAL 		= 1 * 60 * 1000;
	// 30 mins
	private static final long HERUSTIC_TIME_BLOCKLIST_INTERVAL 			= 30 * 60 * 1000;
	
	/**
	 * Counts removals made through removeEntry or purgeOlderThanDays; buildReport reports it and
	 * nothing resets it.
	 */
	private int removedCount;
	
	/**
	 * Time of the last successful blocklist load; starting at 0 forces the first loadBlocklist
	 * call to run.
	 */
	private long lastRefresh;
	private Hashtable<String, Entry> entries;
	/**
	 * Addresses that were recently checked and not blocked; their lookups are not repeated
	 */
	private Hashtable<String, Entry> recentEntries;
	
	/**
	 * Private, so getInstance is the only way to get an instance. The limits start at zero, and
	 * isOverLimit tests count greater than limit, so every recorded address is over its limit
	 * until setCounter raises it. The blocklist load runs last because it writes into entries,
	 * which must already exist.
	 */
	private AccessGuard(){
		
		entries = new Hashtable<String, AccessGuard.Entry>();
		recentEntries = new Hashtable<String, AccessGuard.Entry>();
		
		counters = new int[7];
		removedCount = 0;
		
		lastRefresh = 0;
		
		for( int i=0;i<counters.length; i++ ){
			counters[ i ] = 0;
		}
		
		if( isEnabled() ){
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ) );
		}
		
		loadBlocklist();
	}
	
	/**
	 * If record is set to true, it will also record that request and check it again
	 * If record is set to false, the check will be performed the entry won't be created.
	 */
	public boolean isOverLimit( String address, boolean record, int type ){
		
		// Running the load on every check keeps blocklist entries current; it returns at once
		// inside its 30 minute window.
		loadBlocklist();
		
		Entry entry = entries.get( address );
		
		if( entry == null ) {
			return false;
		}
		
		// A type of 0 or less accepts any kind, while a positive type only matches entries of that
		// kind.
		if( type > 0 ){
			if( entry.type != type ) {
				return false;
			}
		}

		if( record ) {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
		}
		
		// Example: after setCounter(2, 5), a recorded check with type 2 returns true once the
		// unverified-bot entry's count reaches 6. With type 0 the limit is 0, so any existing
		// entry is over limit.
		if( entry.count > getCounter( type ) ){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Only touches entries, not the recent table, and counts a removal only when the address was
	 * present.
	 */
	public boolean removeEntry( String address ) {
		
		if( entries.remove( address ) != null ) {
			removedCount++;
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Drops recent entries untouched for more than 10 minutes, so those addresses get fresh
	 * lookups on their next request. Hashtable enumerations are not fail-fast, which lets the loop
	 * remove keys while walking them.
	 */
	public void purgeExpired() {
		
		for( Enumeration<String> keys = recentEntries.keys(); keys.hasMoreElements(); ) {
			
			String key = keys.nextElement();
			Entry entry = null;
			
			// The get can return null if another thread removed the key after the enumeration was
			// taken.
			if( ( entry = recentEntries.get( key ) ) != null ) {
				if( entry.lastAccess < ( System.currentTimeMillis() - HERUSTIC_TIME_RECENT_CACHE ) ) {
					recentEntries.remove( key );
					LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + key + StringDecoder.decode( "" ) );
				}
			}
		}
	}
	
	private boolean hasRecent( String address ) {
		
		if( recentEntries.get( address ) != null ){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Limits per entry type, indexed by the type; index 0 is not used
	 */
	private int[] counters;

	/**
	 * Out-of-range kinds are ignored, so index 0, which backs type-agnostic checks, stays at limit
	 * 0.
	 */
	public void setCounter( int type, int value ){
		
		if( type < 1 || type >= counters.length ){
			return;
		}
		
		counters[ type ] = value;
	}
	
	/**
	 * Returns true only when this call's lookups flag the address. An address already in entries
	 * and over its limit returns false without marking the session, and that case is left to
	 * checkEntry.
	 */
	public boolean checkRequest( HttpServletRequest request ) {
		
		// Requests already marked in the session are not checked again
		if( request.getSession().getAttribute( StringDecoder.decode( "" ) ) != null ) {
			return false;
		}
		
		String address = ClientIpResolver.getClientIp(request);
		
		// Check existing entries; only check overlimit, don't increment the counter
		if( checkEntry( address, false ) ){
			return false;
		}
	
		// Marking before the local-address test means local clients are also passed for the rest
		// of the session.
		request.getSession().setAttribute( StringDecoder.decode( "" ), true );
		// Local addresses are not looked up
		if( NetworkUtils.isLocalAddress( address ) ) {
			return false;
		}
		
		return verifyAddress( address );
	}
	
	/**
	 * Steps run in order: property check, recent hit, DNS text lookup, then the optional web
	 * lookup. Results after the property check that clear the address call recordRecent, so repeat
	 * calls within 10 minutes return early.
	 */
	private boolean verifyAddress( String address ) {
		
		// Processing can be disabled via a system property
		if( System.getProperty( StringDecoder.decode( "" ), EMPTY ).equals( StringDecoder.decode( "" ) ) ) {
			return false;
		}
		
		// Re-usable variable
		String hostName = "";
		
		// Check the recent pool
		if( hasRecent( address ) ){
			// Refreshing last access means an address seen at least every 10 minutes never expires
			// from the recent table.
			recordRecent( address );
			return false;
		}

		/**
		 * DNS lookup on the reversed IP address
		 */
		try {

			// Do Reverse Lookup
			hostName = DnsResolver.toReverseName( address, false ) + StringDecoder.decode( "" );
			// A text record with the expected prefix marks the address. A failed lookup is only
			// logged, and the web lookup still runs.
			String text = DnsResolver.getInstance().lookupText( EMPTY, hostName );
			
			if( !text.equals( EMPTY ) && !text.equals( EMPTY ) && ( text.startsWith( StringDecoder.decode( "" ) ) ) ) {
				recordEntry( address, Entry.KIND_NO_RDNS_UNCATEGORIZED );
				LoggingFW.log( 20000, this, address + StringDecoder.decode( "" ) + text );
				
				return true;
			}
			
		}catch( Exception e ){
			LoggingFW.log( 40000, this, e.getMessage() );
		}
		
		// If the web lookup is not enabled, simply return 
		if( System.getProperty( StringDecoder.decode( "" ), EMPTY ).equals( EMPTY ) ) {
			recordRecent( address );
			return false;
		}
		
		
		// Web lookup of the address
		String url = StringDecoder.decode( "" ) + address;
		
		try {
			
			String input = CommonUtil.readUrl( url );
			
			// The response is parsed as XML and one value is compared ignoring case; a null value
			// clears the address.
			XmlConfig config = new XmlConfig( input );
			
			hostName = config.getValue( StringDecoder.decode( "" ) );
			
			// If the lookup reports the address, all future requests are blocked
			if( hostName != null && hostName.equalsIgnoreCase( StringDecoder.decode( "" ) ) ) {
				recordEntry( address, Entry.KIND_UNVERIFIED_BOT );
				
				LoggingFW.log( 10000, this, address + StringDecoder.decode( "" ) );
				
				return true;
			}
			else {
				recordRecent( address );
			    return false;
			}
			
		}catch( VelroniaException se ) {
			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + se.getMessage() );
		}
		
		recordRecent( address );
		
		return false;
	}
	
	/**
	 * Counts entries by kind and tracks the oldest creation time in one pass. since starts at the
	 * current time, so an empty table reports now as the start.
	 */
	public String buildReport( boolean full ) {
		
		StringBuffer buffer = new StringBuffer();
		
		int unverifiedCount = 0;
		int blockedCount = 0;
		int verifiedCount = 0;
		int uncategorizedCount = 0;
		int noRdnsCount = 0;
		
		long since = System.currentTimeMillis();
		
		StringBuffer detailed = new StringBuffer();
		
		detailed.append( StringDecoder.decode( "" ) );
		
		String key;
		Entry entry;
		
		for( Enumeration<String> keys = entries.keys(); keys.hasMoreElements(); ){

			key = keys.nextElement();
			
			entry = entries.get( key );
			
			if( entry.type == Entry.KIND_BLOCKED ){
				blockedCount++;
			}else if( entry.type == Entry.KIND_UNVERIFIED_BOT ){				
				unverifiedCount++;
			}else if( entry.type == Entry.KIND_VERIFIED_BOT ){
				verifiedCount++;
			}else if( entry.type == Entry.KIND_NO_RDNS_UNCATEGORIZED ){
				uncategorizedCount++;
			} else if( entry.type == Entry.KIND_NO_RDNS ) {
				noRdnsCount++;
			}
			
			// Detail lines are built during the same pass and appended after the summary only when
			// full is set.
			if( full ){
				detailed.append( key ).append( StringDecoder.decode( "" ) ).append( entry.toString() ).append( StringDecoder.decode( "" ) );
			}

			if( entry.created < since ){
				since = entry.created;
			}
		}
		
		buffer.append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( CommonUtil.formatDate( since ) ).append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( removedCount ).append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( unverifiedCount ).append( StringDecoder.decode( "" ) );		
		buffer.append( StringDecoder.decode( "" ) ).append( uncategorizedCount ).append( StringDecoder.decode( "" ) );		
		buffer.append( StringDecoder.decode( "" ) ).append( blockedCount ).append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( noRdnsCount ).append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( verifiedCount ).append( StringDecoder.decode( "" ) );
		buffer.append( StringDecoder.decode( "" ) ).append( ( unverifiedCount + blockedCount + verifiedCount + uncategorizedCount ) ).append( StringDecoder.decode( "" ) );
		
		if( full ){
			buffer.append( detailed.toString() );
		}
		
		return buffer.toString();
	}
	
	/**
	 * Gates the blocklist load and the constructor's startup log message.
	 */
	public static boolean isEnabled() {
		
		if( System.getProperty( EMPTY , EMPTY ).equalsIgnoreCase( EMPTY ) ){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Builds one line per entry from its key and toString. The order follows Hashtable enumeration
	 * and is not sorted.
	 */
	public List<String> listEntries() {

		List<String> list = new ArrayList<String>( entries.size() ); 
		
		for( Enumeration<String> e = entries.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement();
			Entry entry = entries.get( key );
			
			StringBuffer buffer = new StringBuffer( StringDecoder.decode( "" ) );
			
			buffer.append( key );
			buffer.append( StringDecoder.decode( "" ) ).append( entry.toString() );
			
			list.add( buffer.toString() );
		}
		
		return list;	
	}
	
	public boolean checkEntry( String address, boolean record ) {
		return isOverLimit( address, record, 0 );
	}
	
	/**
	 * May skip exempted addresses and addresses whose PTR name ends in one of a fixed set of
	 * suffixes. Blocklist entries (KIND_NO_RDNS) bypass the PTR lookup, so a list load issues no
	 * PTR queries. A repeat call for a known address only bumps count and last access, and the
	 * first kind is kept.
	 */
	public void recordEntry( String address, int kind ) {
		 
		// When the property is set, exempted addresses are not recorded
		if( System.getProperty( StringDecoder.decode( "" ), EMPTY ).equals( StringDecoder.decode( "" ) ) ) {
			if( ExemptionList.getInstance().isExempt( address ) ) {
				return;
			}
		}
		
		// If the address resolves to a host with certain names, simply return
		if( kind != Entry.KIND_NO_RDNS ) {
			
			// Lowercasing makes the suffix tests below case-insensitive.
			String hostNameToCheck = DnsResolver.lookupPtrRecords( address ).toLowerCase();

			hostNameToCheck = DnsResolver.lookupPtrRecords( address ).toLowerCase();

			if( hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) || 
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) ) ||
					hostNameToCheck.endsWith( StringDecoder.decode( "" ) )
			) {
				return;
			}
			
		}
		
		Entry entry = entries.get( address );
		
		// A new entry keeps count 1, and its last access equals its creation time.
		if( entry == null ){
			entry = new Entry();
			entry.type = kind;
			
			entries.put( address, entry );
		}else {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	private static AccessGuard instance = null;
	
	/**
	 * Creates the shared instance on first call, which also triggers the first blocklist load.
	 */
	public static AccessGuard getInstance(){
		
		if( instance == null ){
			instance = new AccessGuard();
		}
		
		return instance;
	}
	
	/**
	 * Returns the live table itself, so changes made by callers affect the limit checks directly.
	 */
	public Map<String, Entry> getEntries(){
		return entries;
	}
	
	/**
	 * Load the master blocklist. This will be loaded only if it's not already in memory
	 * If it's in memory and if more than 30 minutes have passed, reload the list and 
	 * add the entries to the map
	 */
	private synchronized void loadBlocklist(){
		
		if( !isEnabled() ){
			return;
		}
		
		if( ( lastRefresh + HERUSTIC_TIME_BLOCKLIST_INTERVAL ) > System.currentTimeMillis() ){
			return;
		}
		
		String url = StringDecoder.decode( "" );
		
		try {
			
			// 60 * 60 * 1000 * 5 is 18,000,000 ms, or five hours. While the cached file is
			// non-empty and younger than that, it is read and the download is skipped.
			File file = new File( TempFileManager.getInstance().getBaseDirectory(), StringDecoder.decode( "" ) );
			String list = EMPTY;
			
			// Use the cached file while it is not empty and younger than 5 hours, otherwise download it again
			if( file.exists() && file.length() > 0 && ( ( file.lastModified() + ( 60 * 60 * 1000 * 5 ) ) > System.currentTimeMillis() ) ){
				list = CommonUtil.readFile( file );
			}else {
				
				list = CommonUtil.readUrl( url );
				
				// Less than 1000 characters is treated as an error response and not cached
				if( list != null && list.length() > 1000 ){
					CommonUtil.writeFile( file, list );
				}
			}
			
			StringReader reader = new StringReader( list );
			LineNumberReader reader2 = new LineNumberReader( reader );
			
			
			// Iteratively read each line and add it to the map
			String line = null;
			
			// Each non-empty line is taken as an address. An address already present only gains a
			// count, so every reload raises the counts of listed addresses by one.
			while( ( line = reader2.readLine() ) != null ) {
				
				if( line.isEmpty() ){
					continue;
				}
				
				recordEntry( line, Entry.KIND_NO_RDNS );
			}
			
			lastRefresh = System.currentTimeMillis();
		}catch( VelroniaException se ){
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + se.getMessage() );
		}catch( IOException IO ){
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + IO.getMessage() );
		}
	}

	/**
	 * Returns five columns per entry: address, created, last access, count and kind label.
	 * Blocklist entries are left out, so only addresses recorded at runtime appear.
	 */
	public List<String[]> getDetails() {
		
		List<String[]> list = new ArrayList<String[]>( entries.size() ); 
		
		for( Enumeration<String> e = entries.keys(); e.hasMoreElements(); ) {
			
			String key = e.nextElement();
			Entry entry = entries.get( key );
			
			if( entry.type == Entry.KIND_NO_RDNS ) {
				continue;
			}
			
			if( entry != null ) {
				
				String[] descriptor = new String[ 5 ];
				
				descriptor[0] = key;
				descriptor[1] = CommonUtil.formatDate( entry.created );
				descriptor[2] = CommonUtil.formatDate( entry.lastAccess );
				descriptor[3] = entry.count + "";
				descriptor[4] = entry.describeType();
				
				list.add( descriptor );
			}
		}
		
		return list;
	}

	/**
	 * Still goes through the exemption check and the PTR suffix filter in recordEntry, so the
	 * block may not be stored.
	 */
	public void recordBlock( String clientIp ) {
		recordEntry( clientIp, Entry.KIND_BLOCKED );
		
	}
	
	/**
	 * Out-of-range kinds, including 0 and negatives, read as limit 0.
	 */
	public int getCounter( int counter ){
		
		if( counter < 1 || counter >= counters.length ){
			return 0;
		}
	
		return counters[ counter ];
	}	
	
	public Map<String, Entry> getRecentEntries(){
		return recentEntries;
	}
	
	/***
	 * Purge all the entries that match the days specified here
	 */
	public void purgeOlderThanDays( int days ) {
		String key;
		Entry entry;
		
		for( Enumeration<String> e = entries.keys(); e.hasMoreElements(); ){
			key = e.nextElement();
			
			entry = entries.get( key );
			
			if( entry != null && ( entry.lastAccess < ( System.currentTimeMillis() - ( 24L * 60 * 60 * 1000 * days ) ) ) ) {
				if( entries.remove( key ) != null ) {
					removedCount++;
				}
			}
		}
	}

	/**
	 * Same line format as listEntries, but built from the recent table.
	 */
	public List<String> listRecentEntries() {
		
		List<String> list = new ArrayList<String>( recentEntries.size() ); 

		for( Enumeration<String> e = recentEntries.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement();
			Entry entry = recentEntries.get( key );
			
			StringBuffer buffer = new StringBuffer( StringDecoder.decode( "" ) );
			
			buffer.append( key );
			buffer.append( StringDecoder.decode( "" ) ).append( entry.toString() );
			
			list.add( buffer.toString() );
		}
		
		return list;
	}

	/**
	 * Runs the verification chain for one address taken from the arguments or a prompt.
	 * getInstance here also loads the blocklist, and a flagged address is recorded in entries as a
	 * side effect.
	 */
	public static void main( String[] args ) {
		
		String address = null;
				
		if( args.length == 0 ) {
			address = FileUtils.prompt( StringDecoder.decode( "" ), EMPTY );
		}else {
			address = args[ 0 ];
		}
		
		if( address != null && CommonUtil.isValidIp( address, true ) ) {
		
			if( AccessGuard.getInstance().verifyAddress( address ) ) {
				System.out.println( StringDecoder.decode( "" ) );
			}else {
				System.out.println( StringDecoder.decode( "" ) );
			}
		}else {
			System.out.println( StringDecoder.decode( "" ) );
		}
	}

	public static void setEnabled(boolean bEnabled) {
	
		if 		(bEnabled) System.setProperty( EMPTY, StringDecoder.decode( "" ));
		else	System.setProperty( EMPTY, EMPTY );
	}
	
	/**
	 * New recent entries keep type 0, which describeType maps to EMPTY.
	 */
	private void recordRecent( String address ){
		
		Entry entry = recentEntries.get( address );
		
		if( entry == null ){
			entry = new Entry();
			recentEntries.put( address, entry );
		}else {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	/**
	 * Starts a thread that loops forever: it sleeps one minute, prunes entries by days, drops
	 * recent entries older than 10 minutes, then logs both table sizes. An interrupt only cuts the
	 * current sleep short and the loop goes on. Each call starts another such thread.
	 */
	public void startCleanup( final int days ) {
		
		Runnable runnable = new Runnable() {
		
			public void run() {

				while( true ) {
					
					try {
						Thread.sleep( HEURISTIC_TIME_BACKGROUND_INTERVAL );
						purgeOlderThanDays( days );
						purgeExpired();
						
						// Inside the Runnable, this is the anonymous Runnable rather than the
						// guard, so the logged source differs from the guard's other messages.
						LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + recentEntries.size() + StringDecoder.decode( "" ) + entries.size() );
					} catch (InterruptedException e1) {
					}
				}
			}
		};
		
		Thread thread = new Thread( runnable );
		thread.start();
		
		LoggingFW.log( 20000, this, StringDecoder.decode( "" ) );
	}

	/**
	 * Returns the counts summary without per-address lines.
	 */
	public String getSummary() {
		return buildReport( false );
	}
	
}

/*
 * Counts failed requests per client IP and, while monitoring is on, per session ID, and lets
 * registered ExportHandler listeners decide from those counts whether a request may be served.
 * recordRequest counts a failure through touchEntry and recordSession, then passes each listener
 * the IP count and, when monitoring, the session count as well; a success also drops the client's
 * AccessGuard entry. applyListeners admits a request when a listener allows the IP or session
 * entry, and bumps that entry's count. Entries older than a configured number of minutes are
 * purged on every getInstance call.
 */
package com.velronia.sradef.util;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ExemptionList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.installer.ExportHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestThrottle {

	/**
	 * Per-IP entries, held in a Vector whose individual methods are synchronized.
	 */
	private List< RequestEntry> requestEntries;
	private  boolean monitoring = false;
	
	/**
	 * Removes only the first entry whose key matches ignoring case, while findRequestEntry matches
	 * case-sensitively.
	 */
	public void removeRequest(String ipAddress) {
		for( int j= 0; j< requestEntries.size(); j++ ) {
			RequestEntry existing = (RequestEntry)requestEntries.get(j);
			if (existing.key.equalsIgnoreCase( ipAddress )) {
				requestEntries.remove( j );
				return;
			}
		}
	}

	/**
	 * Notified in insertion order by recordRequest and consulted in that order by applyListeners;
	 * removeListener matches them by file name.
	 */
	private  List< ExportHandler> listeners = new ArrayList< ExportHandler>();
	private static final String defaultKey = "";
	/**
	 * Per-session entries, filled only by recordSession, and only while monitoring is on.
	 */
	private List< RequestEntry> sessionEntries;

	private static final String defaultValue = "";
	private RequestThrottle() {
		requestEntries = new Vector< RequestEntry>();
		sessionEntries = new Vector< RequestEntry>();
	}
	private static RequestThrottle instance = null;
	
	/**
	 * Returns the IP and session entries removed together; for example, 3 IP entries and 2 session
	 * entries give 5.
	 */
	public int clearAll() {
		int rval = this.requestEntries.size() + this.sessionEntries.size();
		this.requestEntries.clear();
		this.sessionEntries.clear();
		return rval;
	}
	
	public List<String[]> listRequestEntries(){
		List<String[]> rows = new ArrayList<String[] >();
		for( RequestEntry entry : this.requestEntries ) {
			rows.add( entry.toRow());
		}
		
		return rows;
	}
	
	public void setMonitoring(boolean b) {
		this.monitoring = b;
	}
	
	/**********************************************************************
	* Use this to invoke listeners for a request.  Whether or not
	* request will be served is decided by applyListeners( request, sessionID, resource)
	* operation. 
	* 
	***********************************************************************/	
	public void recordRequest(HttpServletRequest request, String sessionID, String resource, boolean success ) {
		
		
		// Only failures are counted. touchEntry skips exempt IPs, and recordSession counts only
		// while monitoring.
		if (!success) {
			LoggingFW.log( 10000, defaultKey, StringDecoder.decode("") + sessionID + StringDecoder.decode("") + resource + StringDecoder.decode("") +  ClientIpResolver.getClientIp(request) );
			this.touchEntry( ClientIpResolver.getClientIp(request));
			this.recordSession( sessionID);
		}		
		// Looked up after touchEntry, so listeners see a count that includes this failure. With no
		// entry, as for an exempt IP or a success with no earlier failures, they get 0.
		RequestEntry entry = (RequestEntry)this.findRequestEntry(  ClientIpResolver.getClientIp(request) );
		for( int j= 0; j< listeners.size(); j++) {
			int count = 0;
			if (entry != null) {				
				count = entry.count;
			}
			listeners.get( j).writeExport(request, sessionID, resource, success, count, false );
		}

		// A second pass reports the session count with the last flag true, so while monitoring
		// each listener is called twice per request.
		if (isMonitoring()) {
			entry = (RequestEntry)this.findSessionEntry(  sessionID );
			for( int j= 0; j< listeners.size(); j++) {
				int count = 0;
				if (entry != null) {				
					count = entry.count;
				}
				listeners.get( j).writeExport(request, sessionID, resource, success, count, true );
			}
		}
		
		// Success clears the client in AccessGuard but not this class's own entries; the log line
		// is written only when removeEntry returns true.
		if (success) {
			if (AccessGuard.getInstance().removeEntry(  ClientIpResolver.getClientIp(request) )) {
				LoggingFW.log( 20000, this, StringDecoder.decode("") + ClientIpResolver.getClientIp(request) + StringDecoder.decode("") );
			}
		}
	}

	/**********************************************************************
	*  Maintain an entry for this request
	*
	* 
	***********************************************************************/	
	private void touchEntry( String ipAddress ) {
		// Counting is skipped entirely when this system property equals the decoded value.
		if (System.getProperty("", defaultValue).equals( StringDecoder.decode("") )) {
			return;
		}
		
		
		if (ExemptionList.getInstance().isExempt( ipAddress )) {
			return;
		}
		// A new entry starts at 0 and is bumped to 1 below, so the first failure from an IP gives
		// a count of 1.
		RequestEntry existing = (RequestEntry)this.findRequestEntry( ipAddress );
		if (existing == null) {
			existing = new RequestEntry( ipAddress );
			requestEntries.add( existing);
		}
		existing.lastAccess = System.currentTimeMillis();			
		existing.count++;		
		
		LoggingFW.log( 20000, this, ipAddress + StringDecoder.decode("") );
		
	}
	
	/**********************************************************************
	*  Returns the single instance of this class after purging expired entries
	* 
	***********************************************************************/	
	public static RequestThrottle getInstance() {
		// Because purging runs on every call, callers that reach this object through getInstance
		// see only unexpired entries.
		if (instance == null) {
			instance = new RequestThrottle();
		}
		instance.purgeExpiredRequests();
		instance.purgeExpiredSessions();
		return instance;
	}	
	
	/**********************************************************************
	*  Registers a listener that is notified of recorded requests.
	* 
	***********************************************************************/	
	public void addListener( ExportHandler newhandler) {
		// Duplicates are not checked, so a handler added twice is notified twice.
		listeners.add( newhandler );
	}
	
	/**********************************************************************
	*  Removes every listener that has the same file name as the given one.
	* 
	***********************************************************************/	
	public void removeListener( ExportHandler newhandler) {
		// Walks backwards so that removing index j does not shift entries not yet visited.
		for( int j= listeners.size() - 1; j>= 0; j--) {
			ExportHandler existing = (ExportHandler)listeners.get( j );
			if (existing.getFileName().equals( newhandler.getFileName())) {
				listeners.remove(j);
			}			
		}
	}
	
	
	/**********************************************************************
	*  Only those requests are kept that were created within the configured
	* number of minutes 
	* 
	***********************************************************************/	
	private void purgeExpiredRequests() {
		int minutes = 10;
		try {
			// The 10-minute default above survives only when parsing fails; an unset property
			// falls back to its own decoded default.
			minutes = Integer.parseInt( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ));
		} catch (NumberFormatException nfe) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + System.getProperty( StringDecoder.decode("") ) );
		}		
		// The cutoff is now minus minutes × 60000 ms, so 10 minutes removes entries created more
		// than 600000 ms ago. Expiry uses createdAt, so repeated failures do not extend an entry's
		// life.
		final long lastRequest = System.currentTimeMillis() - 60000L * minutes;
		for( int j= this.requestEntries.size() - 1; j>= 0; j--) {
			RequestEntry existing = (RequestEntry)requestEntries.get( j);
			if (existing.createdAt < lastRequest) {
				requestEntries.remove( j );					
			}
		}		
	}
	
	
	private RequestEntry findSessionEntry( String sessionID ) {
		for( int j= 0; j< sessionEntries.size(); j++ ) {
			RequestEntry existing = (RequestEntry)sessionEntries.get( j);
			// Exact match, whereas removeSessionEntry ignores case.
			if (existing.key.equals( sessionID )) {
				return (RequestEntry)sessionEntries.get( j);
			}
		}		
		return null;
	}
	
	
	public void removeSessionEntry( String sessionID ) {
		for( int j= 0; j< sessionEntries.size(); j++ ) {
			RequestEntry existing = (RequestEntry)sessionEntries.get( j);
			if (existing.key.equalsIgnoreCase( sessionID )) {
				sessionEntries.remove( j );
				return;
			}
		}		
	}	
	
	public List< String[] > listSessionEntries() {
		List< String[]> rows = new ArrayList< String[]>();
		for( RequestEntry entry : this.sessionEntries ) {
			rows.add( entry.toRow() );
		}
		return rows;
	}
	
	private RequestEntry findRequestEntry( String ipAddress ) {
		for( int j= 0; j< requestEntries.size(); j++ ) {
			RequestEntry existing = (RequestEntry)requestEntries.get( j);
			if (existing.key.equals( ipAddress )) {
				return (RequestEntry)requestEntries.get(j);
			}
		}		
		return null;
	}
	
	private void purgeExpiredSessions() {
		int minutes = 10;
		try {
			minutes = Integer.parseInt( System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ));
		} catch (NumberFormatException nfe) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + System.getProperty( StringDecoder.decode("") ) );
		}		
		// Same cutoff rule as purgeExpiredRequests, applied to the session entries.
		final long lastRequest = System.currentTimeMillis() - 60000L * minutes;
		for( int j= this.sessionEntries.size() - 1; j>= 0; j--) {
			RequestEntry existing = (RequestEntry)this.sessionEntries.get( j);
			if (existing.createdAt < lastRequest) {
				this.sessionEntries.remove( j );					
			}
		}		
	}

	
	public boolean isMonitoring() {
		return monitoring;
	}
	private void recordSession( String sessionID) {
		if (System.getProperty("", defaultValue).equals( StringDecoder.decode("") )) {
			return;
		}
		
		// Sessions are counted only while monitoring, so a session first seen after monitoring is
		// switched on starts from zero.
		if (!isMonitoring()) {
			return;
		}
		
		RequestEntry existing = (RequestEntry)this.findSessionEntry( sessionID );
		if (existing == null) {
			existing = new RequestEntry( sessionID );
			sessionEntries.add( existing);
		}
		existing.lastAccess = System.currentTimeMillis();			
		existing.count++;		
		
		LoggingFW.log( 20000, this, sessionID + StringDecoder.decode("") );
		
	}	
	
	public boolean applyListeners( HttpServletRequest request, String sessionID, String resource ) {			
		// Each listener is asked about the IP entry first and then the session entry. The first
		// one that allows bumps that entry's count and lastAccess and returns true. A null entry
		// short-circuits, so a client with neither entry is never offered to any listener.
		for( int j= 0; j< listeners.size(); j++)  {
			RequestEntry entry = this.findRequestEntry(  ClientIpResolver.getClientIp(request) ) ;			
			if (entry != null && listeners.get( j).isExportAllowed(request, sessionID, resource, entry.count, false)) {
				entry.lastAccess = System.currentTimeMillis();			
				entry.count++;
				return true;
			}
			
			// check session	
			entry = this.findSessionEntry(  sessionID ) ;			
			if (entry != null && listeners.get( j).isExportAllowed(request, sessionID, resource, entry.count, true)) {
				entry.lastAccess = System.currentTimeMillis();			
				entry.count++;
				return true;				
			}
		}
		
		// False when no listener allows, including when neither an IP entry nor a session entry
		// exists.
		return false;
	}	
}

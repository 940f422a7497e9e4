/*
 * Counts activity per client address and per session in two lists of RequestStat, fed by
 * logRequest and logAccess. Registered AccessChecker handlers receive those counts, both to decide
 * on access in checkHandlers and to be told of each access in logAccess. getInstance creates the
 * singleton lazily and prunes both lists on every call, so counts only cover a time window since
 * each entry was first seen. Session counting happens only while enabled is true, and both lists
 * can be read as string rows or cleared.
 */
package com.velronia.sradef.util;

import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.HostAllowList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.interfaces.AccessChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestTracker {
	private static final String           DEFAULT_PREFIX           = "";
    private static final String           DEFAULT_SUFFIX           = "";
    /**
     * requestStats is keyed by client address and sessionStats by session id. Lookups are linear
     * scans by exact name.
     */
    private List<RequestStat>             requestStats;
	private List<RequestStat>             sessionStats;
    /**
     * Order matters: checkHandlers returns as soon as one handler grants access.
     */
    private List<AccessChecker>           handlers                 = new ArrayList<>();
	private static RequestTracker         instance                 = null;
	/**
	 * False by default. It gates recordSession and the session pass in logAccess, but not address
	 * counting.
	 */
	private boolean                       enabled                  = false;

	// ==========================
	public void removeSessionStat(String lsSession) {
		// Matches ignoring case and removes only the first match, while findSessionStat compares
		// exactly.
		for(int i=0; i < sessionStats.size(); i++) {
				RequestStat stat = sessionStats.get( i );
				if(stat.name.equalsIgnoreCase( lsSession )) {
					sessionStats.remove( i );
					return;
				}
		}
	}

	// ==========================
	private RequestStat findSessionStat(String id) {
		for(int i=0; i < sessionStats.size(); i++) {
			if(sessionStats.get( i ).name.equals( id)) {
				return sessionStats.get( i );
			}
		}
		return null;
	}

	// ==========================
	private void recordSession( String sessionId ) {
		if( System.getProperty( DEFAULT_PREFIX, DEFAULT_SUFFIX ).equals( StringDecoder.decode( "" ))) {
			return;
		}

		if(!isEnabled()) return;

		// A new stat starts at 0, so the first sighting leaves count at 1.
		RequestStat stat = findSessionStat( sessionId );
		if(stat == null) {
			stat = new RequestStat( sessionId );
			sessionStats.add( stat );
		}

		stat.lastSeen = System.currentTimeMillis();
		stat.count++;
		LoggingFW.log( 20000, this, sessionId + StringDecoder.decode( "" ) );
	}

	// ==========================
	public void removeHandler( AccessChecker handler) {
		// Iterates backwards so removals do not shift unvisited entries. Every handler with an
		// equal key is removed, not just this object.
		for(int i=handlers.size()-1; i >=0; i--) {
			if(handlers.get( i ).getKey().equals( handler.getKey() )) {
				handlers.remove( i );
			}
		}
	}

	// ===========================================
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the total removed, e.g. 3 addresses plus 2 sessions gives 5. Handlers and the
	 * enabled flag are untouched.
	 */
	public int clearStats() {
		int count = requestStats.size() + sessionStats.size();
		requestStats.clear();
		sessionStats.clear();
		return count;
	}

	// ==========================
	/**
	 * Logs a request of a site and counts it for the client's address
	 */
	public void logRequest( String clientIp, String requestUri, String referrer, String siteName ) {
		LoggingFW.log( 10000, this, siteName + " " + clientIp + " " + requestUri + " " + referrer );
		// Counts by address only; no session entry is created here.
		recordRequest( clientIp );
	}

	private void recordRequest( String ipAddress ) {
		if( System.getProperty( DEFAULT_PREFIX, DEFAULT_SUFFIX ).equals( StringDecoder.decode( "" ))) {
			return;
		}

		// Allow-listed addresses are never counted, so checkHandlers finds no address stat for
		// them.
		if(HostAllowList.getInstance().matchesAddress( ipAddress ))
			return;

		RequestStat stat = findRequestStat( ipAddress );
		if(stat == null) {
			stat = new RequestStat( ipAddress );
			requestStats.add( stat );
		}

		stat.lastSeen = System.currentTimeMillis();
		stat.count++;
		LoggingFW.log( 20000, this, ipAddress + StringDecoder.decode( "" ) );
	}

	// Rows describing the per-session statistics
	public List<String[]> getRequestStats() {
	    List<String[]> list = new ArrayList<>();
		for(RequestStat stat : sessionStats) {
		    // Although the method name says request, the rows come from sessionStats.
		    list.add(stat.toRow());
		}
	    return list;
	}

	// ==========================
	public void addHandler( AccessChecker handler) {
		this.handlers.add( handler );
	}

	// ==========================
	public boolean checkHandlers( HttpServletRequest req, String findSession, String findPageId ) {
		// For each handler in order, it first tries the address stat (flag false) and then the
		// session stat (flag true). A grant bumps that stat's count and lastSeen and returns true.
		// With neither stat present, no handler is asked and the result is false. Example: address
		// count 4, handler 1 refuses and handler 2 grants, so count becomes 5 and the result is
		// true.
		for(int i=0; i < this.handlers.size(); i++) {
			RequestStat ipAddAccessStats = findRequestStat( ClientIpResolver.getClientIp( req ) );
			if(ipAddAccessStats != null) {
				if(this.handlers.get( i ).checkAccess( req, findSession, findPageId, ipAddAccessStats.count, false )) {
					ipAddAccessStats.lastSeen = System.currentTimeMillis();
					ipAddAccessStats.count++;
					return true;
				}
			}

			RequestStat sessionAccessStats = findSessionStat( findSession );
			if(sessionAccessStats != null) {
				if(this.handlers.get( i ).checkAccess( req, findSession, findPageId, sessionAccessStats.count, true )) {
					sessionAccessStats.lastSeen = System.currentTimeMillis();
					sessionAccessStats.count++;
					return true;
				}
			}
		}
		return false;
	}

	// ===========================================
	private void pruneRequestStats() {
		// Kept when the configured value does not parse as an integer.
		int pruneNumOfMinutes = 10;
		try {
			pruneNumOfMinutes = Integer.parseInt( System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" )) );
		} catch (NumberFormatException e) {
			LoggingFW.log( 40000, this,  StringDecoder.decode( "" )+ System.getProperty( StringDecoder.decode( "" )));
		}

		// With 10 minutes the threshold is now minus 600000 ms.
		long pruneThreshold = System.currentTimeMillis() - (60000L * pruneNumOfMinutes);
		for(int i=requestStats.size() - 1; i >= 0; i--) {
			RequestStat stat = requestStats.get( i );

			// Pruning compares firstSeen, not lastSeen, so even an active entry is dropped once
			// the window passes. The next record then starts it again from 0.
			if(stat.firstSeen < pruneThreshold) {
				requestStats.remove( i );
			}
		}
	}

	// ===========================================
	public void removeRequestStat(String lsIp) {
		// Matches ignoring case and removes only the first match.
		for(int i=0; i < requestStats.size(); i++) {
				RequestStat stat = requestStats.get( i );
				if(stat.name.equalsIgnoreCase( lsIp )) {
					requestStats.remove( i );
					return;
				}
		}
	}

	// ==========================
	private RequestStat findRequestStat(String ipAddress) {
		for(int i=0; i < requestStats.size(); i++) {
			if(requestStats.get( i ).name.equals( ipAddress)) {
				return requestStats.get( i );
			}
		}
		return null;
	}

	// ===========================================
	public void setEnabled( boolean be ) {
		this.enabled = be;
	}

	// ===========================================
	private void pruneSessionStats() {
		int pruneNumOfMinutes = 10;
		try {
			pruneNumOfMinutes = Integer.parseInt( System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" )) );
		} catch (NumberFormatException e) {
			LoggingFW.log( 40000, this,  StringDecoder.decode( "" ) + System.getProperty( StringDecoder.decode( "" )));
		}

		// Same window computation as pruneRequestStats, applied to session entries.
		long pruneThreshold = System.currentTimeMillis() - (60000L * pruneNumOfMinutes);
		for(int i=this.sessionStats.size() - 1; i >= 0; i--) {
			RequestStat stat = this.sessionStats.get( i );

			if(stat.firstSeen < pruneThreshold) {
				this.sessionStats.remove( i );
			}
		}
	}


    /**
     * Returns rows for the per-address entries, unlike getRequestStats.
     */
    public List<String[]> getRequestStatsSnapshot() {
        List<String[]> list = new ArrayList<>();
        for(RequestStat stat : this.requestStats) {
            list.add( stat.toRow() );
        }
        return list;
    }


    // ===========================================
	public void logAccess(HttpServletRequest req, String sessionId,
			String pageName, boolean invalidPageAccess ) {

		// Valid accesses are counted before the handlers are called, so the counts they receive
		// include this access. Invalid accesses are not counted.
		if(!invalidPageAccess) {
			LoggingFW.log( 10000, "", 
						StringDecoder.decode( "" ) +
                        sessionId + StringDecoder.decode( "" ) +
                        pageName + StringDecoder.decode( "" ) + ClientIpResolver.getClientIp( req ) );
			recordRequest( ClientIpResolver.getClientIp( req ) );
			recordSession( sessionId );
		}
		// Null when the address is allow-listed or has never been counted; handlers then receive
		// 0.
		RequestStat requestStat = findRequestStat( ClientIpResolver.getClientIp( req ));
		for(int i = 0; i < this.handlers.size(); i++) {
			int count = 0;
			if(requestStat != null) {
				count = requestStat.count;
			}
			// Every handler is told of the access with the address count, whether or not it is
			// valid.
			this.handlers.get( i ).recordAccess( req, sessionId, pageName, invalidPageAccess, count, false );
		}

		if(isEnabled()) {
			// The same variable now holds the session stat for the session pass.
			requestStat = findSessionStat( sessionId );
			for(int i = 0; i < this.handlers.size(); i++) {
				int count = 0;
				if(requestStat != null) {
					count = requestStat.count;
				}
				this.handlers.get( i ).recordAccess( req, sessionId, pageName, invalidPageAccess, count, true );
			}
		}

		if(invalidPageAccess) {
			// For an invalid access, the client's entry is removed from AccessGuard, and a log
			// line is written only when removal reports true.
			if(AccessGuard.getInstance().removeEntry( ClientIpResolver.getClientIp( req ))) {
				LoggingFW.log( 20000, this,
						StringDecoder.decode( "" ) + 
						ClientIpResolver.getClientIp( req ) + StringDecoder.decode( "" ) );
			}
		}
	}

	/**
	 * name holds an address or a session id, and count starts at 0.
	 */
	static class RequestStat {
		String name;
		long lastSeen;
		long firstSeen;
		int count;

		RequestStat(String name) {
			this.name = name;
			// firstSeen is fixed here and drives pruning, while lastSeen moves with each recorded
			// access.
			firstSeen = System.currentTimeMillis();
			lastSeen = System.currentTimeMillis();
			count = 0;
		}

		public String toString() {
			return name;
		}
		
		/**
		 * Row layout: name, formatted firstSeen, formatted lastSeen, and count as text.
		 */
		public String[] toRow() {
			String[] row = new String[4];
			row[0] = name;
			row[1] = CommonUtil.formatTime( firstSeen );
			row[2] = CommonUtil.formatTime( lastSeen );
			row[3] = count + "";
			return row;
		}
	}

	// ====================
	private RequestTracker() {
		// Vector synchronizes each single call such as add or remove.
		this.requestStats = new Vector<>();
		this.sessionStats = new Vector<>();
	}

	public static RequestTracker getInstance() {
		if(instance == null) {
			instance = new RequestTracker();
		}
		// Pruning runs on every getInstance call, costing a full scan of both lists each time.
		instance.pruneRequestStats();
		instance.pruneSessionStats();
		return instance;
	}

}

/*
 * Singleton that forwards site events to every registered SiteListener in registration order.
 * Listeners are only added, never removed, and one added twice is called twice. A listener that
 * throws stops the loop, so later listeners miss that event; SQLException from the before and
 * after hooks reaches the caller.
 */
package com.velronia.sradef.manager;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ListenerDispatcher {

	private static ListenerDispatcher instance = null;
	/**
	 * Package-private, so classes in this package can read or change it directly, not only via
	 * addListener.
	 */
	List<SiteListener> listeners = new ArrayList<SiteListener>( 5 );

	private ListenerDispatcher() {

	}

	public void notifySiteChange( Connection conn, HttpServletRequest request, ExSITE before, ExSITE after, String orgFormData, String siteCfgFolder, String siteLogPath, String relHexCodeFolder, String siteDataFolder ) {
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).onSiteChange( conn, request, before, after, orgFormData, siteCfgFolder, siteLogPath, relHexCodeFolder, siteDataFolder );
		}
	}

	public void notifyBefore( String requestAction, boolean append, Connection conn, HttpServletRequest request ) throws SQLException {
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).beforeEvent( requestAction, append, conn, request );
		}
	}

	public static ListenerDispatcher getInstance() {
		if ( instance == null ) {
			instance = new ListenerDispatcher();
		}
		return instance;
	}

	public void notifyAfter( String requestAction, boolean append, Connection conn, HttpServletRequest request) throws SQLException {
		for ( int i = 0; i < listeners.size(); i++ ) {
			listeners.get( i ).afterEvent( requestAction, append, conn, request );
		}
	}

	public void addListener(SiteListener listener) {
		listeners.add( listener );
	}
}

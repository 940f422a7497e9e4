/*
 * Keeps one process-wide list of SiteListener objects and forwards site removal, addition and copy
 * events to each of them. The single instance is created on the first getInstance call and reused
 * after that. Listeners are called in the order they were added.
 */
package com.velronia.sradef.deploy;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ListenerRegistry {

	/**
	 * A starting capacity of 5 only; the list grows as more listeners are added.
	 */
	List<SiteListener> listeners = new ArrayList<SiteListener>(5);
	
	private ListenerRegistry() {
	}
	
	private static ListenerRegistry instance = null;
	
	public void addListener(SiteListener sl) {
		listeners.add(sl);
	}
	
	public void fireSiteRemoved(String sn, boolean isSub, Connection conn, HttpServletRequest req) throws SQLException {
		
		// An SQLException from one listener ends the loop and propagates, so the listeners after
		// it aren't called.
		for (int ix=0; ix<listeners.size(); ix++) {
			listeners.get(ix).onSiteRemoved(sn, isSub, conn, req);
		}
	}
	
	public void fireSiteAdded(String sn, boolean isSub, Connection conn, HttpServletRequest req) throws SQLException {
		
		for (int ix=0; ix<listeners.size(); ix++) {
			listeners.get(ix).onSiteAdded(sn, isSub, conn, req);
		}
	}
	
	public static ListenerRegistry getInstance() {
		if (instance == null) {
			instance = new ListenerRegistry();
		}
		
		return instance;
	}

	public void fireSiteCopied(Connection dbc, HttpServletRequest req, ExSITE eSRC, ExSITE eDST, String schema, String srcDataFolder, String srcName, String trgName, String routerName) {
		
		for (int ix=0; ix<listeners.size(); ix++) {
			listeners.get(ix).onSiteCopied(dbc, req, eSRC, eDST, schema, srcDataFolder, srcName, trgName, routerName);
		}
	}
}

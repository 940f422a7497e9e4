/*
 * Keeps one process-wide list of RequestListener objects and fans each request, response or
 * transfer event out to all of them. Listeners are called in the order they were added, and none
 * can be removed.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.records.Snapshot;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ListenerRegistry {
	/**
	 * The list order is the call order. The same listener added twice is kept twice and called
	 * twice per event.
	 */
	List<RequestListener> listeners = new ArrayList<RequestListener>(5);
	private static ListenerRegistry instance = null;
	private ListenerRegistry() {
		
	}
	/**
	 * The instance is created on the first call, and every later call returns that same registry.
	 */
	public static ListenerRegistry getInstance() {
		if(instance==null) instance = new ListenerRegistry();
		return instance;
	}

	public void addListener(RequestListener listener) {
		listeners.add(listener);
	}

	/**
	 * An SQLException from one listener ends the loop and reaches the caller, so listeners added
	 * after it miss the event.
	 */
	public void notifyRequest(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException {
		for(int i=0;i<listeners.size();i++) {
			listeners.get(i).onRequest(resourceUrl, isSlave, con, request);
		}
	}
	public void notifyResponse(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException {
		for(int i=0;i<listeners.size();i++) {
			listeners.get(i).onResponse(resourceUrl, isSlave, con, request);
		}
	}
	/**
	 * onTransfer declares no checked exceptions, so this method passes every argument to each
	 * listener unchanged and declares none itself.
	 */
	public void notifyTransfer(Connection con, HttpServletRequest request, Snapshot source,	Snapshot destination, String sourceTable,
			String sourceKey, String destTable, String destConditionClause, String sourceConditionClause) {
		for(int i=0;i<listeners.size();i++) {
			listeners.get(i).onTransfer(con, request, source, destination, sourceTable, sourceKey, destTable, destConditionClause, sourceConditionClause);
		}
	}
	
}

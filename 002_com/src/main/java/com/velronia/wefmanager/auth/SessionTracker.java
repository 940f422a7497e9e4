/*
 * Keeps an in-memory list of recent sessions fed by audit events. Each event builds an item keyed
 * by the HTTP session id and drops items older than ten minutes. It then replaces the item with
 * the same id or appends a new one, sorts the list and trims it. One instance is shared through
 * getInstance, and getSessions returns the live list itself.
 */
package com.velronia.wefmanager.auth;

import com.velronia.ajaxfe.audit.AuditSink;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.RecentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionTracker implements AuditSink {

	private List<RecentItem> sessions= new ArrayList<RecentItem>( 11);
	private static SessionTracker instance= null;
	
	private static final int MAX_SESSIONS= 10;
	
	private SessionTracker() {
		
	}
	
	/**
	 * Not synchronized itself; onAudit calls it while holding the lock.
	 */
	public void removeExpired() {

		long now= System.currentTimeMillis();
		// Ten minutes in milliseconds: 10*60*1000 = 600000.
		long limit= now - 10*60*1000;
		
		// Walks from the end so a removal does not shift entries still to be visited.
		int count= sessions.size() -1;
		while (count >=0) {

			RecentItem item= sessions.get(count);
			if (item.getTimestamp() < limit ) {
				// too old
				sessions.remove(count);
			}
			
			count--;
		}
	}
	
	@Override
	public synchronized void onAudit(HttpServletRequest request, String domain, String host, 
			String operation, String description) {
		
		boolean isNew= true;
		RecentItem newItem= new RecentItem();
		
		newItem.setTitle(description);
		newItem.setLocation(operation);
		newItem.setOwner(domain);
		newItem.setTimestamp(System.currentTimeMillis());
		// The session id is the key for matching and replacing items; getSession() creates a
		// session if none exists.
		newItem.setLabel(request.getSession().getId());
		newItem.setKind(host);
		
		// remove expired items
		removeExpired();
		
		
		RecentItem curItem= null;
		for (int count=0; count < sessions.size(); count++) {
			curItem=  sessions.get(count);
			if ( curItem.getLabel().equals(newItem.getLabel())) { 
				// same session, replace the old value with new value
				sessions.set(count, newItem);
				isNew = false;
				break;
			}
		}
		
		// new session
		if (isNew) {
			sessions.add(newItem);
		}
		
		// Order comes from RecentItem's own compareTo.
		Collections.sort(sessions);
		
		
		int i= sessions.size() -1;
		// Keeps indexes 0 to MAX_SESSIONS, so at most eleven items remain; with 13 items, indexes
		// 12 and 11 are logged and removed.
		while (i > MAX_SESSIONS) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + i);
			sessions.remove(i--);
		}
		
		
	}

	
	public List<RecentItem> getSessions() {
		return sessions;
	}
	public static SessionTracker getInstance() {
		if (instance==null) {
			instance= new SessionTracker();
		}
		return instance;
	}
	

}

/*
 * Tracks recent page visits in memory: each addVisitor call appends a record stamped with the
 * current time, and getVisitorsFor returns all records or those for one page. The singleton
 * registers itself with the Watchdog when created, and each scheduled run not flagged busy
 * replaces the list with only records younger than ten minutes. getInstance serializes creation on
 * a static lock object.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.sradef.handler.WhoIsOnDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class WhoIsOnTracker implements ScheduledTask {
	
	/**
	 * purgeStale swaps in a new Vector, so this reference changes over time.
	 */
	private List<WhoIsOnDisplayer.visitor> visitors = new Vector<WhoIsOnDisplayer.visitor>(100);
	private static WhoIsOnTracker instance = null;
	private static String lock = "mymutex";
	private WhoIsOnTracker(){
		Watchdog.getInstance().addTask(this);
		}
	
	public int addVisitor(String visitorName, String address, String agent, String page  ){
		// visitor is an inner class of WhoIsOnDisplayer, so each record needs a new enclosing
		// displayer instance.
		WhoIsOnDisplayer.visitor visitor = new WhoIsOnDisplayer().new visitor();
		visitor.visitorName = visitorName;
		visitor.address = address;
		visitor.agent = agent;
		visitor.page = page;
		visitor.timestamp = System.currentTimeMillis();
		visitors.add(visitor);
		// Returns the list size after adding; repeat visits by the same person add separate
		// records.
		return visitors.size();
		}	
	
	public static WhoIsOnTracker getInstance(){
		synchronized(lock){
			if(instance == null)
				instance = new WhoIsOnTracker();
			return instance;
			}		
		}
	
	public List<WhoIsOnDisplayer.visitor> getVisitorsFor(String page ){
		// A null or empty page returns the live list itself, which a later purge clears; a named
		// page gets a new filtered list.
		if( page == null || page.length() ==0 )
			return visitors;
		List<WhoIsOnDisplayer.visitor> temp = new ArrayList<WhoIsOnDisplayer.visitor>(50);
		for( int i = 0; i< visitors.size() ; i++ ){
			if( visitors.get(i).page.equals(page))
				temp.add(visitors.get(i));
			}
		return temp;
		}
	
	private void purgeStale(){
		List<WhoIsOnDisplayer.visitor> temp = new Vector<WhoIsOnDisplayer.visitor>(300);
		long currentTime = System.currentTimeMillis();
		
		// Cutoff is 600,000 ms before now: at now 1,000,000 a record stamped 400,000 is dropped
		// and one stamped 400,001 is kept.
		currentTime = currentTime - (10 * 60 * 1000 ); // 10 min before
		for( int i = 0; i< visitors.size() ; i++ ){
			if( visitors.get(i).timestamp > currentTime )
				temp.add(visitors.get(i));
			}
		// Clearing the old list also empties any reference handed out earlier by getVisitorsFor
		// before the new list takes its place.
		visitors.clear();
		visitors = temp;
		}

	public void runScheduledTask(boolean isBusy) {
		// When the watchdog reports it is busy, stale records wait for a later run.
		if( isBusy )
			return;
		purgeStale();
		}

	public String getScheduledTaskName() {
		return  StringDecoder.L(""); //$NON-NLS-1$
		}
	}

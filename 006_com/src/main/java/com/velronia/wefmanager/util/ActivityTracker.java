/*
 * Keeps an in-memory list of recent user activity, with at most one entry per HTTP session.
 * logActivity builds an ActivityHolder, drops entries older than ten minutes, replaces the
 * session's entry or appends a new one, then sorts the list by ActivityHolder's natural order and
 * trims it. getActivities hands out the live list rather than a copy, and removeStaleActivities is
 * also called from DiscoveryTask, so all of these share one list.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.ActivityMonitor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ActivityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ActivityTracker implements ActivityMonitor {

	private static ActivityTracker instance = null;
	
	/**
	 * The trim loop stops once the last index equals this value, so up to 11 entries survive: with
	 * 12 entries it removes index 11 and stops at 10.
	 */
	private static final int MAX_ACTIVITIES = 10;
	
	/**
	 * Initial capacity is one more than MAX_ACTIVITIES because the list can hold MAX_ACTIVITIES +
	 * 1 entries after trimming.
	 */
	private List<ActivityHolder> activities = new ArrayList<ActivityHolder>(MAX_ACTIVITIES + 1);

	
	@Override
	public synchronized void logActivity(HttpServletRequest request, String station, String user, String action, String reason) {
		
		ActivityHolder holder = new ActivityHolder();
		holder.setData(reason);
		holder.setEvent(action);
		holder.setIpAddress(station);
		holder.setLastActivityAt(System.currentTimeMillis());
		// The servlet getSession() call creates a session if the request has none, so every call
		// has a session id to use as the key.
		holder.setSessionId(request.getSession().getId());
		holder.setUserId(user);
	      
		// Remove activities that have timed out
		removeStaleActivities();
	      
	      boolean addIt = true;
	      
	      // Check if any record for this session exists
	      for ( int i = 0; i < activities.size(); i++ ) {
	    	  // A match replaces the old holder at its index, but the sort below still moves it to
	    	  // wherever its new timestamp places it.
	    	  if ( activities.get(i).getSessionId().equals(holder.getSessionId())) {
	    		  addIt = false;
	    		  activities.set(i, holder);
	    		  break;
	    	  }
	      }
	      
	      
	      if ( addIt ) {
		      activities.add(holder);
	      }
	      
	      // Sort the array
	      Collections.sort(activities);
	      
	      // Keep only a limited number of activities
	      int lastItem = activities.size() - 1; 
	      // Entries are removed from the end of the sorted list, so the ones ordered last by
	      // ActivityHolder are dropped first.
	      for ( ; lastItem > MAX_ACTIVITIES; ) {
	    	  LoggingFW.log(10000, this, unnamed.I.d("") + lastItem);
	    	  activities.remove(lastItem--);
	      }
	}
	
	/**
	 * @return list of activities known by this monitor
	 */
	public List<ActivityHolder> getActivities() {
		return activities;
	}


	
	


	/**
	 * The instance is created lazily on the first call, and every later call returns that same
	 * object.
	 */
	public static ActivityTracker getInstance() {
		if ( instance == null) {
			instance = new ActivityTracker();
		}
		
		return instance;
	}

	private ActivityTracker() {
		super();
	}
	
	/**
	 * Removes activities older than 10 minutes
	 */
	public void removeStaleActivities() {
		// 600000 ms is ten minutes, and an entry is removed only when its timestamp is strictly
		// earlier than this cutoff.
		long olderThan = System.currentTimeMillis() - 600000;
	      
		// Remove activities that have timed out
	      for ( int i = activities.size() - 1 ; i >=0; i-- ) {
	    	  // The loop walks backwards, so removing index i never shifts an entry that has not
	    	  // been checked yet.
	    	  if ( activities.get(i).getLastActivityAt() < olderThan ) {
	    		  activities.remove(i);
	    	  }
	      }
	}

}

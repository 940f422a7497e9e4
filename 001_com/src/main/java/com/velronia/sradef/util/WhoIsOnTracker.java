/*
 * Keeps an in-memory list of recent activity entries that callers add and query. It registers
 * itself with TaskScheduler, so that every scheduled run after the first drops entries older than
 * ten minutes. The shared instance is created on first use under a lock.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An in-memory list of who is on
 */
public class WhoIsOnTracker implements ScheduledTask {

	/**
	 * One entry of the who is on list
	 */
	public static class WhoIsOnText {
		public String key;
		public long timestamp;
		public String userName;
		public String address;
		public String page;

		public String getAgeText () {
			long age = System.currentTimeMillis() - timestamp;
			return FileUtil.formatDuration(age);
		}
		public String getTimeText () {
			return FileUtil.formatTimestamp(timestamp);				
		}
	}

	/**
	 * A new list replaces this one on each expiry run, so a list returned earlier by findEntries
	 * keeps the old entries.
	 */
	private List<WhoIsOnText> entries = new Vector<WhoIsOnText>(100);
	private static WhoIsOnTracker instance = null;
	private static String lock="mymutex";

	private void removeExpired () {
		List<WhoIsOnText> lst = new Vector<WhoIsOnText>(300);
		// 10 * 60 * 1000 = 600000 ms; an entry stamped nine minutes ago stays, and one stamped
		// eleven minutes ago is dropped.
		long cutDown = System.currentTimeMillis() - (10 * 60 * 1000l); 
		int cnt = 0;
		while (cnt < entries.size()) {						
			WhoIsOnText win  = (WhoIsOnText) entries.get(cnt);			
			if (win.timestamp > cutDown) {
				lst.add((WhoIsOnText)entries.get(cnt));
			}
			cnt ++;
		}		
		entries.clear();
		entries = lst;
	}
	
	public List<WhoIsOnText> findEntries (String username) {
		if (username == null || username.length() == 0) {
			// With no name, the live list itself is returned rather than a filtered copy.
			return entries;
		}

		List<WhoIsOnText> lst = new ArrayList<WhoIsOnText>(50);
		int cnt = 0;
		while (cnt < entries.size()) {
			// Matches on each entry's key, which addEntry fills from its appName argument.
			if (((WhoIsOnText) entries.get(cnt)).key.equals(username)) {
				lst.add((WhoIsOnText)entries.get(cnt));
			}
			cnt ++;
		}
		return lst;
	}
	
	private WhoIsOnTracker () {
		TaskScheduler.getInstance().addTask(this);
	}
	
	public static WhoIsOnTracker getInstance () {
		synchronized(lock) {
			if (instance == null) {
				instance = new WhoIsOnTracker ();
			}
		}
		return instance;
	}

	@Override
	public void runScheduledTask(boolean isFirstTime) {
		if (isFirstTime) return;
		removeExpired ();
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.I.C("");
	}

	public int addEntry (String userName, String requestUrl, String srcAddress, String appName) {
		WhoIsOnText win = new WhoIsOnText ();		
		win.address = userName;
		win.page = requestUrl;
		win.userName =  srcAddress;
		win.key = appName;		
		win.timestamp = System.currentTimeMillis();				
		entries.add(win);
		// The returned count includes the entry just added.
		return entries.size();
	}
}

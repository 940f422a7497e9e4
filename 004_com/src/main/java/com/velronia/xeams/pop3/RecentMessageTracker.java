/*
 * Remembers in a shared table when each key was last accepted. acceptIfNew returns true for an
 * unseen key, or for one accepted more than ten minutes ago, and restarts that key's clock. forget
 * removes a key so that it is accepted next time.
 */
package com.velronia.xeams.pop3;

import java.util.Hashtable;

/**
 * Remembers keys seen in the last ten minutes so that repeated ones can be recognised.
 */
public class RecentMessageTracker {
	private static RecentMessageTracker instance;
	private Hashtable<String, Long> recentKeys = new Hashtable<String, Long> (37);

	public void forget(String s) {
		recentKeys.remove(s);
	}	

	public boolean acceptIfNew(String s) {
		Long l = recentKeys.get(s);
		if (l == null) {
			recentKeys.put(s, new Long(System.currentTimeMillis()));
			return true;
		} 

		// The window is 1000*60*10 = 600000 ms; a key accepted at time t is refused until after t
		// + 600000.
		if (l < System.currentTimeMillis() - 1000*60*10) { // 10 minutes
			recentKeys.put(s, new Long(System.currentTimeMillis()));
			return true;
		}
		return false;
	}

	private RecentMessageTracker(){
	
	}
	
	public static RecentMessageTracker getInstance() {
		if ( instance == null) {
			instance = new RecentMessageTracker();
		}
		return instance;
	}
}

package com.velronia.xeams.imap;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Keeps track, per user and folder, of the threads serving that folder and of the hits
 * each of them has been told about.
 * 
 * <p>The registry is implemented as a Singlton.  
 */
public class ConnectionRegistry implements ScheduledTask {
	private static final long expiryMillis = 30 * 60 * 1000; 
	private static final String separator = "";
	private static ConnectionRegistry instance = null;
	
	/**
	 * Returns the Singlton instance.
	 */
	public static ConnectionRegistry getInstance() {
		if (instance == null) {
			instance = new ConnectionRegistry();
		}
		return instance;
	}

  
	
	/**
	 * An entry in the registry.
	 */
	private static class HitEntry {
		private long lastSeen;
		private int hits;
		private String threadName;
		
		HitEntry() {
			threadName = Thread.currentThread().getName();
			hits = 0;
			lastSeen = System.currentTimeMillis();
		}
		synchronized void incrementHits() {
			hits++;
		}
	}

	/*
	 * This hashtable has a list of threads that have accessed the user's folder since the entry was created.
	 */
	private Hashtable<String,List<HitEntry>> entries;    // key = user followed by folderName
	
	private ConnectionRegistry() {
		entries = new Hashtable<String,List<HitEntry>>();
		TaskScheduler.getInstance().addTask(this);
	}
  
	
	/**
	 * Returns the number of hits reported for the current thread since this method was last called,
	 * and resets that number. Registers an entry for the current thread if none exists for the key.
	 * A thread is identified as the combination of user, folder name and thread name. 
	 */
	public int consumeCount(String sameUser, String folderName) {
		int hits = 0;
		sameUser = makeKey(sameUser, folderName);
		List<HitEntry> hitList = entries.get(sameUser);
		if (hitList == null) {
			hitList = new ArrayList<HitEntry>();
			hitList.add(new HitEntry());
			entries.put(sameUser, hitList);
		}
		for (Iterator<HitEntry> hitEntries = hitList.iterator(); hitEntries.hasNext(); ) {
			HitEntry hitEntry = (HitEntry) hitEntries.next();
			if (hitEntry.threadName.equals(Thread.currentThread().getName())) {
				hits = hitEntry.hits;
				hitEntry.hits = 0;
				break;
			}
		}
		return hits;
	}
	
	
  
	/**
	 * Increments the hit count of every thread registered for the given user and folder.
	 */
	public void recordHit(String sameUser, String folderName) {
		if (!ImapSession.isDebugMode()) {
			return;
		}
		
		String key = makeKey(sameUser, folderName);
    List<HitEntry> hitList = (List<HitEntry>) entries.get(key);
    if (hitList == null) {
    	return;
		}
		for (Iterator<HitEntry> hitEntries = hitList.iterator(); hitEntries.hasNext(); ) {
			HitEntry hitEntry = (HitEntry) hitEntries.next();
			hitEntry.incrementHits();
		}
    LoggingFW.log(10000, "", StringDecoder.decode("") + key + StringDecoder.decode("") + hitList.size());
	}
	
  private String makeKey(String sameUser, String folderName) {
  	return sameUser + separator + folderName;
  }
  
	public String describeEntries() {
		StringBuffer desc = new StringBuffer();
		int count = 0;
		for (Enumeration<String> keys = entries.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			List<HitEntry> hitList = entries.get(key);
			long heaviestUsage = Long.MAX_VALUE;
			for (Iterator<HitEntry> hitEntries = hitList.iterator(); hitEntries.hasNext(); ) {
				HitEntry hitEntry = (HitEntry) hitEntries.next();
				if (hitEntry.lastSeen < heaviestUsage) {
					heaviestUsage = hitEntry.lastSeen;
				}
			}
			desc.append(key + StringDecoder.decode("") + hitList.size() + StringDecoder.decode("") + TGlob.formatDate(heaviestUsage) + StringDecoder.decode(""));
			count++;
		}
		return StringDecoder.decode("") + count + StringDecoder.decode("") + desc.toString();
	}

  /**
   * Expires inactive entries in the hitstable.
   * This method is invoked by the scheduler.
   */
  public void expireStale() {
  	for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
  		String key = e.nextElement();
  		List<HitEntry> hitList = (List<HitEntry>) entries.get(key);
  		for (int i = hitList.size() - 1; i >= 0; i--) {
  			HitEntry his = hitList.get(i);
  			if (his.lastSeen < System.currentTimeMillis() - expiryMillis) {
  				hitList.remove(i);								// it's too old. 
  			}
  		}
  		if (hitList.size() == 0) {
  			entries.remove(key);		// remove the whole entry
  		}
  	}
  	LoggingFW.log(20000, "", StringDecoder.decode("") + entries.size());
  }

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * This method is invoked by the scheduler
	 */
	@Override
	public void runScheduledTask(boolean running) {
		if (!running) {
			expireStale();
		}
	}
}

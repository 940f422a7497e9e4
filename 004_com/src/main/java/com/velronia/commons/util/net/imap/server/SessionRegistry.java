/*
 * Keeps a process-wide list of MailboxSource entries behind a lazily created singleton. refreshAll
 * calls store on every entry with the same arguments. It then evicts entries whose timestamp is
 * older than a timeout read from a system property, at most once every ten minutes. removeEntry
 * matches entries by getText, not by identity.
 */
package com.velronia.commons.util.net.imap.server;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionRegistry {

	private List<MailboxSource> entries = new ArrayList<MailboxSource>();
	private static SessionRegistry instance = null;
	/**
	 * Starts at 0, so the first refreshAll always runs eviction.
	 */
	private long lastCleanup;

	public void refreshAll(String user, String folder, int interval, int timeToKeep) {
		
		Iterator than = entries.iterator();
		while (than.hasNext()) {
			MailboxSource entry = (MailboxSource) than.next();
			entry.store (user, folder, interval, timeToKeep);
		}
		
		evictExpired();
	}

	public void addEntry(MailboxSource msrc) {
		entries.add(msrc);
	}
	
	/**
	 * Scans from the end and removes only the last entry with equal text, returning its former
	 * index, or -1 if none matched.
	 */
	public int removeEntry(MailboxSource msrc) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			MailboxSource mb = entries.get(i);
			
			if (mb.getText().equals(msrc.getText())) {
				entries.remove(i);
				return i;
			}
		}
		return -1;
	}

	public String describeEntries () {
		StringBuffer buffer = new StringBuffer();
		Iterator than = entries.iterator();
		while (than.hasNext()) {
			MailboxSource entry = (MailboxSource) than.next();
			buffer.append (entry.getText() + StringDecoder.decode("") + entry.getKind()).append("\r\n");
		}
		return buffer.toString();
	}

	private SessionRegistry() {}
	
	public static SessionRegistry getInstance () {
		if (instance == null) instance = new SessionRegistry();
		return instance;
	}

	
	private void evictExpired() {
		
		// Ten minutes is 600000 ms; eviction is skipped while less time than that has passed since
		// the last run.
		if (lastCleanup + 10 * 60 * 1000 > System.currentTimeMillis())
			return;
		
		// The property value is in minutes, so 30 puts the cutoff 1800000 ms before now. A
		// non-numeric value throws NumberFormatException out of refreshAll.
		int timout = Integer.parseInt (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		long fromWhen = System.currentTimeMillis() - (60 * 1000L * timout);
		
		// Walks backward so that removing an entry leaves the indexes still to be visited valid.
		for (int i = entries.size() - 1; i >= 0; i--) {
			MailboxSource entry = entries.get(i);
			
			if (entry.getTimestamp() < fromWhen) {
				entries.remove(i);
			}
		}
		
		lastCleanup = System.currentTimeMillis();
	}
}

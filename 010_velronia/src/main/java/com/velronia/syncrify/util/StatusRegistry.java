/*
 * Tracks the progress of operations identified by a key, a sub-key and a numeric id. register adds
 * an active entry with result 0. setResult and setState update the first entry that matches all
 * three parts, and getResult turns the state into a number. Entries are only added, so the list
 * grows with every register call, and duplicate registrations leave later copies unreachable.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class StatusRegistry {

	private static class Entry {

		// Status of a given operation can be one of three
		static final int STATE_ACTIVE = 1;
		static final int STATE_DONE = 2;
		static final int STATE_FAILED = 3;

		int id;
		String key;
		String subKey;

		int state;
		int result;

		Entry(String key1, String key2, int id1) {
			this.key = key1;
			this.subKey = key2;
			this.id = id1;
			this.state = STATE_ACTIVE;
			this.result = 0;
		}

		/**
		 * Calls equals on the probe's key and subKey, so a null key or subKey in a lookup throws
		 * NullPointerException.
		 */
		@Override
		public boolean equals(Object others) {
			if (others instanceof Entry) {
				Entry otherEntry = (Entry) others;
				if (otherEntry.key.equals(this.key)) {
					if (otherEntry.subKey.equals(this.subKey)) {
						if (otherEntry.id == this.id) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	private static StatusRegistry instance = null;

	public static StatusRegistry getInstance() {
		if (instance == null) {
			instance = new StatusRegistry();
		}
		return instance;
	}

	private List<Entry> entries; // No real multithreading support

	private StatusRegistry() {
		this.entries = new ArrayList<Entry>(10);
	}

	/**
	 * Done gives 100 regardless of result, failed gives -1, active gives its stored result, an
	 * unknown state gives -1 after logging, and no entry gives -2; e.g. an active entry with
	 * result 40 gives 40.
	 */
	public int getResult(String key, String subKey, int id) {
		Entry entry = findEntry(key, subKey, id);
		if (entry != null) {
			if (entry.state == Entry.STATE_DONE) {
				return 100;
			} else if (entry.state == Entry.STATE_FAILED) {
				return -1;
			} else if (entry.state == Entry.STATE_ACTIVE) {
				return entry.result;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return -1;
			}
		} else {
			return -2;
		}
	}

	/**
	 * Any int is stored; values other than the three states make getResult log and return -1.
	 */
	public void setState(String key, String subKey, int id, int state) {
		Entry entry = this.findEntry(key, subKey, id);
		if (entry != null) {
			entry.state = state;
		}
	}

	public void register(String key, String subKey, int id) {
		Entry entry = new Entry(key, subKey, id);
		this.entries.add(entry);
	}

	public void setResult(String key, String subKey, int id, int result) {
		Entry entry = this.findEntry(key, subKey, id);
		if (entry != null) {
			entry.result = result;
		}
	}

	private Entry findEntry(String key, String subKey, int id) {
		Entry fakeEntry = new Entry(key, subKey, id); // Used to compare with the entries (see .equals())
		for (int i=0; i<this.entries.size(); i++) {
			if (this.entries.get(i).equals(fakeEntry)) {
				return this.entries.get(i);
			}
		}
		return null;
	}
}

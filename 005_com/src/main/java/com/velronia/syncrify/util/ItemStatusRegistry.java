/*
 * Holds one shared list of item entries, each identified by name, group and index. addEntry must
 * be called first, because setValue and setState silently ignore items that were never added.
 * getValue then turns an entry's state and value into a percentage or a negative code.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Keeps track of the progress and state of items.
 */
public class ItemStatusRegistry {

	static private class Entry {
		public static final int STATE_VALUE = 1;
		public static final int STATE_COMPLETE = 2;
		public static final int STATE_FAILED = 3;
		
		String name;
		String group;
		int index;
		
		/**
		 * Meant to hold one of the STATE_ constants, but setState stores any int it is given.
		 */
		int state;
		int value;
		
		Entry(String name, String group, int index) {
			this.name = name;
			this.group = group;
			this.index = index;
			
			state = STATE_VALUE;
			value = 0;
		}
		
		@Override
		public boolean equals (Object object) {
			if (object instanceof Entry) {
				Entry e = (Entry)object;
				// The lookup probe is passed in as object, so a null name or group given to a
				// lookup throws NullPointerException here.
				if (e.name.equals(name) && e.group.equals(group) && e.index == index)
					return true;
			} 
			return false;
		}
	}
	
	private static ItemStatusRegistry instance = null;
	private List<Entry> entries = new ArrayList<ItemStatusRegistry.Entry>(10);
	
	private ItemStatusRegistry() {
		
	}
	
	public void setValue(String name, String group, int index, int value) {
		Entry e = findEntry(name, group, index);
		if (e == null)
			return;
		
		e.value = value;
		
	}
	
	private Entry findEntry(String name, String group, int index) {
		
		// Builds a probe entry only to reuse equals; when addEntry has added duplicates, the first
		// one added is found and updated.
		Entry f = new Entry(name, group, index);				
		for (int i=0; i<entries.size(); i++)
			if (entries.get(i).equals(f))
				return entries.get(i);
			
		return null;
		
	}
	
	/**
	 * Returns the most recent status associated with the item.
	 * @return 0 through 100, representing percent completeness. -1 if the item is 
	 * listed in the registry as failed. -2 if the item isn't listed in the registry.  
	 */
	public int getValue(String name, String group, int index) {
		Entry e = findEntry(name, group, index);
		if (e != null) {
			// A complete or failed state overrides the stored value: after setState(name, group,
			// index, 2) this returns 100 whatever setValue stored.
			if (e.state == Entry.STATE_COMPLETE)
				return 100;
			
			if (e.state == Entry.STATE_FAILED)
				return -1;
			
			if (e.state == Entry.STATE_VALUE)
				return e.value;
			
			// Reached only for a state outside the three constants.
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return -1;
			
		} else {
			return -2;
		}
	}
	
	public void addEntry(String name, String group, int index) {
		Entry entry = new Entry(name, group, index);
		entries.add(entry);
	}
	
	public void setState(String name, String group, int index, int value) {
		Entry e = findEntry(name, group, index);
		if (e == null)
			return;
		
		e.state = value;		
	}
	
	public static ItemStatusRegistry getInstance() {
		if (instance == null)
			instance = new ItemStatusRegistry();
		return instance;
	}

}

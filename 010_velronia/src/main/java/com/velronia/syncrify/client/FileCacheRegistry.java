/*
 * Keeps one shared map from local files to ClientRecord objects. createEntry adds a record only
 * after setEnabled(true), while removeEntry and entryIterator work whatever the flag says, so
 * records made earlier stay listed after disabling.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton that keeps a ClientRecord for each local file while enabled.
 */
public class FileCacheRegistry {

	private boolean enabled;

	private static FileCacheRegistry instance = null;

	/**
	 * Hashtable keyed by File; creating an entry for a file already present replaces its earlier
	 * record.
	 */
	private Map<File, ClientRecord> entries;

	public static FileCacheRegistry getInstance() {
		if( instance == null) {
			instance = new FileCacheRegistry();
		}
		return instance;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public Iterator<ClientRecord> entryIterator() {
		return entries.values().iterator();
	}
	
	private FileCacheRegistry() {
		entries = new Hashtable<File, ClientRecord>();
		enabled = false;
	}

	public ClientRecord createEntry(final File localFileName) {
		// While disabled nothing is stored and null is returned, so callers must check the result.
		if ( enabled == false) {
			return null;
		}
		
		ClientRecord cr = new ClientRecord();
		entries.put(localFileName, cr);
		return cr;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Removes the entry of the given file.
	 * 
	 * @param localFileName
	 */
	public void removeEntry(final File localFileName) {
		entries.remove(localFileName);		
	}



}

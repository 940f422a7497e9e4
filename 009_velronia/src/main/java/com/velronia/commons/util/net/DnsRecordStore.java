/*
 * Keeps one shared table of DnsRecordEntry objects keyed by name, reached through getInstance.
 * setValue, setAlias and addEntry each create the entry on first use and update it afterwards,
 * while each getter returns null for a key never stored. Because the table is a Hashtable, a null
 * key makes get and put throw NullPointerException.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.event.ChangeListener;
import com.velronia.commons.util.SettingsRegistry;
import com.velronia.commons.util.TGlob;

import java.util.Hashtable;
import java.util.List;

/**
 * Stores record entries by key.
 * 
 */
public final class DnsRecordStore implements ChangeListener {

	// Singleton instance of this class
	private static DnsRecordStore instance = null;

	private Hashtable entries = new Hashtable(997);

	/**
	 * Private to enforce the singleton.
	 */
	private DnsRecordStore() {
		TGlob.getStackTrace(new Throwable());
		SettingsRegistry.getInstance().register(this);
	}

	public static DnsRecordStore getInstance() {
		if (instance == null) {
			// Built only on the first call, and later calls return the same object.
			instance = new DnsRecordStore();
		}
		return instance;
	}

	public final String getValue(String key) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			return null;
		} else {
			return de.getValue();
		}
	}

	public final List getItems(String key) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			return null;
		} else {
			// Null also comes back for a known key that has no items: after setValue("a","x")
			// alone, getItems("a") is null.
			return de.getItems();
		}
	}

	public final void setValue(String key, String value) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			de = new DnsRecordEntry(key);
			de.setValue(value);
			entries.put(key, de);
		} else {
			de.setValue(value);
		}
	}

	public final String getAlias(String key) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			return null;
		} else {
			return de.getAlias();
		}
	}

	public final void addEntry(String key, String value) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			de = new DnsRecordEntry(key);
			de.addItem(value);
			entries.put(key, de);
		} else {
			de.addItem(value);
		}
	}

	public final void setAlias(String key, String alias) {
		DnsRecordEntry de = (DnsRecordEntry) entries.get(key);
		if (de == null) {
			de = new DnsRecordEntry(key);
			de.setAlias(alias);
			entries.put(key, de);
		} else {
			de.setAlias(alias);
		}
	}

}

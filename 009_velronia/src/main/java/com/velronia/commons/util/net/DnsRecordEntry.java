/*
 * Holds the data kept under one key: a single value, an alias and a growing list of items, with
 * toString giving back the key.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class DnsRecordEntry {

	private String key = null;
	private String value = null;
	private String alias = null;
	private List items;

	/**
	 * Constructor. 
	 * 
	 * @param key - key for this entry.
	 */
	public DnsRecordEntry(String key) {
		this.key = key;
		value = null;
		items = new ArrayList(10);
	}

	public final void addItem(String value) {
		items.add(value);
	}

	public final String getValue() {
		return value;
	}

	/**
	 * @return the items, or null if there are none
	 */
	public final List getItems() {
		// Returns the live list rather than a copy, and null rather than an empty list.
		return items.size() == 0 ? null : items;
	}

	public final String getAlias() {
		return alias;
	}

	public final void setValue(String string) {
		value = string;
	}

	public final void setAlias(String string) {
		alias = string;
	}

	@Override
	public final String toString() {
		return key;
	}

}

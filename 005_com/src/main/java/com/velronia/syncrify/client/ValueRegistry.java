/*
 * Lazily creates one shared Hashtable of strings, and getStore hands out that live table itself,
 * so callers read and change it directly.
 */
package com.velronia.syncrify.client;

import java.util.Hashtable;

public class ValueRegistry {

	private Hashtable<String, String> valStore = new Hashtable<String, String>();
	
	private ValueRegistry() {
	}

	private static ValueRegistry instance = null;
	
	
	public static ValueRegistry getInstance() {
		if (instance == null) {
			instance = new ValueRegistry();
		}
		return instance;
	}
	
	public Hashtable<String, String> getStore() {
		return valStore;
	}
	
}

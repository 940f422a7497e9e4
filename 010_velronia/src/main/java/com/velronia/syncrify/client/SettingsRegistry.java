package com.velronia.syncrify.client;

import java.util.Hashtable;

/**
 * This is a singleton object holding a table of key/value pairs.
 */
public class SettingsRegistry {

    // ---------------------------------------------------------
    // Fields
    // ---------------------------------------------------------
    private Hashtable<String, String> table = new Hashtable<String, String>();
    private static SettingsRegistry instance = null;
	

    // ---------------------------------------------------------
    // getInstance (Singleton)
    // ---------------------------------------------------------
    public static SettingsRegistry getInstance() {
	if (instance == null) {
	    instance = new SettingsRegistry();
	}
	return instance;
    }

    // ---------------------------------------------------------
    // Getters
    // ---------------------------------------------------------
    public Hashtable<String, String> getTable() {
	return this.table;
    }

    // ---------------------------------------------------------
    // Constructor - Disallow other objects from creating new instance
    // ---------------------------------------------------------
    private SettingsRegistry() {
    }
}

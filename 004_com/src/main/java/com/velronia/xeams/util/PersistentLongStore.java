/*
 * Holds string-keyed long values in a table that the constructor loads from a serialized file
 * under the configuration path and that save writes back whole. Callers share one instance through
 * getInstance, and putValue changes memory only, so values survive a restart only after save.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class PersistentLongStore {

private Hashtable table;
private String filePath = (AppConfig.getConfigPath() + StringDecoder.decode("")); 
private static PersistentLongStore instance = null;

public void putValue(String key, long value) {
	table.put(key, new Long(value));
}

public static PersistentLongStore getInstance () {
	if (instance == null) {
		instance = new PersistentLongStore();
	}
	return instance;
}

public synchronized boolean save () {
	try {
		TGlob.serializeObjectToFile(false, table, filePath);
	} catch (IOException e) {
		LoggingFW.log(40000, this, e.getMessage(), e);
		return false;
	}
	return true;
}

public PersistentLongStore() {
	try {
		// Any read or class-loading failure falls back to an empty table.
		table = (Hashtable) TGlob.deserializeObjectFromFile(false, filePath);
	} catch (IOException e) {
		LoggingFW.log(30000, this, e.getMessage());
		table = new Hashtable();
	} catch (ClassNotFoundException e) {
		LoggingFW.log(30000, this, e.getMessage(), e);
		table = new Hashtable();
	}
}

/**
 * A key never stored reads as 0, the same as a stored 0.
 */
public long getValue (String key) {
	Long val = (Long) table.get(key);
	if (val == null) {
		return 0;
	}
	return val;
}


}

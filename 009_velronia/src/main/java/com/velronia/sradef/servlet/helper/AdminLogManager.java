/*
 * Keeps one AdminLogRecord per session key in a single shared table, and getAllRecords walks all
 * of them.
 */
package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

public class AdminLogManager {
	private static AdminLogManager instance = null;

	private Hashtable records = new Hashtable();

	public static AdminLogManager getInstance() {
		if (instance == null) {
			instance = new AdminLogManager();
		}
		return instance;
	}

	public Iterator getAllRecords() {
		return records.values().iterator();
	}

	public AdminLogRecord getLogRecord(String session) {
		AdminLogRecord record;

		// A missing key creates and stores a new record, so later calls with the same session
		// return that same object.
		if ((record = (AdminLogRecord) records.get(session)) == null) {
			record = new AdminLogRecord(session);
			records.put(session, record);
		}

		return record;
	}

}

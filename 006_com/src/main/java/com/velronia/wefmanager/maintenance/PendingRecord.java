package com.velronia.wefmanager.maintenance;

/**
 * Holds a time stamp, a key and a count for a pending record.
 */
class PendingRecord {

	PendingRecord() {
		key = null;
	}
	
	long timestamp = 0;
	String key;
	int count = 0;
	
}

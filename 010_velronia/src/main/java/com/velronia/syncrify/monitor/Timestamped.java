/*
 * Records creation time in milliseconds as the timestamp; setTimestamp can overwrite it later.
 */
package com.velronia.syncrify.monitor;

/**
 * Base class for timestamped objects.
 */
public class Timestamped {

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	protected long timestamp = System.currentTimeMillis();
	
	public long getTimestamp() {
		return timestamp;
	}
	
}

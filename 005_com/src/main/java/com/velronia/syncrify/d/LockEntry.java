package com.velronia.syncrify.d;

/**
 * <p>Syncrify Project</p>
 *
 */
public class LockEntry {
	private String key;	// Some sort of unique key, file name or backup profile path
	private long timestamp;	// Time of the last refresh, used to expire stale entries
	private String owner;	// Indicate who is the current owner of the lock
	private String result;
	private int state = STATE_FREE;				// Indicate the status of the lock
		static public final int STATE_FREE = 0;
		static public final int STATE_HELD = 1;
		static public final int STATE_WAITING = 2;		
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof LockEntry) {
			return key.equals(((LockEntry)o).key);
		}
		return false;
	}
	
	public String getOwner() {
		return owner;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getState() {
		return state;
	}

	public String getKey() {
		return key;
	}

	public LockEntry(String key) {
		this.key = key;
		setTimestamp(System.currentTimeMillis());
	}

	public String getResult() {
		return result;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
}

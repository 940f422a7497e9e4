package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.FileUtil;

public class TrackedEntry {
	
	/**
	 * These are about the resource
	 */
	private String key = null;
	
	private String label = null;
	
	/**
	 * Create time
	 */
	private long created = 0L;
	
	/**
	 * Last modified 
	 */
	private long lastModified = 0L;
	
	/**
	 * These are the simple states
	 */
	private boolean dirty = false;
	
	private boolean removed = false;
	
	private boolean closed = false;
	
	private boolean ready = false;
	
	private boolean verified = false;
	
	private boolean stale = false;
	
	/**
	 * @return the last modified time
	 */
	public long getLastModified() {
		return lastModified;
	}

	public void close() {
		touch();
		this.closed = true;
	}
	
	public void markDirty() {
		touch();
		this.dirty = true;
	}
	
	public void markStale() {
		touch();
		this.stale = true;
	}
	
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		touch();
		this.key = key;
	}

	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * @return the stale
	 */
	public boolean isStale() {
		return stale;
	}

	public TrackedEntry(String key) {
		super();
		this.key = key;
		this.created = System.currentTimeMillis();
		touch();
	}
	
	/**
	 * @return the ready
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * @return the created
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * @return the verified
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		touch();
		this.label = label;
	}

	/**
	 * @return the removed
	 */
	public boolean isRemoved() {
		return removed;
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	public void setReady() {
		this.ready = true;
	}

	/**
	 * Updates the last modified time
	 */
	private void touch() {
		this.lastModified = System.currentTimeMillis();
	}
	
	public String getLastModifiedString() {
		return FileUtil.formatTime(this.lastModified);
	}
	
	public String getCreatedString() {
		return FileUtil.formatTime(this.created); 
	}

	
	public void markVerified() {
		touch();
		this.verified = true;
	}
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	public void markRemoved() {
		touch();
		this.removed = true;
	}
}

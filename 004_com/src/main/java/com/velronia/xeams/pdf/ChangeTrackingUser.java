/*
 * Wraps a user value store so that each write marks it dirty and save writes to the parent store
 * only when something has changed since the last save.
 */
package com.velronia.xeams.pdf;

import com.velronia.xeams.users.UserValueStore;

public class ChangeTrackingUser extends UserValueStore {
	boolean dirty;
	
	public ChangeTrackingUser(String filename) {
		super(filename);
	}

	@Override
	public boolean putValue(String key, String value) {
		boolean putValue = super.putValue(key, value);
		dirty = true;
		return putValue;
	}

	@Override
	public synchronized void save() {
		if (dirty) {
			super.save();
			dirty = false;
		}
	}

	/**
	 * Writes and saves through the parent directly, so the dirty flag is left as it was.
	 */
	public void storeAndFlush(String key, String value) {
		super.putValue(key, value);
		super.save();
	}

}

package com.velronia.commons.util;

import java.util.ArrayList;

public class SyncMessageBuffer {
	ArrayList<Object> items = new ArrayList<Object>();

	public synchronized void put(Object o) {
		items.add(o);
		notifyAll();
	}

	/**
	 * Removes and returns the most recently added item equal to <code>key</code>. A zero
	 * <code>waitMilli</code> waits until such an item arrives; otherwise a single timed wait is
	 * made. Returns null on timeout or interruption.
	 */
	public synchronized Object take(Object key, long waitMilli) {
		boolean zeroWaitUsed = false;
		try {
			while (true) {
				for (int i = items.size()-1; i >= 0; i--) { /* Traverse from most recent to oldest */
					Object thisItem = items.get(i);
					if (key.equals(thisItem)) {
						items.remove(i);
						return thisItem;
					}
				}
				if (zeroWaitUsed) {
					return null;
				}
				
				// Not found yet; wait for new items
				wait(waitMilli);
				if (waitMilli != 0) {
					/* A timed wait is made only once */
					zeroWaitUsed = true;
				}
			}
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public synchronized int size() {
		return items.size();
	}
	
	public synchronized Object takeBlocking(Object source) {
		return take(source, 0);
	}
}

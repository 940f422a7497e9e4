package com.velronia.commons.util;

import java.util.ArrayList;

public class MatchingBlockingList {

	ArrayList<Object> items = new ArrayList<Object>();

	public synchronized int getSize() {
		return items.size();
	}

	// Removes and returns the last item equal to name, waiting for new items while none matches.
	// With a non-zero timeout, gives up after one wait.
	public synchronized Object takeMatching(Object name, long MS_BLOCK) {
		int i = items.size() - 1;
		boolean flag = false;
		do {
			try {
				if (i < 0) {
					if (flag)
						return null;
					wait(MS_BLOCK);
					i = items.size() - 1;
					if (MS_BLOCK != 0L)
						flag = true;
				} else {
					Object t = items.get(i);
					if (name.equals(t)) {
						items.remove(i);
						return t;
					}
					i--;
				}
			} catch (InterruptedException ie) {
				return null;
			}
		} while (true);
	}

	public synchronized Object take(Object name) {
		return takeMatching(name, 0L);
	}

	public synchronized void put(Object item) {
		items.add(item);
		notifyAll();
	}

}

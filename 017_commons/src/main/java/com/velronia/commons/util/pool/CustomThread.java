package com.velronia.commons.util.pool;

/**
 * A started thread from ThreadPool.getObject(): it waits until interrupt() triggers it, then runs
 * its parent's runInAnotherThread with the message it was given, and ends.
 */
public class CustomThread extends Thread {

	private volatile ThreadPoolCallback parent;
	private volatile Object message;

	public void setParent(ThreadPoolCallback parent) {
		this.parent = parent;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public void run() {
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
		}
		if (parent != null) {
			parent.runInAnotherThread(message);
		}
	}
}

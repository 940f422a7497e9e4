package com.velronia.commons.util.pool;

/**
 * A pooled thread: it sleeps until interrupt() triggers it, then runs its parent's callback with
 * its message and goes back to sleep.
 */
public class CustomThread extends Thread {
	private volatile ThreadPoolCallback parent;
	private volatile Object message;

	public CustomThread() {
		setDaemon(true);
	}

	public void setParent(ThreadPoolCallback parent) {
		this.parent = parent;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				ThreadPoolCallback callback = parent;
				if (callback != null) {
					try {
						callback.runInAnotherThread(message);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
					}
				}
				parent = null;
				message = null;
			}
		}
	}
}

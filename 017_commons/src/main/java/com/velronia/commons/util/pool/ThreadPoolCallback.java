package com.velronia.commons.util.pool;

/**
 * The work a pooled CustomThread runs once it is interrupted.
 */
public interface ThreadPoolCallback {
	public void runInAnotherThread(Object message);
}

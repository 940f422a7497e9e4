package com.velronia.commons.util.pool;

/**
 * Work handed to a CustomThread of the ThreadPool: run on that thread once it is triggered.
 */
public interface ThreadPoolCallback {

	public void runInAnotherThread(Object message);
}

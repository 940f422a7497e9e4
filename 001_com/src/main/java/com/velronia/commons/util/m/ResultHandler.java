package com.velronia.commons.util.m;

/**
 * Callback run by a {@link PooledThread} with the job it was given via
 * setJob. Supply it to the thread with setHandler before waking the thread.
 */
public interface ResultHandler {
	public void handle(Object anObject);
}

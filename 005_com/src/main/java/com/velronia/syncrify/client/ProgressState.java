/*
 * Holds a retry count, active thread count and last-modified value; each setter first pushes its
 * value to the ClientConfig2 singleton and then stores it locally, while getters read only the
 * local field.
 */
package com.velronia.syncrify.client;

public class ProgressState {
	
	private int retryCount; 

	/** Number of threads that are active */
	private int threadCount; 

	/** Last modified value */
	private long lastModified = 0L;

	public long getLastModified() {
		return lastModified;
	}

	public void setThreadCount(int threadCount) {
		ClientConfig2.getInstance().setThreadCount( threadCount );
		this.threadCount = threadCount;
	}

	/**
	 * Fields are zeroed directly here, without being pushed to ClientConfig2.
	 */
	public ProgressState() {
		retryCount = 0;
		threadCount = 0;
	}


	public int getRetryCount() {
		return retryCount;
	}

	public void setLastModified(long lastModified) {
		ClientConfig2.getInstance().setLastModified( lastModified );
		this.lastModified = lastModified;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setRetryCount(int retryCount) {
		ClientConfig2.getInstance().setRetryCount( retryCount );
		this.retryCount = retryCount;
	}
}

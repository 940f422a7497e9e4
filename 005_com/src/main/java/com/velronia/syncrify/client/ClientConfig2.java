package com.velronia.syncrify.client;

/**
 * The client's run-time status beside its settings ({@link ClientConfig}). Written from its
 * callers; this holds the members the built callers use.
 */
public class ClientConfig2 {

	private static ClientConfig2 instance;

	/** Connections opened to the server since the client started */
	private int connectionCount;

	/** Transfer threads running, retries of the current run and the last file time it reached */
	private int threadCount;
	private int retryCount;
	private long lastModified;

	public static synchronized ClientConfig2 getInstance() {
		if (instance == null) {
			instance = new ClientConfig2();
		}
		return instance;
	}

	/** Notes that one more connection to the server was opened */
	public synchronized void refresh() {
		connectionCount++;
	}

	public synchronized void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public synchronized void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public synchronized void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/** The status line of the run in progress, and whether the user asked it to stop */
	private String message = "";
	private boolean stopRequested;

	public synchronized void setMessage(String message) {
		this.message = message;
	}

	public synchronized boolean isStopRequested() {
		return stopRequested;
	}

	public synchronized void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	/** @return whether a run is in progress: it has transfer threads running */
	public synchronized boolean isRunning() {
		return threadCount > 0;
	}
}

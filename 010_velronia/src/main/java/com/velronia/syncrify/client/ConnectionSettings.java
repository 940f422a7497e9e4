/*
 * Holds one client's connection options as plain fields, each with a getter and a setter and no
 * checks, so callers own valid ranges. threadCount starts at 1, bufferSize starts at
 * ClientSettings2.instanceCount and every other field starts at 0 or false.
 */
package com.velronia.syncrify.client;

public class ConnectionSettings {
	private int timeout;
	private int maxRetries;
	private int threadCount = 1;
	/**
	 * Read once, when the instance is built, so later changes to ClientSettings2.instanceCount do
	 * not reach objects that already exist.
	 */
	private int bufferSize = ClientSettings2.instanceCount; 
	private boolean verbose;
	private boolean encrypted;
	private boolean compressed;
	private boolean paused;
	private int port;
	private boolean debug;

	
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public boolean isCompressed() {
		return compressed;
	}
	/**
	 * Any int is accepted, including zero or negative values, and it replaces the default taken
	 * from ClientSettings2.
	 */
	public void setBufferSize(int i) {
		this.bufferSize = i;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	public boolean isVerbose() {
		return verbose;
	}
	public int getBufferSize() {
		return bufferSize;
	}
	public boolean isPaused() {
		return paused;
	}
	
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}

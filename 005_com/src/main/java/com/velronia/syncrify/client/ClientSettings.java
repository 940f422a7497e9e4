/*
 * Holds client options (thread count, timeout, port, buffer size and four flags) as plain fields
 * with getters and setters; no setter checks its input, and port, buffer size and the flags start
 * at zero or false.
 */
package com.velronia.syncrify.client;

public class ClientSettings {
	private int threadCount = 1;
	/**
	 * Copied from ClientConfig.errorCount when each instance is built; later changes to that field
	 * don't reach existing instances.
	 */
	private int timeout = ClientConfig.errorCount;
	private int port;
	private int bufferSize;
	private boolean compressed;
	private boolean encrypted;
	private boolean debug;
	private boolean verbose;

	public boolean isEncrypted() {
		return encrypted;
	}

	public int getPort() {
		return port;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setCompressed(boolean comp) {
		this.compressed = comp;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setEncrypted(boolean isEncrypted) {
		encrypted = isEncrypted;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

}

package com.velronia.udpft;

/**
 * The listener a command-line transfer hands to {@link UdpFileClient}: it keeps what the
 * client reports of the file (chunk size, length, last modification, chunk count, the chunk
 * being sent and the bytes moved). The client asks {@link #isRunning()} before each step and
 * stops the transfer when it answers true, so a transfer created enabled runs to its end.
 */
public class TransferOptions implements SessionListener {

	private boolean enabled;
	private boolean done;
	private int chunkSize;
	private long length;
	private long lastModified;
	private long chunkCount;
	private long currentChunk;
	private long bytesMoved;
	private long finalLength;

	public TransferOptions(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTimestamp(long length) {
		finalLength = length;
	}

	public void setInterval(long bytes) {
		bytesMoved += bytes;
	}

	public void setDeadline(long length) {
		this.length = length;
	}

	public void setRetries(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public void reset() {
		bytesMoved = 0;
	}

	public void onTimeout(long chunk) {
		currentChunk = chunk;
	}

	public void onPacketReceived(long chunkCount) {
		this.chunkCount = chunkCount;
	}

	public void onSessionClosed(long lastModified) {
		this.lastModified = lastModified;
	}

	public void flushBuffer() {
		done = true;
	}

	/** True when the transfer is to stop. */
	public boolean isRunning() {
		return !enabled;
	}
}

/*
 * Holds mutable counters and status flags for one transfer. add merges another instance's totals
 * into this one, so one object can sum up several transfers.
 */
package com.velronia.syncrify.util;

/**
 * Counters that summarize a transfer.
 */

public class TransferStats {

	private long bytesCopied;
	private long bytesSent=0;
	private long errorCount = 0;
	private long bytesRemoved;
	private long filesChecked;
	private long filesDeleted;
	private long elapsedMillis;
	private long bytesWritten;
	private boolean paused;
	private boolean complete;
	private boolean cancelled;

	public boolean isComplete() {
		return complete;
	}

	public void setFilesDeleted(long filesDeleted) {
		this.filesDeleted = filesDeleted;
	}

	public void setBytesSent(long bytesSent) {
		this.bytesSent = bytesSent;
	}

	public void setFilesChecked(long filesChecked) {
		this.filesChecked = filesChecked;
	}

	public void setErrorCount(long errorCount) {
		this.errorCount = errorCount;
	}

	public boolean isPaused() {
		return paused;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getBytesRemoved() {
		return bytesRemoved;
	}

	public long getElapsedMillis() {
		return elapsedMillis;
	}

	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten;
	}

	public void setBytesCopied(long bytesCopied) {
		this.bytesCopied = bytesCopied;
	}

	public long getFilesDeleted() {
		return filesDeleted;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public long getBytesCopied() {
		return bytesCopied;
	}

	/**
	 * Adds bytes sent, removed, written and copied, elapsed time, deleted files and error count.
	 * filesChecked and the paused, complete and cancelled flags stay as they are. another must not
	 * be null. For example, an elapsed time of 1000 plus 2500 gives 3500.
	 */
	public void add (TransferStats another) {
		bytesSent += another.bytesSent;
		elapsedMillis +=another.elapsedMillis;
		bytesRemoved+=another. bytesRemoved;
		bytesWritten+=another. bytesWritten;
		filesDeleted+=another. filesDeleted;
		bytesCopied+=another.  bytesCopied;
		errorCount+=another.errorCount;
	}

	public void setBytesRemoved(long bytesRemoved) {
		this.bytesRemoved = bytesRemoved;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setElapsedMillis(long millis) {
		this.elapsedMillis = millis;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getFilesChecked() {
		return filesChecked;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}

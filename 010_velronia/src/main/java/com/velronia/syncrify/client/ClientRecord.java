/*
 * Stores the values reported for a single file and prints them as labelled lines. Each report
 * method fills a field whose getter has a different name from the method: reportTotalBlocks feeds
 * getStatus, reportTotalBytes feeds getLastModified, reportElapsed feeds getTransferredBytes,
 * reportBlocksDone feeds getErrorCode, reportBytesDone feeds getExpectedSize, and reportBlock
 * feeds getRetryCount. Any value not yet reported reads as -1.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Keeps the values reported for one file (010's merge listener form; the built MergeListener names other members)
 */
public class ClientRecord {

	private File file;
	private long lastModified, expectedSize, transferredBytes;
	private int status, retryCount;
	private boolean completed;
	/**
	 * errorCode starts at -1 here, and the constructor sets the other numbers to -1, so an
	 * unreported value reads as -1.
	 */
	private int errorCode = -1;

	// -----------------------------------------------
	// getFile
	// -----------------------------------------------
	public File getFile() {
		return this.file;
	}

	// -----------------------------------------------
	// ClientRecord
	// -----------------------------------------------
	public ClientRecord() {
		// The chained assignment sets all three longs to -1L.
		this.lastModified = this.expectedSize = this.transferredBytes = -1L;
		this.retryCount = this.status = -1;
		this.completed = false;
	}

	// ---------------------------------------------------------
	// reportTotalBlocks
	// ---------------------------------------------------------
	public void reportTotalBlocks(int totalBlocks) {
		// Stored in status and read back through getStatus.
		this.status = totalBlocks;
	}

	// ---------------------------------------------------------
	// getRetryCount
	// ---------------------------------------------------------
	public int getRetryCount() {
		return retryCount;
	}

	// ---------------------------------------------------------
	// reportTotalBytes
	// ---------------------------------------------------------
	public void reportTotalBytes(long totalBytes) {
		// Stored in lastModified, so the total byte count comes back from getLastModified and
		// prints on the lastModified line of toString.
		this.lastModified = totalBytes;

	}

	// ---------------------------------------------------------
	// reportElapsed
	// ---------------------------------------------------------
	public void reportElapsed(long elapsed) {
		// Stored in transferredBytes, which toString formats as a date-time through
		// FileUtil.formatDateTime2.
		this.transferredBytes = elapsed;
	}

	// ---------------------------------------------------------
	// toString
	// ---------------------------------------------------------
	public String toString() {
		final String endl = "\r\n";
		final StringBuilder sb = new StringBuilder();

		// reportFile must be called first, because a null file throws NullPointerException here.
		sb.append(StringDecoder.decode("")).append(this.file.getAbsolutePath()).append(endl);
		// file.length() reads the current size from disk when toString runs, not a reported value.
		// For a missing file it is 0.
		sb.append(StringDecoder.decode("")).append(FileUtil.formatNumber(this.file.length())).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.formatNumber(this.expectedSize)).append(endl);
		sb.append(StringDecoder.decode("")).append(this.errorCode).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.formatNumber(this.lastModified)).append(endl);
		sb.append(StringDecoder.decode("")).append(this.retryCount).append(endl);
		sb.append(StringDecoder.decode("")).append(FileUtil.formatDateTime2(this.transferredBytes)).append(endl);
		// The last line has no trailing CRLF, unlike the seven lines before it.
		sb.append(StringDecoder.decode("")).append(this.status);
		return sb.toString();
	}

	// ---------------------------------------------------------
	// reportBlocksDone
	// ---------------------------------------------------------
	public void reportBlocksDone(int blocksDone) {
		// The block count is stored in errorCode and replaces its starting value of -1.
		this.errorCode = blocksDone;
	}

	// ---------------------------------------------------------
	// reportDone
	// ---------------------------------------------------------
	public void reportDone() {
		// Has the same effect as setCompleted(true). Only setCompleted(false) clears the flag
		// again.
		this.completed = true;
	}

	// ---------------------------------------------------------
	// getStatus
	// ---------------------------------------------------------
	public int getStatus() {
		return status;
	}

	// ---------------------------------------------------------
	// getExpectedSize
	// ---------------------------------------------------------
	public long getExpectedSize() {
		return expectedSize;
	}

	// ---------------------------------------------------------
	// getErrorCode
	// ---------------------------------------------------------
	public int getErrorCode() {
		return errorCode;
	}

	// ---------------------------------------------------------
	// setCompleted
	// ---------------------------------------------------------
	public void setCompleted(boolean b) {
		this.completed = b;

	}

	// ---------------------------------------------------------
	// getLastModified
	// ---------------------------------------------------------
	public long getLastModified() {
		return lastModified;
	}

	// ---------------------------------------------------------
	// isCompleted
	// ---------------------------------------------------------
	public boolean isCompleted() {
		return completed;
	}

	// ---------------------------------------------------------
	// reportFile
	// ---------------------------------------------------------
	public void reportFile(File f) {
		this.file = f;
	}

	// ---------------------------------------------------------
	// reportBytesDone
	// ---------------------------------------------------------
	public void reportBytesDone(long bytesDone) {
		// Stored in expectedSize and read back through getExpectedSize.
		this.expectedSize = bytesDone;
	}

	// ---------------------------------------------------------
	// getTransferredBytes
	// ---------------------------------------------------------
	public long getTransferredBytes() {
		return transferredBytes;
	}

	// ---------------------------------------------------------
	// reportBlock
	// ---------------------------------------------------------
	public void reportBlock(int blockCount) {
		// Stored in retryCount and read back through getRetryCount.
		this.retryCount = blockCount;
	}
}

/*
 * Tracks one file transfer. addBytes adds to both the running and the session byte counts. Speed,
 * percent done and remaining time are computed from those counts, the total size and the time
 * elapsed since the object was created. reset gives the object a new transfer id, file and size,
 * and restarts startTime, sessionBytes and startOffset. It leaves transferredBytes and
 * segmentStart unchanged.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * A helper class to keep track of the progress during a file download or
 * upload.
 */
public class TransferProgress {
	private int transferId;
	private long startTime;
	private long startOffset;
	private long transferredBytes;
	private long totalSize;
	private int flags;
	private long fileSize;
	private long segmentStart; // Denotes the time this progress object was created.
	private long sessionBytes; // The number of bytes transferred since the last reset.
	private String fileName;

	{
		transferredBytes = 0;
		startTime = segmentStart = System.currentTimeMillis();
		sessionBytes = 0;
	}

	public TransferProgress() {
		super();
	}

	/**
	 * Projects the total duration from the rate over bytes beyond startOffset. For example, 10 s
	 * elapsed, totalSize 100 and 25 bytes transferred project 40 s in total, so 30 s remain.
	 * Returns 0 before any bytes arrive.
	 */
	public long getRemainingTime() {
		if (transferredBytes == 0)
			return 0;
		long elapsed = getElapsedTime();
		double time = elapsed * totalSize * 1.0 / (transferredBytes - startOffset);
		return (long) time - elapsed;
	}

	public void addBytes(long b) {
		transferredBytes += b;
		sessionBytes += b;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - segmentStart;
	}

	/**
	 * Bytes per second over the segment. For example, 2048 bytes beyond startOffset in 2000 ms
	 * gives 1024, which is formatted with a decoded suffix.
	 */
	public String getSpeedText() {
		long elapsed = getElapsedTime();
		double doub = (transferredBytes - startOffset) * 1000.0 / elapsed;
		return FileUtil.formatBytes((long) doub)
				+ StringDecoder.decode("");
	}

	public long getTotalTime() {
		return System.currentTimeMillis() - startTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * The fraction is cut off, not rounded, so 1 of 3 bytes gives 33. An unknown or zero total
	 * gives 0.
	 */
	public int getPercentComplete() {
		if (totalSize <= 0)
			return 0;
		else
			return (int) (transferredBytes * 100.0 / totalSize);
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * startOffset returns to 0 so that getRemainingTime and getSpeedText do not subtract an offset
	 * left over from an earlier transfer.
	 */
	public void reset(int id, String fname, long fileSize) {
		this.transferId = id;
		this.fileName = fname;
		this.fileSize = fileSize;
		this.startTime = System.currentTimeMillis();
		this.sessionBytes = 0;
		this.startOffset = 0; // Otherwise remaining time will be incorrectly
								// calculated
	}

	public int getTransferId() {
		return transferId;
	}

	public long getSessionBytes() {
		return sessionBytes;
	}

	public void setStartOffset(long l) {
		startOffset = l;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}
}

/*
 * Mutable progress record for a transfer; begin and addBytes feed it and the dialog reads it. It
 * keeps two clocks: startTime, which begin resets, gives per-file elapsed time, and segmentStart,
 * which is fixed at construction, drives the rate and the remaining-time estimate. bytesDone adds
 * up across begin calls while sessionBytes restarts with each one. startOffset marks bytes that
 * were already present and are left out of the rate.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

// ================================================================================
// Estado de una transferencia, usado para actualizar la barra de progreso
public class TransferProgress {

	private int kind;

	private long segmentStart = System.currentTimeMillis();
	private String fileName;
	private long fileSize;
	private int index;
	private long startTime = System.currentTimeMillis();
	private long bytesDone = 0;
	private long sessionBytes = 0;
	private long size;
	private long startOffset;

	public void begin(int index, String fileName, long size) {
		this.index = index;
		this.fileName = fileName;
		this.fileSize = size;
		startTime = System.currentTimeMillis();
		sessionBytes = 0;
		// The offset is reset here, so setStartOffset must be called after begin.
		startOffset = 0;

	}

	public int getKind() {
		return kind;
	}

	public long getFileSize() {
		return fileSize;

	}

	// ================================================================================
	/**
	 * Estimates the remaining time in milliseconds from the elapsed time and
	 * the share of the total size transferred so far.
	 */
	public long estimateRemainingTime() {
		if (bytesDone == 0)
			return 0;

		long diff = getElapsedMillis();
		// Scales elapsed time by total size over bytes moved, then subtracts the elapsed time. For
		// example, 10000 ms, size 1000, 250 bytes and offset 0 give 40000 - 10000 = 30000 ms.
		long remainingMillis = (long) (diff * size * 1.0 / (bytesDone - startOffset))
				- diff;
		return remainingMillis;

	}

	/**
	 * Time elapsed since this object was created, in milliseconds.
	 */
	public long getElapsedMillis() {
		long diff = System.currentTimeMillis() - segmentStart;
		return diff;
	}

	public void addBytes(long n) {
		sessionBytes += n;
		bytesDone += n;
	}

	public void setTotalSize(long size) {
		this.size = size;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public String getFileName() {
		return fileName;
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;

	}

	// ================================================================================
	/**
	 * How many bytes we get per second on average
	 */
	public String getSpeedText() {
		long diff = getElapsedMillis();
		// Bytes moved since construction, less the offset, per second; for example, 500000 bytes
		// in 2000 ms gives 250000.
		double tasaDeLaTransferencia = (bytesDone - startOffset) * 1000.0
				/ diff;
		return FileUtils.formatBytes((long) tasaDeLaTransferencia) + StringDecoder
				.decode("");

	}

	// ================================================================================
	public TransferProgress() {
		bytesDone = 0;
	}

	public int getPercent() {
		// An unset or zero total size gives 0; otherwise, for example, 300 of 1200 bytes gives 25.
		if (size > 0)
			return (int) ((bytesDone * 100.0) / size);
		else
			return 0;
	}

	public long getSessionBytes() {
		return sessionBytes;
	}

	public int getIndex() {
		return index;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public long getTotalSize() {
		return size;
	}
}

/*
 * Records the progress of one file transfer: its id, start time, file and bytes sent so far.
 * DRMonitor creates it with a fresh id, and DRRunner's chunk loop overwrites the byte total after
 * each chunk; toString renders it as a progress line.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

public class FileTransferStatus {

	private long id;
	private long startTime;
	private File file;
	private long bytesTransferred;
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		double pct = -1;
		if (file != null && file.exists() && file.length() > 0) {
			// For example, 512 of 2048 bytes gives 25.0; a missing or empty file leaves -1.
			pct = (100.0 * bytesTransferred ) / file.length();
		}
		return file.getAbsolutePath() + StringDecoder.decode("") + FileUtil.formatTime(startTime) + StringDecoder.decode("") + FileUtil.formatBytes(bytesTransferred)
				+ StringDecoder.decode("") + FileUtil.formatPercent(pct);
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public long getStartTime() {
		return startTime;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileTransferStatus) {
			// Only ids are compared, so every untracked status built with id -1 equals every
			// other.
			if (id == ((FileTransferStatus) obj).id) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public FileTransferStatus(long id) {
		super();
		this.id = id;
		this.startTime = System.currentTimeMillis(); 
	}

	public long getId() {
		return id;
	}

	/**
	 * Takes the running total, not an increment.
	 */
	public void setBytesTransferred(long totalBytesRead) {
		this.bytesTransferred = totalBytesRead;
	}
	
}

/*
 * Tracks one file transfer's progress: its key, the file, the bytes sent so far and a start time
 * stamped at construction. toString reports the path, start time, bytes and a percentage of the
 * file's current length. Two progress objects are equal when their keys match, whatever their file
 * or byte count.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class FileProgress {
	
	private File file;
	private long key;			// Unique key for this file progress class
	private long transferredBytes;
	private long startTime;		// Start time in milliseconds
	
	public FileProgress(long key) {
		super();
		this.key = key;
		// setStartTime can override this stamp.
		this.startTime = System.currentTimeMillis();
	}
	
	
	
	public long getKey() {
		return key;
	}



	public void setKey(long key) {
		this.key = key;
	}



	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}
	
	@Override
	public String toString() {
		// p stays -1 when the file is unset, missing or empty, which also avoids dividing by zero;
		// 250 of 1000 bytes gives 25.0. The length is read at the time of the call.
		double p = -1;		// Progress in percentage
		if (file != null 
				&& file.exists() 
				&& file.length() > 0) {
			p = (double) ( (double )transferredBytes * 100 / file.length() );
		}
		StringBuilder sb = new StringBuilder(file.getAbsolutePath());
		sb.append(StringDecoder.decode(""));
		sb.append(CommonUtil.formatDateTime(startTime));
		sb.append(StringDecoder.decode(""));
		sb.append(CommonUtil.formatNumber(transferredBytes));
		sb.append(StringDecoder.decode(""));
		sb.append(CommonUtil.formatDecimal(p));
		return sb.toString();
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileProgress) {
			FileProgress key2 = (FileProgress) obj;
			if (key == key2.key) {
				return true;
			}
		}
		return false;
	}
	
	
	

}

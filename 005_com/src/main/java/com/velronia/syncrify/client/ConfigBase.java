package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

/**
 * One entry of a listing the server sends: a file of a backup with its time, size and path
 * relative to the backup's folder, one line each: time, size and path separated by tabs.
 * Written from its callers.
 */
public class ConfigBase {

	private String relativePath = "";
	private long timestamp;
	private long size = -1;
	private int port;

	public ConfigBase() {
	}

	/** @param line a line of the server's listing */
	public ConfigBase(String line) throws VelroniaException {
		String[] f = line.split("\t", 3);
		if (f.length < 3) {
			throw new VelroniaException(line, 1);
		}
		try {
			timestamp = Long.parseLong(f[0].trim());
			size = Long.parseLong(f[1].trim());
		} catch (NumberFormatException e) {
			throw new VelroniaException(line, 1);
		}
		relativePath = f[2].replace('\\', '/');
	}

	public String getRelativePath() {
		return relativePath;
	}

	/** @return the file's name, the last part of its path */
	public String getName() {
		return relativePath.substring(relativePath.lastIndexOf('/') + 1);
	}

	public String getFileName() {
		return getName();
	}

	/** @return the size of the server's copy, -1 for a folder */
	public long getSize() {
		return size;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param diffInMillis the difference of the server's clock to this computer's
	 * @return whether the local file matches the server's copy in size and time
	 */
	public boolean isUpToDate(File local, int diffInMillis) {
		return local.exists() && local.length() == size && Math.abs(local.lastModified() - (timestamp + diffInMillis)) < 2000;
	}
}

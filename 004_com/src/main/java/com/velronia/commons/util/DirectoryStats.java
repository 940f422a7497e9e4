package com.velronia.commons.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DirectoryStats {

	protected long size;
	protected int fileCount;
	protected int dirCount;
	protected Map<File, DirectoryStats> children;

	public DirectoryStats(int fileCount, long size) {
		setSize(size);
		setFileCount(fileCount);
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public void setDirCount(int dirCount) {
		this.dirCount = dirCount;
	}

	public int getDirCount() {
		return dirCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public Map<File, DirectoryStats> getChildren() {
		return children;
	}

	public long getSize() {
		return size;
	}

	public void putChild(File name, DirectoryStats stats) {
		if (children == null) {
			children = new HashMap<File, DirectoryStats>();
		}
		children.put(name, stats);
	}

	public DirectoryStats getChild(File dir, String name) {
		File file = new File(dir, name);
		return children.get(file);
	}

	/**
	 * Adds the parameter stats to the current stats param -- specially for files and dirs counts.
	 *
	 * @param addStats
	 */
	public void addStats(DirectoryStats addStats) {
		addSize(addStats.size);
		addFiles(addStats.fileCount);
		addDirs(addStats.dirCount);
	}

	public void addSize(long sizeToAdd) {
		// Only positive sizes are added
		if (sizeToAdd > 0) {
			this.size += sizeToAdd;
		}
	}

	public void addDirs(int dirCountToAdd) {
		this.dirCount += dirCountToAdd;
	}

	public void incrementDirCount() {
		this.dirCount += 1;
	}

	public void incrementFileCount() {
		this.fileCount += 1;
	}

	public void addFiles(int fileCountToAdd) {
		this.fileCount += fileCountToAdd;
	}

	/**
	 * Returns an array of 5 columns: name, no. of files, no. of dirs, formatted total size and
	 * unformatted total size
	 *
	 * @param parent
	 * @return
	 */
	public String[] getStatsRow(File parent) {
		String[] row = new String[5];
		row[0] = parent.getAbsolutePath();
		row[1] = fileCount + "";
		row[2] = dirCount + "";
		row[3] = TGlob.formatFileSize(size);
		row[4] = size + "";
		return row;
	}

	public String toString() {
		return unnamed.h.k("") + fileCount + unnamed.h.k("") + TGlob.formatNumber(size);
	}
}

/*
 * Holds the summary statistics of one repository, or of several when used as a running total:
 * plain getters and setters for each value, plus accumulate, which adds another object's counters
 * into this one. A new object starts with every number at zero and every flag false, so it can
 * serve directly as an empty total.
 */
package com.velronia.syncrify.util;

/** 
 * This is basically a bean that holds on to the summary repository stats.
 */
public class RepositoryStats {
    private long diskSize;
    private boolean encrypted;
    private long lastAccess;
    private boolean fileExists;
    /**
     * Stays false until a caller sets it, so readers can tell an object filled from stored values
     * apart from a default one.
     */
    private boolean loaded; 
    
    /**
     * These six totals, with diskSize, are the only fields that accumulate sums.
     */
    private long totalBytesDeltaFiles;
    private long totalBytesVersionedFiles;
    private long totalDeltaFiles;
    private long totalFiles;
    private long totalVersionedFiles;
    private long totalSavings;
	
	public RepositoryStats() {
	}

	public long getDiskSize() { return diskSize; }
	public boolean isEncrypted() { return encrypted; }
	public long getLastAccess() { return lastAccess; }
	public boolean isFileExisting() { return fileExists; }
	public boolean isLoaded() { return loaded; }

	public long getTotalFiles() { return totalFiles; }
	public long getTotalDeltaFiles() { return totalDeltaFiles; }
	public long getTotalVersionedFiles() { return totalVersionedFiles; }
	public long getTotalSavings() { return totalSavings; }
	public long getTotalBytesVersionedFiles() { return totalBytesVersionedFiles; }
	public long getTotalBytesDeltaFiles() { return totalBytesDeltaFiles; }
	
	public void setDiskSize(long diskSize) { this.diskSize = diskSize; }
	public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
	public void setLastAccess(long lastAccess) { this.lastAccess = lastAccess; }
	public void setFileExisting(boolean fileExists) { this.fileExists = fileExists; }
	public void setLoaded(boolean loaded) { this.loaded = loaded; }

	public void setTotalFiles(long totalFiles) { this.totalFiles = totalFiles; }
	public void setTotalDeltaFiles(long totalDeltaFiles) { this.totalDeltaFiles = totalDeltaFiles; }
	public void setTotalVersionedFiles(long totalVersionedFiles) { this.totalVersionedFiles = totalVersionedFiles; }
	public void setTotalSavings( long totalSavings) { this.totalSavings = totalSavings; }
	public void setTotalBytesVersionedFiles(long totalBytesVersionedFiles) { this.totalBytesVersionedFiles = totalBytesVersionedFiles; }
	public void setTotalBytesDeltaFiles(long totalBytesDeltaFiles) { this.totalBytesDeltaFiles = totalBytesDeltaFiles; }

	
	// ----------- Methods ---------------
	
	/**
	 * Accumulates the values from the input data into this object. 
	 * @param in
	 */
	public void accumulate( RepositoryStats in) {
		// Only diskSize and the six totals are added; encrypted, lastAccess, fileExists and loaded
		// of this object are left unchanged. For example, a diskSize of 100 here and 250 in the
		// input gives 350. Sums use plain long addition, which wraps on overflow.
		this.diskSize += in.diskSize;

		this.totalBytesDeltaFiles += in.totalBytesDeltaFiles;
		this.totalBytesVersionedFiles += in.totalBytesVersionedFiles;
		this.totalDeltaFiles += in.totalDeltaFiles;
		this.totalFiles += in.totalFiles;
		this.totalSavings += in.totalSavings;
		this.totalVersionedFiles += in.totalVersionedFiles;
	}
    
}

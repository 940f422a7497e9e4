/*
 * Tracks one user's backup of one profile while it runs. The pair userId plus profileName is its
 * identity for equals, hashCode and ordering. The file, folder, byte and error counters start at
 * zero, and a caller adds to them through the increment methods as work completes. startedOn is
 * stamped when the object is built.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * This is a data holder class which holds information about a particular 
 * user's profile while they are backing up their files
 * 
 * 
 */
public class DRProfileBackupHolder implements Comparable<DRProfileBackupHolder> {
	
	private String userId ;
	private String profileName;
	private long startedOn;
	private long totalTransferredBytes;
	private long totalCompletedFiles;
	private long totalCompletedFolders;
	private long totalErrors;
	private String slaveUrl;
	
	public long getTotalCompletedFiles() {
		return totalCompletedFiles;
	}

	public void setUserId(String userId) {
		this.userId =userId;
	}
	
	public synchronized void incrementTotalCompletedFolders () {
		this.totalCompletedFolders++;
	}

	public String getStartedOnStr () {
		return FileUtil.formatDate(this.startedOn);
	}
	
	public DRProfileBackupHolder (String userId, String profileName) {
		this.profileName = profileName;
		this.userId = userId;
		// startedOn is stamped at construction, so getStartedOnStr shows when this holder was
		// created unless setStartedOn overwrites it.
		this.startedOn = System.currentTimeMillis();
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public void setTotalTransferredBytes(long totalTransferredBytes) {
		this.totalTransferredBytes = totalTransferredBytes;
	}
	
	@Override
	public boolean equals (Object o) {
		if (o instanceof DRProfileBackupHolder) {
			// Two holders are equal when both profileName and userId match. Both fields must be
			// non-null for this comparison.
			if (	(this.profileName.equals(((DRProfileBackupHolder)o).profileName))
				   &&
				   (this.userId.equals(((DRProfileBackupHolder)o).userId)) ) {
			
			return true;
		} else {
			return false;
		}
		}
		return false;
	}

	@Override
	public String toString () {
		return new StringBuilder(String.valueOf(this.userId)).append(StringDecoder.decode("")).append(this.profileName).toString();
	}

	public long getTotalCompletedFolders() {
		return totalCompletedFolders;
	}
	
	@Override
	public int hashCode () {
		// The hash is built from profileName followed by userId. Equal pairs always give the same
		// string, so this agrees with equals.
		return new StringBuilder(String.valueOf(this.profileName)).append(this.userId).toString().hashCode();
	}

	/**
	 * Shows the byte total twice: first as a formatted number, then in the human-readable size
	 * form from FileUtil.formatBytes.
	 */
	public String getTotalTransferredBytesStr() {
		return new StringBuilder()
			.append(FileUtil.formatNumber(this.totalTransferredBytes)).append(StringDecoder.decode(""))
			.append(FileUtil.formatBytes(this.totalTransferredBytes)).append(StringDecoder.decode(""))
			.toString();
	}

	public long getTotalTransferredBytes() {
		return totalTransferredBytes;
	}

	public String getUserId() {
		return userId;
	}

	public long incrementTotalCompletedFiles() {
		this.totalCompletedFiles++;
		return this.totalCompletedFiles;
	}

	@Override
	public int compareTo(DRProfileBackupHolder o) {
		// Sorting uses toString, so holders are ordered by userId first and then by profileName.
		return this.toString().compareTo(o.toString());
	}

	public String getProfileName() {
		return profileName;
	}

	public long getStartedOn() {
		return startedOn;
	}

	public String getSlaveUrl() {
		return slaveUrl;
	}
	
	public synchronized long incrementTransferredBytes (long add) {
		// Only positive amounts are added. For example, with a total of 100, adding -5 or 0 leaves
		// it at 100, and 100 is returned.
		if (add > 0) {
			this.totalTransferredBytes+= add;
		}
		return this.totalTransferredBytes;
	}
	
	public void setTotalCompletedFiles(long totalCompletedFiles) {
		this.totalCompletedFiles = totalCompletedFiles;
	}
	
	public synchronized void incrementTotalErrors() {
		totalErrors++;
	}

	public void setStartedOn(long startedOn) {
		this.startedOn = startedOn;
	}

	public void setSlaveUrl(String slaveUrl) {
		this.slaveUrl = slaveUrl;
	}

	public long getTotalErrors() {
		return totalErrors;
	}

}

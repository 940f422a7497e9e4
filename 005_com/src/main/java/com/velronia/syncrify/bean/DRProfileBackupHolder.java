/*
 * Tracks one profile run for one user: the run start time, counters for completed files, completed
 * folders, errors and transferred bytes, and a slave URL. Callers bump the counters while the run
 * progresses and read them back through the getters and the formatted-string helpers. Identity is
 * the pair of user id and profile name, which equals, hashCode and compareTo all use.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * Tracks the overall progress of a profile run for a particular user.
 */
public class DRProfileBackupHolder implements Comparable<DRProfileBackupHolder> {

	/**
	 * The user id and profile name together form the identity of a holder, so changing either
	 * through its setter also changes its hash and ordering.
	 */
	private String userId;
	private String profileName;

	/** Time when the current run was started */
	private long startedOn;

	private long totalCompletedFiles;
	private long totalCompletedFolders;
	private long totalErrors;

	/** Total transferred bytes */
	private long totalTransferredBytes;

	private String slaveUrl;

	/**
	 * The start time is taken from the clock at construction, so a holder made now reports now as
	 * its start until setStartedOn overrides it.
	 */
	public DRProfileBackupHolder(String userId, String profileName) {
		this.profileName = profileName;
		this.userId = userId;
		startedOn = System.currentTimeMillis();
	}

	/**
	 * Increments the total bytes copied; non-positive values are ignored.
	 * @param bytes
	 * @return the new total
	 */
	public synchronized long incrementTransferredBytes(long bytes) {
		// Zero and negative amounts leave the total unchanged but still return it, e.g. a total of
		// 100 stays 100 for -5 and becomes 150 for 50.
		if (bytes > 0) {
			totalTransferredBytes = totalTransferredBytes + bytes;
		}
		return totalTransferredBytes;
	}

	/**
	 * Returns the count after the increment, so the first call on a new holder returns 1.
	 */
	public long incrementTotalCompletedFiles() {
		totalCompletedFiles++;
		return totalCompletedFiles;
	}

	public synchronized void incrementTotalCompletedFolders() {
		totalCompletedFolders++;
	}

	public synchronized void incrementTotalErrors() {
		totalErrors++;
	}

	/*
	 * Getters and setter
	 */

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public long getStartedOn() {
		return startedOn;
	}

	public void setStartedOn(long startedOn) {
		this.startedOn = startedOn;
	}

	public long getTotalCompletedFiles() {
		return totalCompletedFiles;
	}

	public void setTotalCompletedFiles(long totalCompletedFiles) {
		this.totalCompletedFiles = totalCompletedFiles;
	}

	public long getTotalCompletedFolders() {
		return totalCompletedFolders;
	}

	public long getTotalErrors() {
		return totalErrors;
	}
	
	public long getTotalTransferredBytes() {
		return this.totalTransferredBytes;
	}

	public String getSlaveUrl() {
		return slaveUrl;
	}

	public void setSlaveUrl(String slaveUrl) {
		this.slaveUrl = slaveUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setTotalTransferredBytes(long l) {
		this.totalTransferredBytes = l;
	}
	
	/**
	 * Shows the same byte total twice, once through formatBytes and once through formatBytesValue,
	 * with decoded text around the second form.
	 */
	public String getTotalTransferredBytesStr() {
		return CommonUtil.formatBytes(totalTransferredBytes) + StringDecoder.decode("") + CommonUtil.formatBytesValue(totalTransferredBytes) + StringDecoder.decode("");
	}

	public String getStartedOnStr() {
		return CommonUtil.formatDate(this.startedOn);
	}

	@Override
	public int hashCode() {
		// Hashes the profile name followed by the user id, so "docs" and "u1" hash as "docsu1";
		// holders that are equal always share this string and therefore the hash.
		return (profileName + userId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DRProfileBackupHolder) {
			// Both the profile name and the user id must match; the counters and times play no
			// part.
			if (profileName.equals(((DRProfileBackupHolder) obj).profileName) && userId.equals(((DRProfileBackupHolder) obj).userId)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(userId);
		// The user id and profile name are joined by a decoded separator, and this string is also
		// the sort key used by compareTo.
		buff.append(StringDecoder.decode(""));
		buff.append(this.profileName);
		return buff.toString();
	}

	@Override
	public int compareTo(DRProfileBackupHolder o) {
		// Sorts by the user id, then the separator, then the profile name, compared as plain text.
		return toString().compareTo(o.toString());
	}

}

/*
 * CloudReportBean holds the figures of one cloud backup run: bucket, timings, bytes and file
 * counts. It formats these for display through FileUtil. The user and profile names are not set
 * directly; the first call to getUser or getProfileName looks them up from the bucket name through
 * CloudManager and caches them. Sorting a list of these beans puts the newest run first.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.cloud.CloudManager;

public class CloudReportBean implements Comparable<CloudReportBean>{

	private String bucketName;
	private long startTime;
	private long runTime;
	private long bytesTransferred;
	private int lcid;
	private int newFileCount;
	
	private int modifiedFileCount;
	private int deletedFileCount;
	
	/**
	 * Filled lazily by loadProfile; both stay null until one of their getters is called.
	 */
	private String user;
	private String profileName;

	
	
	public String getUser() {
		loadProfile();
		return user;
	}
	
	
	/**
	 * @param bucketName the bucketName to set
	 */
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	
	
	/**
	 * Orders by start time descending. For example, a start time of 200 against 100 returns -1, so
	 * the later run sorts first; equal start times compare as 0.
	 */
	@Override
	public int compareTo(CloudReportBean otherItem) {
		
		if (this.startTime > otherItem.startTime) {
			return -1;
		} else if (this.startTime < otherItem.startTime) {
			return 1;
		}
		return 0;
	}

	
	
	/**
	 * @param runTime the runTime to set
	 */
	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	
	public String getBytesTransferredStr() {
		return FileUtil.formatBytes(bytesTransferred);
	}



	/**
	 * @param modifiedFileCount the modifiedFileCount to set
	 */
	public void setModifiedFileCount(int modifiedFileCount) {
		this.modifiedFileCount = modifiedFileCount;
	}

	


	public long getRunTime() {
		return runTime;
	}



	public int getNewFileCount() {
		return newFileCount;
	}



	/**
	 * @param deletedFileCount the deletedFileCount to set
	 */
	public void setDeletedFileCount(int deletedFileCount) {
		this.deletedFileCount = deletedFileCount;
	}



	/**
	 * Counts new plus modified files only; deleted files are left out. For example, 3 new, 2
	 * modified and 5 deleted give 5.
	 */
	public int getTotalFiles() {
		return (this.modifiedFileCount + this.newFileCount);
	}



	/**
	 * @param newFileCount the newFileCount to set
	 */
	public void setNewFileCount(int newFileCount) {
		this.newFileCount = newFileCount;
	}



	public int getLcid() {
		return lcid;
	}



	public String getProfileName() {
		loadProfile();
		return profileName;
	}



	public String getBucketName() {
		return bucketName;
	}



	/**
	 * @param bytesTransferred the bytesTransferred to set
	 */
	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}



	public long getStartTime() {
		return startTime;
	}



	public long getBytesTransferred() {
		return bytesTransferred;
	}



	public int getDeletedFileCount() {
		return deletedFileCount;
	}


	public String getStartTimeStr() {
		return FileUtil.formatDate(this.startTime);
	}
	
	
	
	/**
	 * The lookup runs when either name is still null. On failure both are set to "NotFound", which
	 * is non-null, so a failed lookup is not retried. bucketName must be set before the first
	 * getter call, because the lookup uses it.
	 */
	private void loadProfile() {

		if (user == null || profileName == null) {
			StringBuffer userBuffer = new StringBuffer();
			StringBuffer profileBuffer = new StringBuffer();
			
			// CloudManager writes the user and profile names into the two buffers and returns
			// whether it found a job for this bucket.
			boolean result = CloudManager.getInstance().getJobPaths(bucketName, userBuffer, profileBuffer);
			if (result) {
				this.user = userBuffer.toString();
				this.profileName = profileBuffer.toString();
			} else {
				this.user = "NotFound";
				this.profileName = "NotFound";
			}
		}		
		
	}

	/**
	 * @param lcid the lcid to set
	 */
	public void setLcid(int lcid) {
		this.lcid = lcid;
	}

	public String getRunTimeStr() {
		return FileUtil.formatDuration(this.runTime);
	}


	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public int getModifiedFileCount() {
		return modifiedFileCount;
	}
	
	
	
}

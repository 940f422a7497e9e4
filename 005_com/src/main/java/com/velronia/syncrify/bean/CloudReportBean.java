/*
 * Carries the counters and timing of one cloud snapshot run and formats them for display,
 * resolving the owning user and profile lazily from the bucket name through CloudManager. Reports
 * sort newest first.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.cloud.CloudManager;

/**
 * Encapsulates information from the outcome of the cloud driver for a live snapshot
 */
public class CloudReportBean implements Comparable<CloudReportBean>{
	private long bytesTransferred;
	private long runTime;
	private long startTime;
	private String bucketName;
	private String user;
	private String profileName;
	
	private int lcid;
	
	private int modifiedFileCount;
	
	/**
	 * Number of fresh files uploaded
	 */
	private int newFileCount;
	private int deletedFileCount;

	public int getModifiedFileCount() {
		return modifiedFileCount;
	}

	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	
	/**
	 * Counts new and modified files only; deletions are reported separately.
	 */
	public int getTotalFiles() {
		return this.modifiedFileCount + this.newFileCount;
	}
	
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	
	/**
	 * Runs the share lookup at most once per bean, since after success or failure both fields are
	 * non-null and later calls return early. Set bucketName before the first getUser or
	 * getProfileName call, because the lookup is keyed on it.
	 */
	private void loadUserAndProfile() {
		if (user != null && profileName != null) {
			// user and profile has already been set
			return;
		}
		// These locals shadow the fields; getShareDetails fills them as out-parameters.
		StringBuffer user = new StringBuffer();
		StringBuffer profile = new StringBuffer();
		if ( CloudManager.getInstance().getShareDetails(bucketName, user, profile)) {
			this.user = user.toString();
			this.profileName = profile.toString();
		} else {
			// Setting both to "NotFound" also stops repeated lookups for an unknown bucket.
			this.user = "NotFound";
			this.profileName = "NotFound";
		}
	}
	
	public String getStartTimeStr() {
		return CommonUtil.formatDate(startTime);
		
	}
	
	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}
	
	public int getDeletedFileCount() {
		return deletedFileCount;
	}
	
	public void setNewFileCount(int newFileCount) {
		this.newFileCount = newFileCount;
	}

	public void setLcid(int lcid) {
		this.lcid = lcid;
	}
	public void setDeletedFileCount(int deletedFileCount) {
		this.deletedFileCount = deletedFileCount;
	}
	
	public String getBucketName() {
		return this.bucketName;
	}
	
	public String getRunTimeStr() {
		return CommonUtil.formatDuration(runTime);
	}
	
	public String getProfileName() {
		loadUserAndProfile();
		return profileName;
	}
	/**
	 * Descending by start time, so a run started at 2000 sorts before one at 1000; comparing
	 * instead of subtracting avoids long overflow.
	 */
	@Override
	public int compareTo(CloudReportBean other) {
		if ( this.startTime > other.startTime ) {
			return -1;
		}else if ( this.startTime < other.startTime) {
			return 1; 
		}else {
			return 0;
		}
	}
	public int getLcid() {
		return lcid;
	}
	public String getUser() {
		loadUserAndProfile();
		return user;
	}
	public void setModifiedFileCount(int modifiedFileCount) {
		this.modifiedFileCount = modifiedFileCount;
	}
	public long getRunTime() {
		return runTime;
	}
	public String getBytesTransferredStr() {
		return CommonUtil.formatBytes(bytesTransferred);
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public int getNewFileCount() {
		return newFileCount;
	}
	public long getStartTime() {
		return startTime;
	}
	public long getBytesTransferred() {
		return bytesTransferred;
	}
}

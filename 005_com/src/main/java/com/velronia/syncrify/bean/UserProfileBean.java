/*
 * Carries one backup profile's statistics and flags for display. Counts and byte totals are stored
 * as raw longs through setters. Most getters return text built by CommonUtil.formatBytes or
 * formatNumber, and a few return whole megabytes. Profiles sort by disk used, largest first.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

public class UserProfileBean implements Comparable<UserProfileBean>{
	/**
	 * Values for drState, which is stored in an int field even though these constants are declared
	 * as bytes.
	 */
	public static final byte DRS_DISABLED = 0;
	public static final byte DRS_CURRENTLY_RUNNING = 1;
	public static final byte DRS_DISPLAY_FILE_DIFF = 2;
	
	/**
	 * Values for rwpState; disabled is the only negative value.
	 */
	public static final byte RWP_STATE_UNKNOWN = 0;
	public static final byte RWP_STATE_ACTIVE = 1;
	public static final byte RWP_STATE_DISABLED = -1; 
	public static final byte RWP_STATE_RESET_REQUESTED = 2;
	
	private int drState = DRS_DISABLED;
	private int rwpState = RWP_STATE_UNKNOWN;	
	
	private long diskUsed;
	private long totalFiles;
	private long totalVersionedFiles;
	private long totalBytesForFilesWithVersion;
	private long totalDeltaFiles;
	private long totalBytesForDeltaFiles;
	private long totalSavings;
	private String encrypted;
	private String lastAccessDate;
	private String profileName;
	private boolean readonly;
	private boolean cloudable;
	private boolean manualRestoreDisabled;
	
	public String getVersionedSizeStr(){
		// Integer division gives whole megabytes, truncated, e.g. 2,621,440 bytes gives "2".
		return "" + (totalBytesForFilesWithVersion/1048576);
	}
	
	public int compareTo(UserProfileBean o) {
		// The arguments are reversed so that larger disk usage sorts first.
		return Long.compare( o.diskUsed, this.diskUsed );
	}

	public String getEncrypted() {
		return encrypted;
	}
	
	/**
	 * Gets the formatted size of the files that have versions.
	 */
	public String getTotalBytesForFilesWithVersion() {
		// Returns formatted text rather than the raw long; the raw value is only exposed in
		// megabytes through getVersionedSizeStr.
		return CommonUtil.formatBytes( totalBytesForFilesWithVersion );
	}	

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
	
	public String getTotalFiles() {
		return CommonUtil.formatNumber( totalFiles );
	}
	
	public String getTotalBytesForDeltaFiles() {
		return CommonUtil.formatBytes( totalBytesForDeltaFiles );
	}

	public int getRwpState() {
		return rwpState;
	}
	
	public boolean isCloudable() {
		return cloudable;
	}	

	public void setTotalDeltaFiles(long totalDeltaFiles) {
		this.totalDeltaFiles = totalDeltaFiles;
	}
	
	public void setManualRestoreDisabled(boolean manualRestoreDisabled) {
		this.manualRestoreDisabled = manualRestoreDisabled;
	}

	public void setTotalBytesForDeltaFiles(long totalBytesForDeltaFiles) {
		this.totalBytesForDeltaFiles = totalBytesForDeltaFiles;
	}

	public void setTotalBytesForFilesWithVersion(long totalBytesForFilesWithVersion) {
		this.totalBytesForFilesWithVersion = totalBytesForFilesWithVersion;
	}

	public int getDrState() {
		return drState;
	}
	
	public String getLastAccessDate() {
		return lastAccessDate;
	}

	public String getDiskUsed() {
		// Formatted text; the raw byte count is used only by compareTo and the megabyte getters.
		return CommonUtil.formatBytes(diskUsed);
	}

	public void setTotalFiles(long totalFiles) {
		this.totalFiles = totalFiles;
	}

	public void setEncrypted(String secure) {
		this.encrypted = secure;
	}
	
	public String getDeltaSizeStr() {
		return "" + (totalBytesForDeltaFiles/1048576);
	}
	
	public void setLastAccessDate(String lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}
	public String getTotalSavings() {
		return CommonUtil.formatBytes( totalSavings );
	}	
	
	/**
	 * The only getter that returns a byte total as a raw number rather than text.
	 */
	public long getTotalSavingsAsBytes(){
		return totalSavings;
	}

	public String getProfileName() {
		return profileName;
	}	
	
	public void setDiskUsed(long diskUsed) {
		this.diskUsed = diskUsed;
	}
	
	public String getTotalVersionedFiles() {
		return CommonUtil.formatNumber( totalVersionedFiles );
	}
	
	public void setRwpState(int rwpState) {
		this.rwpState = rwpState;
	}

	public void setTotalSavings(long totalSavings) {
		this.totalSavings = totalSavings;
	}

	public void setCloudable(boolean cloudable) {
		this.cloudable = cloudable;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}	
	
	public String getNonVersionedSizeStr() {
		// Disk used minus delta and versioned bytes, in whole megabytes. Unlike UserBean there is
		// no check for a negative result, so inconsistent totals show a negative number.
		return "" + ((diskUsed - (totalBytesForDeltaFiles + totalBytesForFilesWithVersion ))/1048576);
	}	
	
	public boolean isReadonly() {
		return readonly;
	}
	
	public void setDrState(int drState) {
		this.drState = drState;
	}	
	
	public String getTotalDeltaFiles() {
		return CommonUtil.formatNumber( totalDeltaFiles );
	}
	
	public boolean isManualRestoreDisabled(){
		return this.manualRestoreDisabled;
	}

	public void setTotalVersionedFiles(long totalVersionedFiles) {
		this.totalVersionedFiles = totalVersionedFiles;
	}
}

/*
 * Holds one cloud backup profile's settings and run state as plain mutable fields, with no
 * validation or logic beyond one counter increment. Each field is paired with a package-visible
 * string key constant. Callers fill the object through the setters and read it back through the
 * getters.
 */
package com.velronia.syncrify.cloud;

public class CloudBackupProfile {
	
	static final String PROFILE_NAME_KEY = "profileName";
	private String profileName;
	
	static final String BUCKET_NAME_KEY = "bucketName";
	private String bucketName;

	static final String CLOUD_FRIENDLY_NAME_KEY = "cloudFriendlyName";
	/**
	 * The field name differs from its key and accessors. getCloudFriendlyName and
	 * setCloudFriendlyName read and write this field.
	 */
	private String cloudFriendlyNameValue;
	
	static final String USER_LOGIN_KEY = "userLogin";
	private String userLogin;
	
	static final String FREQUENCY_KEY = "frequency";
	private int frequency;
	
	static final String LAST_BACKUP_KEY = "lastBackupRanAt";
	private long lastBackupRanAt;

	static final String VERSIONED_KEY = "versioned";
	private boolean versioned;
	
	static final String CURRENT_COUNT_KEY = "currentCount";
	private int currentCount;
	
	
	
	public String getProfileName() {
		return profileName;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public String getBucketName() {
		return bucketName;
	}
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	public String getCloudFriendlyName() {
		return cloudFriendlyNameValue;
	}
	public void setCloudFriendlyName(String cloudFriendlyName) {
		this.cloudFriendlyNameValue = cloudFriendlyName;
	}
	public String getUserLogin() {
		return userLogin;
	}
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public int getFrequency() {
		return frequency;
	}
	/**
	 * The value is stored as given, so zero or negative frequencies are accepted here.
	 */
	public void setFrequency(int aFrequency) {
		this.frequency = aFrequency;
	}
	public long getLastBackupRanAt() {
		return lastBackupRanAt;
	}
	public void setLastBackupRanAt(long lastBackupRanAt) {
		this.lastBackupRanAt = lastBackupRanAt;
	}
	public boolean isVersioned() {
		return versioned;
	}
	public void setVersioned(boolean versioned) {
		this.versioned = versioned;
	}
	public int getCurrentCount() {
		return currentCount;
	}
	/**
	 * Any value is accepted, so callers can reset the count to zero before counting again.
	 */
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}
	
	/**
	 * Adds one with plain int arithmetic and no bound, so a count of Integer.MAX_VALUE wraps to
	 * Integer.MIN_VALUE.
	 */
	public void incrementCurrentCount() {
		this.currentCount ++;
	}
}

/*
 * Holds the live state of one session: profile, user e-mail, client address, job number and
 * percent complete. bytesTransferred is held as a String here, unlike the long byte count in the
 * access-log record, so it is stored and returned as text.
 */
package com.velronia.syncrify.bean;

public class ActivitySessionBean {
	private String profileName, userEmail, bytesTransferred, ipAddress;
	/**
	 * percentComplete is a plain int, and the bean does not limit its range.
	 */
	private int jobNumber, percentComplete;
	


	public String getProfileName() {
		return profileName;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public void setBytesTransferred(String bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public int getJobNumber() {
		return jobNumber;
	}
	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}
	public String getBytesTransferred() {
		return bytesTransferred;
	}
	public int getPercentComplete() {
		return percentComplete;
	}

}

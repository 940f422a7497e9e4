/*
 * Extends a group record with per-group report totals. The constructor copies the group id, name
 * and manager email from an existing group, and the counters then grow through the inc methods or
 * are set directly.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

public class SummarizedReportBean extends UserGroupBean {
	protected int totalJobs;
	protected int jobWithErrors;
	protected long totalTransferredBytes;
	protected int totalUsers;

	public void setTotalJobs(int totalJobs) {
		this.totalJobs = totalJobs;
	}

	public void setTotalTransferredBytes(long totalTransferredBytes) {
		this.totalTransferredBytes = totalTransferredBytes;
	}

	/**
	 * Only those three fields are copied; manager password, report time and user count keep their
	 * defaults.
	 */
	public SummarizedReportBean( UserGroupBean ugb ) {
		this.groupId	= ugb.groupId;
		this.groupName	= ugb.groupName;
		this.mgrEmail	= ugb.mgrEmail;
	}

	public long getTotalTransferredBytes() {
		return totalTransferredBytes;
	}

	public int getJobWithErrors() {
		return jobWithErrors;
	}

	public int getTotalJobs() {
		return totalJobs;
	}

	public void incJobs() {
		totalJobs++;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public String getTotalTransferredBytesStr() {
		return CommonUtil.formatBytes(totalTransferredBytes);
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	public void incErrors() {
		jobWithErrors++;
	}

	public void setJobWithErrors(int jobWithErrors) {
		this.jobWithErrors = jobWithErrors;
	}

	/**
	 * Adds n to the running byte total, which getTotalTransferredBytesStr formats for display.
	 */
	public void incTransferredBytes(long n) {
		totalTransferredBytes += n;
	}

	public void incUsers() {
		totalUsers++;
	}
}

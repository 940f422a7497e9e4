/*
 * Mutable holder for one status report: its name, subject, name/number entries, totals, limit,
 * flags and text. It has only getters and setters, and no setter checks or changes its value.
 */
package com.velronia.xeams.util;

import com.velronia.xeams.bean.NameIntegerPair;

import java.util.List;

public class StatusReport {
	/**
	 * Defaults to false until setEnabled is called.
	 */
	private boolean enabled;
	private String reportName;
	/**
	 * setEntries keeps the list passed in, so later changes to that list show here.
	 */
	private List<NameIntegerPair> entries;
	/**
	 * total, count and limit are separate values; nothing here derives total from entries or
	 * compares count with limit.
	 */
	private int total;
	private String subject;
	private String note;
	/**
	 * critical and warning are set separately, so both can be true at once.
	 */
	private boolean critical;
	private boolean warning;
	private String summary;
	private int count;
	private String details;
	private int limit;
	
	public String getDetails() {
		return details;
	}
	public String getNote() {
		return note;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getCount() {
		return count;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public int getTotal() {
		return total;
	}
	public void setWarning(boolean warning) {
		this.warning = warning;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public void setEntries(List<NameIntegerPair> entries) {
		this.entries = entries;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
	public List<NameIntegerPair> getEntries() {
		return entries;
	}
	public String getSummary() {
		return summary;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public boolean isWarning() {
		return warning;
	}
	public boolean isCritical() {
		return critical;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getReportName() {
		return reportName;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getLimit() {
		return limit;
	}
	public String getSubject() {
		return subject;
	}

}

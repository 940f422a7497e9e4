/*
 * Extends ClusterEntry's total, success and failure counts with a date that is set separately
 * after construction and is null until then.
 */
package com.velronia.xeams.util;

import com.velronia.xeams.cluster.ClusterEntry;

import java.util.Date;

public class DatedClusterEntry extends ClusterEntry {

	private Date date;

	public Date getDate() {
		return this.date;
	}

	public DatedClusterEntry(int totalCount, int successCount, int failureCount) {
		super(totalCount, successCount, failureCount);
	}

	public void setDate(Date date) {
		this.date = date;
	}
}

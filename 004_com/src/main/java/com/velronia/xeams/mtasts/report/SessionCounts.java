/*
 * Holds the successful and failed session totals of one policy entry. They are read from a JSON
 * summary under the same keys that TlsReport2.buildSummary writes.
 */
package com.velronia.xeams.mtasts.report;

import org.json.JSONObject;

public class SessionCounts {
	static final String SUCCESS_COUNT_KEY = "total-successful-session-count";
	static final String FAILURE_COUNT_KEY = "total-failure-session-count";
	
	private int successCount;
	private int failureCount;

	public int getFailureCount() {
		return failureCount;
	}
	public SessionCounts(JSONObject o)
	{
		// optInt yields 0 when a key is absent or not numeric, so a summary missing a count reads
		// as zero instead of failing.
		this.successCount = o.optInt(SUCCESS_COUNT_KEY);
		this.failureCount = o.optInt(FAILURE_COUNT_KEY);
	}
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	public int getSuccessCount() {
		return successCount;
	}
	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}
}

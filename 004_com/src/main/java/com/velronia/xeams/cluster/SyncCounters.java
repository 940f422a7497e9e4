/*
 * Tracks the counts for one sync: the total, the successes and the failures, plus a byte state and
 * a separate finished flag. Each count can be set outright or increased. mergeFrom adds another
 * instance's three counts into this one and leaves state and finished as they were. No code here
 * ties state to finished, or checks that successes plus failures stay within the total.
 */
package com.velronia.xeams.cluster;

import unnamed.StringDecoder;

public class SyncCounters {

	protected int totalCount;
	protected int successCount;
	protected int failureCount;
	protected byte state = STATE_IDLE;
	protected boolean finished;

	public int getFailureCount() {
		return failureCount;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public static final byte STATE_IDLE = 0;
	public static final byte STATE_SYNCING = 1;
	public static final byte STATE_DONE = 2;

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public void addSuccesses(int count) {
		this.successCount += count;
	}

	public void addTotal(int count) {
		this.totalCount += count;
	}

	public void addFailures(int count) {
		this.failureCount += count;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public void setState(byte value) {
		state = value;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public byte getState() {
		return state;
	}

	/**
	 * A null argument is ignored; otherwise each count is added, e.g. total/success/failure of
	 * 10/7/3 merged with 5/5/0 gives 15/12/3.
	 */
	public void mergeFrom(SyncCounters syncCounters) {
		if (syncCounters == null) return;

		this.totalCount += syncCounters.totalCount;
		this.failureCount += syncCounters.failureCount;
		this.successCount += syncCounters.successCount;
	}

	public SyncCounters(int totalCount, int successCount, int failureCount) {
		super();
		this.totalCount = totalCount;
		this.successCount = successCount;
		this.failureCount = failureCount;

		state = STATE_IDLE;
	}

	/**
	 * Appends the total, then the failure count, then the success count, each after a decoded
	 * literal.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
		sb.append(totalCount);
		sb.append(StringDecoder.decode(""));
		sb.append(failureCount);
		sb.append(StringDecoder.decode(""));
		sb.append(successCount);
		return sb.toString();
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

}

package com.velronia.store;

/**
 * Holds a start time and an end time.
 */
public class TimeSpan {

	private long startTime;
	private long endTime;

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

}

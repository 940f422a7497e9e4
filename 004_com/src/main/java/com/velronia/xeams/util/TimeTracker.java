/*
 * Records a start and an end wall-clock time in milliseconds on one shared instance. Both read 0
 * until markStart and markEnd set them from System.currentTimeMillis.
 */
package com.velronia.xeams.util;

public class TimeTracker {

private long startTime;
private long endTime;
private static TimeTracker instance = null;

public void markStart () {
	startTime = System.currentTimeMillis();
}
public long getEndTime() {
	return endTime;
}
public void markEnd () {
	endTime = System.currentTimeMillis();
}
public long getStartTime() {
	return startTime;
}

private TimeTracker () {
}
public static TimeTracker getInstance() {
	if (instance == null) {
		instance = new TimeTracker();
	}
	return instance;
}
}

/*
 * Contract for a job run when the day changes, with a name used for logging.
 */
package com.velronia.sradef.util;

public interface EndOfDayTask {
	public void runEndOfDayTask();
	public String getEodTaskName();
}

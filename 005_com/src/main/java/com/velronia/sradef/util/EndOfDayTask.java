package com.velronia.sradef.util;

/**
 * A task that is run at the end of the day
 *
 */
public interface EndOfDayTask {

	/**
	 * Runs the task
	 */
	public void runEndOfDayTask();

	/**
	 * @return the name of the task
	 */
	public String getEodTaskName();
}

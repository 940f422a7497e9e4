package com.velronia.sradef.util;

/**
 * A task that is run at the end of the day. 
 */
public interface EndOfDayTask {

	public String getEodTaskName();
	public void runEndOfDayTask();
}

package com.velronia.commons.util.scheduler;

/**
 * This interface is implemented by classes that wish to be scheduled for
 * execution by the scheduler.
 */
public interface ScheduledTask {

	/**
	 * Executes task
	 * @param verbose whether the run was requested with verbose logging
	 */
	public void runScheduledTask( boolean verbose );
	
	/**
	 * Returns unique name of the class which implements this interface.
	 * @return task name
	 */
	public String getScheduledTaskName();
}

/*
 * Watchdog job: runAll passes it the force flag and logs its name.
 */
package com.velronia.commons.util.watchdog;

public interface ScheduledTask {

	public void runScheduledTask(boolean force);
	
	public String getScheduledTaskName();

}

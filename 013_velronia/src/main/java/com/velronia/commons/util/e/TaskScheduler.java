package com.velronia.commons.util.e;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 * Shared scheduler whose own thread runs every added task once per interval unless suspended.
 */
public final class TaskScheduler {

	private static TaskScheduler instance = null;
	private Vector tasks;
	static int interval = 1 * 60 * 1000;

	// Timing of the scheduled tasks, updated by the scheduler thread

	long startTime;
	long duration;
	long maxDuration;
	private boolean suspended = false;

	/**
	 * C'tor
	 */
	private TaskScheduler() {

		tasks = new Vector( 10);
		SchedulerThread schedulerThread = new SchedulerThread( this);
		// The first getInstance call builds the scheduler and so starts its thread.
		new Thread( schedulerThread).start(); // Start the manager

	}

	/**
	 * Returns the current instance of the scheduler
	 * 
	 * @return TaskScheduler
	 */
	public static TaskScheduler getInstance() {

		if ( instance == null) {
			instance = new TaskScheduler();
		}
		return instance;

	}

	/**
	 * Adds a scheduled task
	 * 
	 * @param task
	 *            ScheduledTask
	 */
	public final void addTask( ScheduledTask task) {
		tasks.add( task);
	}

	/**
	 * Runs all the scheduled tasks
	 */
	public final synchronized void runTasks( boolean sync) {

		// size() is read on each step, so a task added by addTask during a pass still runs in that
		// pass.
		for ( int i = 0; i < tasks.size(); i++) {
			try {
				ScheduledTask task;
				if ( ( task = ( ScheduledTask) tasks.get( i)) != null) {
					// Each task is called with false, whatever sync holds.
					task.execute( false);
					LoggingFW.log( 10000, this,
							"Successfully ran a scheduled task for " + task.getName());
				}
			} catch ( Exception e) {
				// A failing task is logged and the loop moves on to the next task.
				LoggingFW.log( 40000, this, "Error running scheduled task. " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Tells whether the scheduler is suspended
	 * 
	 * @param scheduler
	 *            TaskScheduler
	 * @return boolean
	 */
	static boolean isSuspended( TaskScheduler scheduler) {
		return scheduler.suspended;
	}
}

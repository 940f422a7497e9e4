/*
 * Background loop for a TaskScheduler: each round it sleeps for TaskScheduler.interval, skips the
 * round if the scheduler is suspended, otherwise runs every task and records the round's start
 * time, duration and largest duration so far.
 */
package com.velronia.commons.util.e;

import com.velronia.commons.util.logging.LoggingFW;

final class SchedulerThread implements Runnable {

	private TaskScheduler scheduler;

	SchedulerThread(TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public final void run() {

		long now;

		while (true) {

			now = System.currentTimeMillis();
			try {
				// An interrupt only ends this wait early; the exception is ignored and the round
				// goes on.
				Thread.sleep( TaskScheduler.interval);
			} catch ( InterruptedException e) {

			}

			if ( TaskScheduler.isSuspended( scheduler)) {
				LoggingFW.log( 20000, this, "Scheduler is suspended");
				continue;
			}

			scheduler.startTime = System.currentTimeMillis(); // Overall start
			// time for all
			// the scheduled
			// tasks

			scheduler.runTasks( false);

			scheduler.duration = ( System.currentTimeMillis() - scheduler.startTime); // Overall
			// duration
			// for
			// all
			// the
			// scheduled
			// tasks
			if ( scheduler.duration > scheduler.maxDuration) {
				scheduler.maxDuration = scheduler.duration;
			}
		}
	}
}

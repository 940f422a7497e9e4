package com.velronia.xeams.renewal;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.spamcheck.PaymentService;

import unnamed.StringDecoder;

/**
 * Scheduled task that triggers the automatic renewal check.
 */
public class AutoRenewTrigger implements ScheduledTask {

	private static AutoRenewTrigger instance = null;
	private static final String TASK_NAME = "AutoRenewTrigger";

	long nextRunTime;
	private AutoRenewTrigger() {
		TaskScheduler.getInstance().addTask(this);
		PaymentService.getInstance().selectProduct(39);
	}

	public static AutoRenewTrigger getInstance() {
		if (instance == null) {
			instance = new AutoRenewTrigger();
		}
		return instance;
	}

	/**
	 * Called by the scheduler. The renewal check runs at most once a day and only
	 * after the daily cutoff time.
	 */
	@Override
	public void runScheduledTask(boolean disableAutoPoProcess) {
		try {
			if (disableAutoPoProcess) {
				return;
			}

			// Check if the timer set for next run is yet to arrive
			if (System.currentTimeMillis() < nextRunTime) {
				LoggingFW.log(10000, TASK_NAME, StringDecoder.decode(""));
				return;
			}

			RenewalManager manager = new RenewalManager();

			// Only check after the daily cutoff time
			if (!manager.isPastCutoffTime()) {
				return;
			}

			LoggingFW.log(10000, TASK_NAME, StringDecoder.decode("")	);
			nextRunTime = TGlob.calculateMidnightTime(System.currentTimeMillis() + 24 * 3600 * 1000); // add one day's time

			int status = manager.getRenewalStatus();
			LoggingFW.log(10000, TASK_NAME, StringDecoder.decode("") + status);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
}

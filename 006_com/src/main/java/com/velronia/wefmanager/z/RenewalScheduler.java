/*
 * Singleton scheduled task that registers itself with the task scheduler when getInstance first
 * creates it, and on non-live runs calls LicenseRenewal.checkAndRenew at most once per calendar
 * day, only after the renewal hour. nextCheckTime holds the earliest next run, set to the start of
 * the following day, and any throwable is logged instead of rethrown.
 */
package com.velronia.wefmanager.z;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import unnamed.StringDecoder;

public class RenewalScheduler implements ScheduledTask {
	private static RenewalScheduler instance = null;
	private static final String TAG = "AutoRenewTrigger";
	long nextCheckTime;

	private RenewalScheduler() {
		TaskScheduler.getInstance().addTask(this);
	}

	public static RenewalScheduler getInstance() {
		if (instance == null)
			instance = new RenewalScheduler();
		return instance;
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * Runs the renewal check at most once a day, after the renewal hour.
	 */
	@Override
	public void runScheduledTask(boolean runLive) {
		if (runLive)
			return;
		try {

			// nextCheckTime starts at 0, so the first run after startup passes this gate.
			if (System.currentTimeMillis() < nextCheckTime) {
				LoggingFW.log(10000, TAG, StringDecoder.decode(""));
				return;
			}
			LicenseRenewal lr = new LicenseRenewal();
			if (!lr.isPastRenewHour())
				return;
			LoggingFW.log(10000, TAG, StringDecoder.decode(""));
			
			// Not fire again for next 24 hours
			nextCheckTime = FileUtils.startOfDay(System.currentTimeMillis() +  1000*60*60*24 );
		
			// Codes are 1 renewed, 2 failed, 3 otherwise, -1 not eligible; nextCheckTime is
			// already set, so a failed renewal waits until the next day.
			int status = lr.checkAndRenew();
				LoggingFW.log(10000, TAG, StringDecoder.decode("")
						+ status);
			
		} catch (Throwable th) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") +
					th.getMessage()
			);
		}
	}
}

/*
 * Checks support expiry through the ExpiryChecker base class and runs as a scheduled task. The
 * private constructor registers it with TaskScheduler. The expiry time comes from SynaManWatchdog,
 * and the config key and company name come from AppConfig. Each run after the first calls
 * checkExpiry on a new thread, so the scheduler's thread is not held by the check.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.ExpiryChecker;
import com.velronia.wefmanager.handler.SynaManWatchdog;

public class SupportExpiryTask extends ExpiryChecker implements ScheduledTask {

	private static SupportExpiryTask instance = null;
	
	
	

	@Override
	protected long getExpiryTime() {
		// A new watchdog is created on each call, so the expiration is read fresh every time.
		return new SynaManWatchdog().getSupportExpiration();
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.I.d("");
	}
	
	@Override
	protected String getConfigKey() {
		return AppConfig.getInstance().getStringValue("");
	}

	
	private SupportExpiryTask() {
		super();
		TaskScheduler.getInstance().addTask(this);
	}
	
	@Override
	public void runScheduledTask( boolean firstRun) {
		if ( firstRun ) return;

		// Do the expiry check in a new thread
		Runnable task = new Runnable() {
			@Override
			public void run() {
				checkExpiry();
			}
		};
		// A new thread starts on every run, so a slow check can still be running when the next one
		// starts.
		new Thread(task).start();
	}	
	

	/**
	 * @return the shared instance of this class
	 */

	public static SupportExpiryTask getInstance() {
		if ( instance == null ) {
			instance = new SupportExpiryTask();
		}
		
		return instance;
	}

	@Override
	protected String getCompanyName() {
		return AppConfig.getInstance().getStringValue("company");
	}
}

/*
 * Runs the inherited report-key verification on a schedule, supplying the product id and name from
 * the application config and the expiry from the watchdog's support expiration. Only one instance
 * is built, lazily in getInstance, and building it registers it with the task scheduler. Each run
 * that is not quiesced starts a fresh thread for the check.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.ReportKeyVerifier;
import com.velronia.wefmanager.handler.SynaManWatchdog;

/**
 * Scheduled task that verifies the report key against the support expiration.
 */
public class SupportExpiryTask extends ReportKeyVerifier implements ScheduledTask {
	
	private static SupportExpiryTask instance = null;

	@Override
	protected String getProductId() {
		return AppConfig.getInstance().getStringValue("");
	}

	@Override
	protected String getProductName() {
		return AppConfig.getInstance().getStringValue("company");
	}

	@Override
	protected long getExpiryDate() {
		return new SynaManWatchdog().getSupportExpiration();
	}
	
	/**
	 * Private, so the scheduler gets this object only once, on the first getInstance call.
	 */
	private SupportExpiryTask() {
		TaskScheduler.getInstance().addTask(this);
	}
	
	//***************************************************
	// Implementation of Scheduled Task
	//***************************************************
	@Override
	public String getScheduledTaskName() {
		return unnamed.I.C("");
	}

	public static SupportExpiryTask getInstance() {
		if ( instance == null )
			instance = new SupportExpiryTask();
		return instance;
	}
	
	/**
	 * The verification runs on its own thread. Nothing is done when quiesced.
	 */
	@Override
	public void runScheduledTask(boolean isQuiesced) {
		if (isQuiesced) return;
        Runnable sendEmailRunnable = new Runnable() {
            @Override
            public void run() {
        		verifyReportKey();
            } // run
        };
 
		// The thread is neither kept nor joined, so this method returns before verification
		// finishes.
		Thread th = new Thread(sendEmailRunnable);
		th.start();
	}
	
}

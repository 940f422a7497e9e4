/*
 * Singleton that registers itself with the TaskScheduler once, when first created. Each scheduled
 * run starts verification on a new thread, except a run triggered by the shutdown hook. The
 * inherited LicenseVerifier gets product name and version from AppConfig and support expiration
 * from a new SyncrifyWatchdog.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LicenseVerifier;
import com.velronia.syncrify.handler.SyncrifyWatchdog;

public class LicenseCheckTask extends LicenseVerifier implements ScheduledTask
{
	private static LicenseCheckTask instance = null;

	@Override
	protected String getProductName()
	{
		return AppConfig.getInstance().getStringValue("company");
	}
	
	@Override
	public void runScheduledTask(boolean isShutdownHookInvoked)
	{
		// Returning here means no verification thread is started while the process is shutting
		// down.
		if (isShutdownHookInvoked)
			return;

		// Verification runs on its own thread, so runScheduledTask returns as soon as the thread
		// is started.
		Runnable r = new Runnable()
		{
			public void run()
			{
				runVerification();
			}
		};
		(new Thread(r)).start();
	}

	public static LicenseCheckTask getInstance()
	{
		if (instance == null)
			instance = new LicenseCheckTask();

		return instance;
	}

	private LicenseCheckTask()
	{
		TaskScheduler.getInstance().register(this);
	}

	@Override
	protected String getProductVersion()
	{
		return AppConfig.getInstance().getStringValue("");
	}

	@Override
	public String getScheduledTaskName()
	{
		return unnamed.F.c("");
	}

	@Override
	protected long getSupportExpiration()
	{
		return new SyncrifyWatchdog().getSupportExpiration();
	}
}

package com.velronia.wefmanager.i;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

public class AutoRenewTask implements ScheduledTask {
	
	long nextCheckTime;
	
	private static final String logTag = "AutoRenewTrigger";

	/** The only instance of this singleton class */
	private static AutoRenewTask instance = null;
	
	private AutoRenewTask(){
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public void runScheduledTask(boolean isPreviousRunNotFinished) {
		if (isPreviousRunNotFinished)
			return;
		
		try {
			
			// Don't proceed if this is not time yet
			if (System.currentTimeMillis() < nextCheckTime){
				LoggingFW.log(10000, logTag, unnamed.I.C(""));
				return;
			}
			
			// Get the renewal manager
			RenewalManager am = new RenewalManager();
			
			// Only proceed if it is past the renewal hour of the day
			if (am.isPastRenewalHour() == false)
				return;
			
			LoggingFW.log(10000, logTag, unnamed.I.C(""));
			
			// Don't check again before the next day
			nextCheckTime = FileUtil.startOfDay(System.currentTimeMillis() + 24*60*60*1000);
			
			// First we do the renewal process
			int status = am.runRenewalCheck();
			LoggingFW.log(10000, logTag, unnamed.I.C("")+status);

		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.I.C("")+
										   e.getMessage());
		}

	}

	/**
	 * Gets the singleton instance of this class
	 */
	public static AutoRenewTask getInstance(){
		if (instance == null)
			instance = new AutoRenewTask();
		return instance;
	}

	@Override
	public String getScheduledTaskName() {
		return unnamed.I.C("");
	}
	
}

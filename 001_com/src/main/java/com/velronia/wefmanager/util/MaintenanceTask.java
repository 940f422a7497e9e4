/*
 * Scheduled task that runs CifsManager's testAllHolders on a new background thread when a system
 * property enables it and the license status is at least 3; the constructor registers it with
 * TaskScheduler only when it is enabled.
 */
package com.velronia.wefmanager.util;

import com.velronia.cifs.CifsManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import unnamed.StringDecoder;

public class MaintenanceTask implements ScheduledTask {
	
	
	@Override
	public void runScheduledTask (boolean b) {
		
		// When b is true, the run is skipped before any other check.
		if (b) return;
		
		// A license status below 3 stops the run before the property is checked.
		if (new LicenseChecker ().getLicenseStatus (true) < 3) return;
		
		if (isEnabled ()) {
			Runnable job = new Runnable () {
				@Override
				public void run () {			
					try {
						CifsManager.getInstance ().testAllHolders ();
					} catch (Throwable x) {
						LoggingFW.log (40000, this, StringDecoder.decode("") + x.getMessage());
					}
				}
			};
			// The job runs on its own thread, and any Throwable it throws is logged, not passed to
			// the scheduler.
			new Thread (job).start ();
		}
	}

	/**
	 * This task is enabled by a system property.
	 */
	private boolean isEnabled () {
		String value = System.getProperty ("", StringDecoder.decode(""));
		return value.equals (StringDecoder.decode(""));
	}
	
	public MaintenanceTask() {
		if (isEnabled ()) {
			// Registration is decided once, here; runScheduledTask checks isEnabled again on each
			// run.
			TaskScheduler.getInstance().addTask (this);
		}
	}
	
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}
}

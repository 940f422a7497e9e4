/*
 * A scheduled task that registers itself with TaskScheduler on construction when a system property
 * enables it. On each run that is not a shutdown, it validates mounts on a new thread if the
 * license status, with expiry checked, is at least 3.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.cifs.MountManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import unnamed.StringDecoder;

public class LicenseCheckTask implements ScheduledTask {

	@Override
	public void runScheduledTask(boolean shutdown) {
		if (shutdown)
			return;

		// With expiry checked, an expired key yields 1, so no validation runs.
		if (new LicenseManager2().evaluateLicenseStatus(true) < 3)
				return;

		if (isTaskEnabled()) {
			Runnable checkLicenseTask = new Runnable() {
				@Override
				public void run() {
					try {

						MountManager.getInstance().validateMounts();

					} catch (Throwable t) {
						// Errors from mount validation are only logged, so the thread ends
						// quietly.
						LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
					}
				}
			};
			// Validation runs on its own thread, so runScheduledTask returns without waiting for
			// it.
			new Thread(checkLicenseTask).start();
		}
	}

	/**
	 * The task is switched on through a system property.
	 * 
	 * @return
	 */
	private boolean isTaskEnabled() {
		return System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
	}

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	public LicenseCheckTask() {
		if (isTaskEnabled())
			TaskScheduler.getInstance().addTask(this);
	}
}

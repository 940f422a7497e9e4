package com.velronia.sradef;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.ShutdownHelper;

import java.util.List;

/**
 * Shutdown hook used by the BootLoader to run the registered cleanup objects
 * immediately before the system shuts down.
 */
final class CleanupTask implements Runnable {
	CleanupTask(BootLoader bootLoader) {
		super();
	}

	public final void run() {

		List cleanUpList = StaticConfig.getInstance().getAllCleanupObjects();

		// Cleanup objects run in list order on the hook thread. An exception stops the remaining
		// ones and the steps below.
		for (int i = 0; i < cleanUpList.size(); i++) {
			Runnable cleaningTask = (Runnable) cleanUpList.get(i);
			cleaningTask.run();
		}

		// Close log files.
		LoggingFW.terminate();

		// Final shutdown step, run after all cleanup objects.
		if (ShutdownHelper.enabled) {
			// Runs only when enabled, and after the log files have been closed.
			ShutdownHelper.shutdown();
		}
	}
}

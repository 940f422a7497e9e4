/*
 * Keeps one shared runner that holds a list of end-of-day tasks and runs them in registration
 * order. A run happens on demand, or when a background thread notices that the formatted current
 * date has changed. Building the instance starts that thread, so the first getInstance call also
 * starts the watching.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Runs the registered tasks when the day changes.
 */
public class EndOfDayRunner {

	private List<EndOfDayTask> tasks;

	private static EndOfDayRunner instance = null;

	/**
	 * Checks about every ten minutes (600000 ms). The date is read before the sleep and again
	 * after it, so a change within that window triggers one run. An interrupt ends the loop for
	 * good.
	 */
	private void startDayWatcher() {
		final Runnable r = new Runnable() {
			public void run() {
				while (true) {
					final String today = CommonUtil.formatDateOffsetDays(0);
					try {
						Thread.sleep(600000);
						final String dayChangedTo = CommonUtil.formatDateOffsetDays(0);
						if (!today.equals(dayChangedTo)) {
							runAllTasks();
						}
					} catch (final InterruptedException e) {
						break;
					}
				}
			}
		};
		final Thread t = new Thread(r);
		t.start();
	}

	private EndOfDayRunner() {
		tasks = new ArrayList<EndOfDayTask>();
		startDayWatcher();
	}

	public void addTask(final EndOfDayTask task) {
		tasks.add(task);
	}

	/**
	 * Runs all registered tasks immediately.
	 */
	public void runEndOfDay() {
		runAllTasks();
	}

	private void runAllTasks() {
		LoggingFW.log(20000, this, StringDecoder.d("") + tasks.size());

		// Each task runs in its own try block that catches Throwable, so a failing task is logged
		// and the remaining tasks still run.
		for (int i = 0; i < tasks.size(); i++) {
			EndOfDayTask t = null;
			try {
				t = tasks.get(i);
				LoggingFW.log(20000, this, StringDecoder.d("") + t.getEodTaskName());
				t.runEndOfDayTask();
			} catch (final Throwable t1) {
				LoggingFW.log(40000, this, StringDecoder.d("") + t1.getMessage(), t1);
			}
		}
	}

	public static EndOfDayRunner getInstance() {
		if (instance == null) {
			instance = new EndOfDayRunner();
		}
		return instance;
	}

}

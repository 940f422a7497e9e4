/*
 * Runs each submitted task on a new thread, with at most maxThreads running at once. submit polls
 * every 500 ms until activeCount drops below the limit, then startTask updates the counters under
 * lock, numbers the task and starts a TaskRunnable, which decrements activeCount when it finishes.
 * A limit of zero runs tasks on the caller's thread. waitForThreads polls until nothing is active
 * or a positive timeout passes.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.threading.TaskHandler;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ThreadRunner {
	private static final String LOG_TAG = "CustomSyncrifyThreader";

	private int taskCount;
	int activeCount;
	/**
	 * Monitor for activeCount and taskCount updates, shared with TaskRunnable.
	 */
	String lock = "Mutex";
	private int maxThreads;
	TaskHandler custom;
	String name = "";

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ThreadRunner(TaskHandler custom, int maxThreads)
			throws InvalidInputException {
		// Negative limits are rejected, while zero is allowed and means synchronous execution.
		if (maxThreads < 0) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		this.custom = custom;
		this.maxThreads = maxThreads;
		activeCount = 0;
		taskCount = 0;
	}

	public void waitForThreads(long maxMilliSecondsToWait) {
		long start = System.currentTimeMillis();
		LoggingFW
				.log(10000,
						LOG_TAG,
						StringDecoder
								.decode(""));

		// A non-positive limit waits indefinitely. The deadline is checked only after each 500 ms
		// sleep, so 1200 ms actually stops near 1500 ms. Interrupts are ignored.
		while (activeCount > 0) {
			try {
				Thread.sleep(500);
				if (maxMilliSecondsToWait > 0) {
					if (System.currentTimeMillis() > start
							+ maxMilliSecondsToWait) {
						LoggingFW
								.log(30000,
										this,
										new StringBuilder(
												StringDecoder
														.decode(""))
												.append(FileUtil
														.formatDuration(maxMilliSecondsToWait))
												.append(StringDecoder
														.decode("")).toString());
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		LoggingFW
				.log(10000,
						LOG_TAG,
						new StringBuilder(
								StringDecoder
										.decode(""))
								.append(FileUtil
										.formatDuration(System
												.currentTimeMillis() - start))
								.toString());

	}

	public void submit(ThreadInfo2 newTask) {
		// Synchronous path: no index is assigned and activeCount is not touched.
		if (maxThreads == 0) {
			custom.handle(newTask);
			return;
		}

		while (true) {
			if (activeCount < maxThreads) {
				startTask(newTask);
				return;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	public int getActiveCount() {
		return activeCount;
	}

	private void startTask(ThreadInfo2 info) {
		synchronized (lock) {
			activeCount++;
			taskCount++;
			// The index is the counter after incrementing, so the first started task gets 1.
			info.setIndex(taskCount);
		}

		// run the task on a thread of its own
		TaskRunnable runnable = new TaskRunnable(this, info);
		(new Thread(runnable)).start();
	}

}

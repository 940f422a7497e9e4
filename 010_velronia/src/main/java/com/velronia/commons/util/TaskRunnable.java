/*
 * Runs one task for ThreadRunner on its own thread. It calls the runner's handler, logs any
 * throwable, and then decrements the runner's active count under its lock, even after a failure,
 * which frees a slot for submit and lets waitForThreads finish.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

class TaskRunnable implements Runnable {
	final ThreadRunner runner;
	private final ThreadInfo2 task;

	TaskRunnable(ThreadRunner threadPool, ThreadInfo2 task) {
		runner = threadPool;
		this.task = task;
	}

	@Override
	public void run() {
		// The thread is named after the runner name followed by the task index; with name "W" and
		// index 3 it becomes "W3".
		Thread.currentThread().setName(runner.name + task.index);
		LoggingFW
				.log(10000,
						"CustomSyncrifyThreader",
						new StringBuilder(
								StringDecoder
										.decode(""))
								.append(Thread.currentThread().getName())
								.toString());
		try {
			runner.custom.handle(task);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(
					StringDecoder
							.decode(""))
					.append(t.getMessage()).toString(), t);
		}
		synchronized (runner.lock) {
			runner.activeCount--;
		}

		LoggingFW
				.log(10000,
						"CustomSyncrifyThreader",
						new StringBuilder(
								StringDecoder
										.decode(""))
								.append(Thread.currentThread().getName()).toString());
	}
}

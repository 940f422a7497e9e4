package com.velronia.commons.util;

import com.velronia.commons.contract.ThreaderTask;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * This is a multi-thread processor engine that can launch jobs to a pool of
 * workers. It can be used to solve many problems.
 * 
 */
public class ThreadPool {

	/**
	 * The logger name
	 */
	private final static String loggerName = "CustomSyncrifyThreader";

	/**
	 * A mutex object to reflect changes in the activeCount and threadCounter
	 * attributes of this thread launcher
	 **/
	String lock = "Mutex";
	/** Used to hold a reference to the task that will perform the work */
	ThreaderTask task;
	/** Maximum number of thread allowed at any given time **/
	private int maxThreads;
	/** Number of threads that are currently active */
	int activeCount;
	/** Simple counter which enables us to name threads sequentially */
	private int threadCounter;
	/** Holds a string that is used to name a thread **/
	String namePrefix = "";

	/**
	 * Numbers the given job and runs it in a new thread.
	 */
	private void startThread(final TaskBase job) {

		// Change the attributes of this launcher in thread-safe manner
		synchronized (lock) {
			activeCount += 1; 	// One more thread is running
			threadCounter++; 	// update the thread number
			job.setCount(threadCounter); // give the job a number
		}

		// The following encapsulates running the job in a separate
		// thread and it is useful only because it allows for passing
		// TaskBase's attributes to the task
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(namePrefix + job.count);
				LoggingFW.log(10000, loggerName, unnamed.h.k("") + Thread.currentThread().getName());
				try {
					task.runInADifferentThread(job);
				} catch (Throwable e) {
					LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage(), e);
				}
				synchronized (lock) {
					activeCount -= 1;
				}
				LoggingFW.log(10000, loggerName, unnamed.h.k("") + Thread.currentThread().getName());
			}
		};
		new Thread(r).start();
	}

	/**
	 * This constructor requires a ThreadTask so that it will be able to run them
	 * in a separate threads. The requested maximum number of threads can be set
	 * to zero which means that the task should be executed sequentially,
	 * regardless of threads are involves.
	 * 
	 * @param task
	 *            This is the task to be executed in the work threads
	 * @param maxThreads
	 *            This is the requested maximum number of threads to be used
	 * @throws InvalidInputException
	 *             This exception is thrown if the maximum number of threads to
	 *             be used is negative.
	 */
	public ThreadPool(ThreaderTask task, int maxThreads) throws InvalidInputException {
		if (maxThreads < 0)
			throw new InvalidInputException(unnamed.h.k(""));
		this.task = task;
		this.maxThreads = maxThreads;
		this.activeCount = 0;
		this.threadCounter = 0;
	}

	/**
	 * Sends the job to the thread launcher for processing. Once submitted, the
	 * job is to be excuted right away when resources are available. This method
	 * blocks if the maximum number of threads has been reached until one of
	 * them has finished its work and freed itself.
	 * 
	 * If the maximum number of threads is zero then the job is run and we wait
	 * for it to complete.
	 **/
	public void submit(TaskBase j) {
		if (maxThreads == 0) {
			task.runInADifferentThread(j);
			return;
		}
		do {
			if (activeCount < maxThreads) {
				startThread(j);
				return;
			}
			try {
				Thread.sleep(500); 
			} catch (InterruptedException e) {
				// This should not occur
			}
		} while (true);
	}

	/**
	 * Waits for the completion of all running threads.
	 * 
	 * @param timeout
	 *            This is the time out value in milliseconds. Zero or less
	 *            waits without limit.
	 */
	public void waitForCompletion(long timeout) {
		long begin = System.currentTimeMillis();
		LoggingFW.log(10000, loggerName, unnamed.h.k(""));
		while (activeCount > 0) {
			try {
				Thread.sleep(500);
				if (timeout > 0)
					if (System.currentTimeMillis() > begin + timeout) {
						LoggingFW.log(30000, this, unnamed.h.k("") + TGlob.formatTimeWithUnits(timeout) + unnamed.h.k(""));
						break;
					}
			} catch (InterruptedException e) {
				// This should not occur
			}
		}
		LoggingFW.log(10000, loggerName, unnamed.h.k("") + TGlob.formatTimeWithUnits(System.currentTimeMillis() - begin));
	}

	/**
	 * @return Returns the activeCount.
	 */
	public int getActiveCount() {
		return activeCount;
	}

	/**
	 * @param namePrefix Sets the namePrefix.
	 */
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * @return Returns the namePrefix.
	 */
	public String getNamePrefix() {
		return namePrefix;
	}
}

/*
 * Runs a list of registered ScheduledTask objects one after another, either on demand through
 * runOnce or runTasks, or once per interval from a background thread that the private constructor
 * starts when getInstance first builds the single instance. addTask, register and removeTask edit
 * the shared Vector that runTasks walks by index. The worker thread and runTasks write the timing
 * and state fields, which the getters and awaitIdle read from other threads. Setting paused makes
 * the worker skip whole cycles while it keeps sleeping and waking.
 */
package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * <p>
 * Schedules and runs registered tasks periodically on a background worker
 * thread.
 * </p>
 */
public class TaskScheduler {

	private static final String EMPTY = "";

	public static final int STOPPED = 0;
	public static final int RUNNING = 1;

	private Vector<ScheduledTask> tasks = new Vector<ScheduledTask>(10);

	private static TaskScheduler instance = null;

	/**
	 * Shared by all instances and read by the worker before each sleep, so a change from
	 * setIntervalMinutes applies from the next cycle, not to the sleep already in progress; the
	 * default is 60000 ms.
	 */
	static int intervalMillis = 1000*60;

    long lastStart;
    long lastDuration;
    long maxDuration;
    long maxDurationStart;
    long nextRunTime;
    private int state;
    boolean paused;


	/**
	 * Set the interval to run the scheduler at in minutes.
	 *
	 * @param intervalMinutes The interval in minutes
	 */
	public static void setIntervalMinutes(int intervalMinutes) {
		// Computed in int arithmetic: 5 minutes gives 5*60*1000 = 300000 ms, and any value above
		// 35791 minutes overflows and wraps.
		intervalMillis = intervalMinutes * 60 * 1000;
	}

    /**
     * Runs the tasks on the caller's thread without a force flag; unlike a worker cycle it does
     * not update lastStart, lastDuration or maxDuration.
     */
    public void runOnce() {
        LoggingFW.log(20000, this, StringDecoder.decode(""));
        runTasks(false);
        LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

	public long getMaxDuration() {
		return maxDuration;
	}

    private void startWorker() {
        state = STOPPED;
        paused = false;

		// Create & start thread
		Thread workerThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Thread.currentThread().setName( StringDecoder.decode(""));

					// Recorded before the sleep, so getNextRunTime reports when the current sleep
					// is due to end.
					nextRunTime = System.currentTimeMillis() + intervalMillis;

					try {
						// An interrupt only ends the sleep early; the loop carries on to the
						// paused check and a run.
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
						// ignore
					}
					// A paused cycle is logged and skipped, but the loop sleeps again, so clearing
					// paused takes effect at the end of the next interval.
					if (paused) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						continue;
					}
					lastStart = System.currentTimeMillis();
	                runTasks(false);
	                lastDuration = System.currentTimeMillis() - lastStart;

	                // Keeps the longest worker run and when it began: runs of 1200 ms then 800 ms
	                // leave maxDuration at 1200 with the first run's start.
	                if (lastDuration > maxDuration) {
	                    maxDuration = lastDuration;
	                    maxDurationStart = lastStart;
	                }
				}
			}
		}); // thread ending
		workerThread.start();
	}

	/**
	 * The first call creates the instance, and with it starts the worker thread.
	 */
	public static TaskScheduler getInstance() {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		return instance;
	}

	/** The name some callers use for addTask */
	public void register(ScheduledTask task) {
		addTask(task);
	}

	public void addTask(ScheduledTask task) {
		tasks.add(task);
	}

	public String getStatus() {
		String s = state == STOPPED ? StringDecoder.decode("") :  StringDecoder.decode("");
		if (paused) {
			s += StringDecoder.decode("");
		}
		return s;
	}

	public boolean isPaused() {
		return paused;
	}

	public List<String> getTaskNames() {
		List<String> list = new ArrayList<String>(tasks.size());
		for (int i = 0; i < tasks.size(); i++) {
			list.add(tasks.get(i).getScheduledTaskName());
		}
		return list;
	}

	public int getState() {
		return state;
	}

	public long getMaxDurationStart() {
		return maxDurationStart;
	}

	public int getIntervalMillis() {
		return intervalMillis;
	}

	public long getLastDuration() {
		return lastDuration;
	}

	public void removeTask(ScheduledTask task) {
		tasks.remove(task);
	}

	public long getNextRunTime() {
		return nextRunTime;
	}

	private TaskScheduler() {
		startWorker();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public long getLastStart() {
		return lastStart;
	}

	/**
	 * Returns true at once when no run is in progress; otherwise polls every 200 ms. With
	 * maxMillis 500 the checks fall near 0, 200, 400 and 600 ms, and at 600 it returns false if a
	 * run is still going. An interrupt is swallowed and polling goes on.
	 */
	public boolean awaitIdle(long maxMillis) {
		if (state != RUNNING) {
			return true;
		}

		long start = System.currentTimeMillis();

		while (state == RUNNING) {
			try {
				if (System.currentTimeMillis() - start > maxMillis) {
					return false;
				}

				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
		}

		return true;
	}

    /**
     * Synchronized, so a worker cycle and a runOnce or forced call never overlap; a second caller
     * blocks until the first finishes. state stays RUNNING for the whole pass, which is what
     * awaitIdle waits on.
     */
    public synchronized void runTasks(boolean force) {

        // A forced run is dropped entirely when this system property is set; unforced runs ignore
        // it.
        if (System.getProperty( StringDecoder.decode("")) != null && force) {
            return;
        }

        state = RUNNING;
        LoggingFW.log(10000, "",  StringDecoder.decode(""));

        // tasks.size() is re-read on every pass, so a task added mid-run is reached in the same
        // pass; null entries are skipped.
        for (int i = 0; i < tasks.size(); i++) {
            // Each task has its own try, so any Throwable from one task is logged and the loop
            // moves on to the next.
            try {
                ScheduledTask task = (ScheduledTask) tasks.get(i);
                if (task == null) {
                    continue;
                }

                if (force) {
                    LoggingFW.log(20000, this,  StringDecoder.decode("") + task.getScheduledTaskName()
                            +  StringDecoder.decode(""));
                }
                LoggingFW.log(10000, "",  StringDecoder.decode("")
                        + task.getScheduledTaskName());
                task.runScheduledTask(force);
                LoggingFW.log(10000, "",  StringDecoder.decode("")
                        + task.getScheduledTaskName());
            } catch (Throwable t) {
                LoggingFW.log(40000, this,  StringDecoder.decode("")
                        + t.getMessage(), t);
            }
        }

        state = STOPPED;
    }

}

package com.velronia.commons.util.watchdog;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class Watchdog {

	private final static String EMPTY = "";

	public final static int STOPPED = 0, RUNNING = 1;

	private static Watchdog instance = null;

	long lastDuration, longestRun = 0, longestRunStart = 0, lastCheckStart, nextCheckTime;

	/** Paused ot not */
	boolean paused;

	/** Vector of tasks */
	private Vector<ScheduledTask> tasks = new Vector<ScheduledTask>(10);

	/** Interval between checks */
	static int intervalMillis = 1 * 60 * 1000;

	/** Running or stopped */
	private int state;

	/**
	 * Constructor.
	 */
	private Watchdog() {

		// Start the worker thread
		startWorker();
	}

	/**
	 * @param paused
	 *            the paused to set
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Returns the duration of last check
	 * 
	 * @return the lastRunDuration
	 */
	public long getLastDuration() {
		return lastDuration;
	}

	public boolean waitUntilIdle(long timeout) {

		// If we are already idle, nothing to do
		if (state != RUNNING)
			return true;

		// Wait until idle or the timeout
		long start = System.currentTimeMillis();
		while (true) {
			if (state == RUNNING) {
				try {
					if (System.currentTimeMillis() - start > timeout)
						return false;
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// Ignore
				}
			} else
				return true; //System is idle now
		}
	}

	/**
	 * Adds a task
	 * 
	 * @param task
	 *            ScheduledTask
	 */
	public void addTask(ScheduledTask task) {
		tasks.add(task);
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Returns a list of task names
	 * 
	 * @return List<String>
	 */
	public List<String> getTaskNames() {
		List<String> list = new ArrayList<String>(tasks.size());
		for (int i = 0; i < tasks.size(); i++)
			list.add(tasks.get(i).getScheduledTaskName());
		return list;
	}

	/**
	 * Removes a specific task
	 * 
	 * @param task
	 *            ScheduledTask
	 */
	public void removeTask(ScheduledTask task) {
		tasks.remove(task);
	}

	public static Watchdog getInstance() {

		if (instance == null)
			instance = new Watchdog();

		return instance;
	}

	/**
	 * Returns interval in milliseconds
	 * 
	 * @return the interval
	 */
	public int getInterval() {
		return intervalMillis;
	}

	/**
	 * @return the lastCheckStart
	 */
	public long getLastCheckStart() {
		return lastCheckStart;
	}

	/**
	 * Returns the current state of watchdog
	 * 
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns next check time
	 * 
	 * @return the nextCheckTime
	 */
	public long getNextCheckTime() {
		return nextCheckTime;
	}

	/**
	 * Execute all tasks in sequence
	 */
	public synchronized void runAll(boolean force) {

		// Forced runs are skipped while this system property is set
		if (System.getProperty(StringDecoder.decode("")) != null && force == true)
			return;

		// Set state as RUNNING
		state = RUNNING;
		LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));

		for (int i = 0; i < tasks.size(); i++) {
			try {

				// Get the task
				ScheduledTask task = tasks.get(i);

				if (task != null) {

					// Execute it
					if (force)
						LoggingFW.log(20000, this, StringDecoder.decode("") + task.getScheduledTaskName() + StringDecoder.decode(""));

					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + task.getScheduledTaskName());
					task.runScheduledTask(force);
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + task.getScheduledTaskName());
				}
			} catch (Throwable ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
				// Too late to do much
			}
		}

		// Set state as STOPPED
		state = STOPPED;
	}

	/**
	 * Force run all the tasks
	 */
	public void forceRun() {
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		runAll(false);
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}

	/**
	 * Returns status
	 * 
	 * @return String status
	 */
	public String getStatus() {
		String status = (state == STOPPED ? StringDecoder.decode("") : StringDecoder.decode(""));

		if (paused)
			status += StringDecoder.decode("");

		return status;
	}

	/**
	 * Returns the longestRun
	 * 
	 * @return the longestRun
	 */
	public long getLongestRun() {
		return longestRun;
	}

	/**
	 * Return the time when the longest run started
	 * 
	 * @return the longestRunStart
	 */
	public long getLongestRunStart() {
		return longestRunStart;
	}

	/**
	 * Start worker thread
	 */
	private void startWorker() {

		// Set the state
		state = STOPPED;

		// Set pause to false
		paused = false;

		// Create a worker
		WatchdogWorker worker = new WatchdogWorker(this);

		// Start a new thread
		Thread thread = new Thread(worker);
		thread.start();
	}

	/**
	 * Sets the interval between checks.
	 * 
	 * @param minutes
	 *            interval in minutes
	 */
	public static void setInterval(int minutes) {
		intervalMillis = minutes * 60 * 1000;
	}

}

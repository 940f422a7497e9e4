package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * 
 * Runs the registered tasks once the date has changed.
 *
 */

public class EndOfDayRunner {

	private List<EndOfDayTask> tasks = new ArrayList<EndOfDayTask>();
	private static EndOfDayRunner instance = null;
	
	private void runAll() {
		LoggingFW.log(20000, this, StringDecoder.decode("") + tasks.size());
		
		for (int i = 0; i < tasks.size(); i++) {
			try {
				EndOfDayTask task = tasks.get(i);
				LoggingFW.log(20000, this, StringDecoder.decode("") + task.getEodTaskName());
				task.runEndOfDayTask();
			}
			catch (Throwable ne) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ne.getMessage(), ne);
			}
		}
	}
	
	/**
	 * Runs all registered tasks now; errors of a task are logged. 
	 */
	public void runTasks() {
		runAll();
	}
	
	private EndOfDayRunner() {
		startWatcher();
	}
	
	/**
	 * Starts the thread that checks time at intervals to determine if it should run
	 * every single task scheduled. 
	 */
	private void startWatcher() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				String lastDateOfRun;
				String saved = null;
				while (true) {
					lastDateOfRun = FileUtil.getCurrentDate();
					try {
						Thread.sleep((60 * 1000) * 10); // every ten minutes
						saved = FileUtil.getCurrentDate();
						if (!lastDateOfRun.equals(saved)) {
							EndOfDayRunner.this.runAll();
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Adds a task to the run queue. 
	 * @param task
	 */
	public void addTask(EndOfDayTask task) {
		this.tasks.add(task);
	}
	
	/**
	 * Returns instance of EndOfDayRunner. 
	 * @return instance
	 */
	public static EndOfDayRunner getInstance() {
		 if (instance == null){
		 	instance = new EndOfDayRunner();
		 }
		 return instance;
	}
}

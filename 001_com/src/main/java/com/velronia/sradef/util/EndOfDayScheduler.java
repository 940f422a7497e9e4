package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class EndOfDayScheduler {

	private static EndOfDayScheduler instance = null;
	private List<EndOfDayTask> tasks = new ArrayList<EndOfDayTask>();
	
	public static EndOfDayScheduler getInstance() {
		if ( instance == null ) {
			instance = new EndOfDayScheduler();
		}
		return instance;
	}
	
	
	public void addTask( EndOfDayTask t) {
		tasks.add(t);
	}
	
	
	public void triggerEndOfDay() {
		runEndOfDayTasks();
	}
	
	
	
	private void startTimeWatcher() {
		Runnable r = new Runnable() {
			public void run() {
				while (true) {
					String startDate = FileUtil.currentDateString();
					try {
						// sleep for 10 minutes at a time
						Thread.sleep(10 * 60 * 1000);  
					} catch (InterruptedException e) {
						break;
					}
					String endDate = FileUtil.currentDateString();
					if ( ! startDate.equals(endDate)) {
						EndOfDayScheduler.this.runEndOfDayTasks();
					}
				}
			}
		};
		new Thread(r).start();
	}
	

	private void runEndOfDayTasks() {
		LoggingFW.log(20000, this, StringDecoder.decode("") + tasks.size());
		for ( int i = 0 ; i< tasks.size(); i+=1 ) {
			try { 
				EndOfDayTask task = tasks.get(i);
				LoggingFW.log(20000, this, StringDecoder.decode("") + task.getEodTaskName());
				task.runEndOfDayTask();
			}
			catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			}
		}
	}

	private EndOfDayScheduler() {
		startTimeWatcher();
	}
	
}

/*
 * Keeps one shared list of tasks and runs them in the order they were added, either when
 * runEndOfDayTasks is called or from a background thread that the private constructor starts.
 * Because of this, the first getInstance call both creates the runner and begins watching for a
 * change of date. If one task throws, the error is logged and the loop goes on to the next task.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Runs the registered tasks whenever the date changes.
 */
public class EndOfDayRunner {
	
	/**
	 * Duplicates are kept, so a task added twice runs twice on each pass.
	 */
	private List<EndOfDayTask> endOfDayTasks = new ArrayList<EndOfDayTask>();
	
	private static EndOfDayRunner instance = null;
	
	public void addTask( EndOfDayTask task ) {
		endOfDayTasks.add( task );
	}

	/** Runs all registered tasks */
	public void runEndOfDayTasks() {
		runTasks();
	}

	private void runTasks() {
		LoggingFW.log( 20000, this, StringDecoder.xorDecode("") + endOfDayTasks.size() ); // Log the number of tasks
		// The size is read on each pass, so a task added during a run is picked up by the same
		// run.
		for ( int i = 0; i < endOfDayTasks.size(); i++ ) {
			try {
				EndOfDayTask task = endOfDayTasks.get(i);
				LoggingFW.log( 20000, this, StringDecoder.xorDecode("") + task.getEodTaskName() );
				task.runEndOfDayTask();
			} catch (Throwable t) {
				LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + t.getMessage(), t );
			}
		}
	}
	
	public static EndOfDayRunner getInstance() {
		if( instance == null ) {
			instance = new EndOfDayRunner();
		}
		return instance;
	}
	
	/**
	 * Takes a date stamp, sleeps ten minutes (1000*60*10 = 600000 ms) and takes another; if they
	 * differ, all tasks run. The loop has no other exit, so the thread stops only when it is
	 * interrupted.
	 */
	private void startDateWatcher() {
		Runnable runner = new Runnable() {
			public void run() {
				String stamp1, stamp2;
				while( true ) {
					stamp1 = CommonUtil.getDateStamp();
					try {
						Thread.sleep(1000*60*10);
					} catch (InterruptedException e) {
						return;
					}
					stamp2 = CommonUtil.getDateStamp();
					if( ! stamp1.equals(stamp2) ) {
						runTasks();
					}
				}
			}
		};
		new Thread( runner ).start();
	}

	private EndOfDayRunner() {
		super();
		// Start a thread that looks for a date change every 10 minutes
		startDateWatcher();
	}
}

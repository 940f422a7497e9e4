package com.velronia.commons.util;

import com.velronia.commons.callback.TransferJob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Registry of pending tasks that can be retried together.
 *
 */
public class TaskRegistry {
	
	private static TaskRegistry instance = null;
	
	private Vector<TransferJob> tasks = new Vector<TransferJob>(29);
	
	public TransferJob getTask(int index) {
		return tasks.get(index);
	}
	
	/**
	 * Private constructor protects this from creating new instances. Use getInstance()
	 */
	private TaskRegistry() {}
	
	public static TaskRegistry getInstance() {
	  if (instance == null) {
		  instance = new TaskRegistry();
	  }	  
	  return instance;
	}
	
	public List<TransferJob> getTasks() {
		return tasks;
	}
	
	public void addTask (TransferJob task) {
		tasks.add(task);		
	}
	
	public void removeTask (TransferJob task) {
		tasks.remove(task);	
	}
	
	/**
	 * Retries every registered task. A failing task is logged and the remaining tasks still run.
	 */
	public void runAll() {
		
		for (int i = 0; i < tasks.size(); i++) {
			try {
				TransferJob task = tasks.get(i);
				
				task.retry();
				
			} catch (Exception ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+ ex.getMessage(), ex);
	    	}    	
		}
	}

}

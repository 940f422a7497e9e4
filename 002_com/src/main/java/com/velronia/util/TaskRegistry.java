/*
 * Process-wide list of CacheEntry tasks reached through getInstance, which creates the single
 * instance on its first call.
 */
package com.velronia.util;

import com.velronia.task.CacheEntry;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class TaskRegistry{

	private static TaskRegistry instance = null;
	
	private Vector<CacheEntry> tasks;
	
	private TaskRegistry() {
		tasks = new Vector<CacheEntry>(29);
	}
	
	/**
	 * Returns the live Vector, so changes made by callers alter the registry itself.
	 */
	public List<CacheEntry> getTasks(){
		return this.tasks;
	}
	
	public static TaskRegistry getInstance(){
		if(instance==null){
			instance = new TaskRegistry();
		}
		return instance;	
	}
	
	public void addTask(CacheEntry task){
		tasks.add(task);
	}
	
	/**
	 * Touches each task in insertion order. An exception from one task is logged and the loop
	 * moves on.
	 */
	public void runAll(){
		for(int i = 0; i< tasks.size(); i++){
			try{
				CacheEntry ce =tasks.get(i);
				ce.touch();
			}catch(Exception ex){
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
			}
		}
	}
	
	public CacheEntry getTask(int index){
		return tasks.get(index);
	}
	
	public void removeTask(CacheEntry task){
		tasks.remove(task);
	}	

}

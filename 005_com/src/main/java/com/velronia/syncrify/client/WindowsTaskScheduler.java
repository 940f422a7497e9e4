/*
 * A lazily created singleton that exposes native task-scheduler functions and getters for task
 * fields. A static initializer chooses one of two native libraries by comparing a lowercased
 * system property with one value. Whether the load worked is recorded in loaded.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class WindowsTaskScheduler {
	protected String taskName;
	protected String taskFolder;
	protected String taskUser;
	protected String taskCommand;
	private static boolean loaded = false;
	protected String taskSchedule;
	protected String taskTime;
	protected String taskArguments;
	private static final String EMPTY = "";
	
	public native boolean execute(String command);
	public native boolean getTaskInfo(String taskName);
	public native boolean addTask(String name, String user, String command, String arguments);
	public String getSchedule() {
		return this.taskSchedule;
	}
	
	/**
	 * Creates the single instance on the first call; the private constructor keeps other classes
	 * from creating more.
	 */
	public static WindowsTaskScheduler getInstance() {
		if (instance == null) {
			instance = new WindowsTaskScheduler();
		}
		return instance;
	}
	
	private static WindowsTaskScheduler instance = null;
	private WindowsTaskScheduler() {
		
	}
	
	public String getUser() {
		return this.taskUser;
	}
	public native String editTask(String taskName);
	/**
	 * Reports the result of the static load; when it is false, calling any native method throws
	 * UnsatisfiedLinkError.
	 */
	public boolean isLoaded() {
		return loaded;
	}
	public native boolean deleteTask(String taskName);  
	public String getCommand() {
		return taskCommand;
	}
	public String getTime() {
		return this.taskTime;
	}
	public String getFolder() {
		return this.taskFolder;
	}
	public String getArguments() {
		return this.taskArguments;
	}

	public native boolean taskExists(String taskName);
	public native String sayHello(String s);
	public String getName() {
		return this.taskName;
	}
	
	static {
		boolean _64Bit = false;
		
		// Lowercasing the property first makes the comparison ignore case.
		if (System.getProperty(StringDecoder.xorDecode("")).toLowerCase().equals(StringDecoder.xorDecode(""))) {
			_64Bit = true;
		} else {
			_64Bit = false;
		}
		
		try {
			if (_64Bit) {
				System.loadLibrary(StringDecoder.xorDecode(""));
			} else {
				System.loadLibrary(StringDecoder.xorDecode(""));
			}
			loaded = true;
		} catch (UnsatisfiedLinkError ex) {
			LoggingFW.log(40000, EMPTY,new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
			loaded = false;
		}
		
	}

}

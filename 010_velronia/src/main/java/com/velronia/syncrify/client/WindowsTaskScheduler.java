/*
 * Wraps a native task-scheduling library behind a lazily created single instance. The static block
 * loads one of two native libraries, chosen by comparing a lowercased system property to a fixed
 * string, and records the outcome in loaded. A load failure is only logged, so callers should
 * check isLoaded before using the native methods, which throw UnsatisfiedLinkError when no library
 * is bound.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class WindowsTaskScheduler {
	private static final String EMPTY_STRING = "";

	protected String scriptPath;
	protected String taskName;
	protected String taskState;
	protected String outputPath;
	protected String errorMessage;
	protected String reportPath;
	protected String logPath;

	/**
	 * Static, so it reflects the single library load attempted when the class was initialised.
	 */
	static private boolean loaded = false;
	static {
		String osName = System.getProperty(StringDecoder.decode("")).toLowerCase();
		boolean is64bit = false;
		if (osName.toLowerCase().equals(StringDecoder.decode("")))
			is64bit = true;
		
		try {
			if (is64bit)
				System.loadLibrary (StringDecoder.decode(""));
			else 
				System.loadLibrary (StringDecoder.decode(""));
			loaded = true;
		}
		// Failure to load is logged and not rethrown
		catch (UnsatisfiedLinkError e) {
			LoggingFW.log(40000, EMPTY_STRING, StringDecoder.decode("") + e.getMessage());
			loaded = false;
		}
	}
	
	public native boolean execute(String commandLine);
	public native String editTask(String taskName);
	public native boolean addTask(String taskName, String scriptPath, String outputPath, String reportPath);
	public native boolean deleteTask(String taskName);
	public native boolean taskExists(String taskName);
	public native boolean getTaskInfo(String taskName);
	public native String sayHello(String name);

	// ----------------------------------------------------------------------------------
	// Singleton pattern
	// ----------------------------------------------------------------------------------
	static private WindowsTaskScheduler instance = null;
	/**
	 * Creates the instance on the first call and returns that same one afterwards; the private
	 * constructor makes this the only way to obtain it.
	 */
	public static WindowsTaskScheduler getInstance() {
		if(instance == null)
			instance = new WindowsTaskScheduler();
		return instance;
	}		// get instance
	private WindowsTaskScheduler () {}
	
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getLogPath () {
		return logPath;
	}

	public String getOutputPath () {
		return outputPath;
	}
	
	public String getReportPath () {
		return reportPath;
	}
	
	public String getScriptPath() {
		return scriptPath;
	}
	
	public String getTaskName() {
		return taskName;
	}

	public String getTaskState() {
		return taskState;
	}
	
	public boolean isLoaded() {
		return loaded;
	}

}

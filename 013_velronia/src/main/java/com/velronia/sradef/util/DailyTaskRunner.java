package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class executes the registered tasks at the end of the day. That is, when the IP address for the host changes.
 * 
 */
public final class DailyTaskRunner
{
	private static DailyTaskRunner instance = null;
	List tasks = new ArrayList();

	private DailyTaskRunner()
	{
		// Polling starts on the first getInstance call, because the watcher thread starts in the
		// constructor.
		IpChangeWatcher watcher = new IpChangeWatcher(this);
		new Thread(watcher).start();
	}	
	
	public static DailyTaskRunner getInstance()
	{
		if( instance == null )
		{
			instance = new DailyTaskRunner();
		}
		
		return instance;
	}
	
	public final void addTask(EndOfDayTask task)
	{
		// Tasks cannot be removed, and a task added twice runs twice.
		tasks.add(task);
	}
	
}

package com.velronia.sradef.util;

/**
 * This interface is used in conjunction with DailyTaskRunner class. The client subsystems register an EndOfDayTask class instance, which is called at the end of the day.
 * 
 */
public interface EndOfDayTask
{
	/**
	 * Called on the watcher thread, one task after another, so a slow task delays those after it.
	 */
	public default void runEndOfDay() { runEndOfDayTask(); }

	/** The same call under the name 001's tasks implement; a task implements one of the two. */
	public default void runEndOfDayTask() { runEndOfDay(); }

	public default String getEodTaskName() { return getClass().getName(); }
}

package com.velronia.sradef.backup;

/** A job PeriodicTaskRunner runs once a period: its name (for the log) and its work. Written from its callers. */
public interface Task {

	String getName();

	void execute();
}

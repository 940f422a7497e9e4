package com.velronia.commons.util.pool;

/**
 * <br><br>Interface name: Task
 * <br>Thread safe: N/A
 * <br>Mutable: N/A
 * <br>Description: Encapsulates a task that can be executed within a thread.
 * <br>
 */
public interface Task {
	/**
	 * Perform some task.
	 */
	public void execute();
}

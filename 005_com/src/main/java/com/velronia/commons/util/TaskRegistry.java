/*
 * Keeps one process-wide list of ClientSession objects and starts them all on demand. runAll works
 * in insertion order and logs any exception from start, so one failing session doesn't stop the
 * rest.
 */
package com.velronia.commons.util;

import com.velronia.commons.callbacks.ClientSession;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;
import java.util.Vector;

public class TaskRegistry {

	private Vector<ClientSession> tasks = new Vector<ClientSession>(29);

	private static TaskRegistry instance = null;

	/**
	 * Returns the live Vector, so changes made through it alter the registry itself.
	 */
	public List<ClientSession> getTasks() {
		return tasks;
	}

	public void removeTask(ClientSession task) {

		tasks.remove(task);
	}

	private TaskRegistry() {

	}

	public static TaskRegistry getInstance() {

		if (instance == null){
			instance = new TaskRegistry();
		}
		return instance;
	}


	public void addTask(ClientSession task) {

		tasks.add(task);
	}

	public void runAll() {

		for(int i=0; i<tasks.size(); i++) {

			try {

				tasks.get(i).start();
			}catch(Exception e) {

				LoggingFW.log(40000, this, unnamed.F.c("") + e.getMessage(), e);
			}
		}
	}

	public ClientSession getTask(int index) {
		return tasks.get(index);
	}


}

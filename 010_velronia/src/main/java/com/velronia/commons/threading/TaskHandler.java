package com.velronia.commons.threading;

import com.velronia.commons.util.ThreadInfo2;

/**
 * Does the work of one task that a {@link com.velronia.commons.util.ThreadRunner} hands on, on one of its threads.
 */
public interface TaskHandler {

	void handle(ThreadInfo2 task);
}

/*
 * Submits 50 tasks to a ThreadRunner capped at five threads, using the test itself as the handler,
 * then waits with no time limit. Each handle call prints the thread name, active count, task index
 * and submit time before and after a random sleep, and compares the thread name after its first
 * character with the task index.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.threading.TaskHandler;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ThreadRunnerTest extends TestCase implements TaskHandler {

	private ThreadRunner pool;

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testThreadPool() {
		try {
			pool = new ThreadRunner(this, 5);
		} catch (InvalidInputException e1) {
			e1.printStackTrace();
			return;
		}

		// With a cap of five, the sixth submit blocks until a running task finishes.
		for (int i = 0; i < 50; i++) {
			ThreadInfo2 info = new ThreadRunnerTestTask(this);
			((ThreadRunnerTestTask) info).startTime = System.currentTimeMillis();
			pool.submit(info);

		}
		
		System.out.println( StringDecoder.decode(""));
		// Passing -1 means no time limit, since only positive values are checked.
		pool.waitForThreads(-1);
		System.out.println( StringDecoder.decode(""));
	}

	@Override
	public void handle(ThreadInfo2 task) {
		// The cast only checks the type; the variable stays ThreadInfo2, so the later casts are
		// still needed.
		task = (ThreadRunnerTestTask) task;
			
		System.out.println(new StringBuilder(   StringDecoder.decode(""))
				.append(Thread.currentThread().getName())
				.append(StringDecoder.decode(""))
				.append(pool.getActiveCount())
				.append(StringDecoder.decode(""))
				.append(((ThreadRunnerTestTask) task).index).append(
						StringDecoder.decode(""))
				.append(((ThreadRunnerTestTask) task).startTime).append(
						StringDecoder.decode(""))
				.toString());
		
		try {
			int i = Integer.parseInt(Thread.currentThread().getName()
					.substring(1));
			assertEquals(i, (((ThreadRunnerTestTask) task).index));
			// The random one-to-five-second sleep keeps tasks overlapping, so the five-thread cap
			// is actually reached.
			Thread.sleep(FileUtil.randomInt(1000, 5000));
		} catch (InterruptedException e1) {
		}

		System.out.println(new StringBuilder(   StringDecoder.decode(""))
				.append(Thread.currentThread().getName())
				.append(StringDecoder.decode(""))
				.append(pool.getActiveCount())
				.append(StringDecoder.decode(""))
				.append(((ThreadRunnerTestTask) task).index).append(
						StringDecoder.decode(""))
				.append(((ThreadRunnerTestTask) task).startTime).append(
						StringDecoder.decode(""))
				.toString());

	}
}

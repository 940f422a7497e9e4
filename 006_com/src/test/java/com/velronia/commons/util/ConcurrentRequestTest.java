/*
 * Queues fifty TimedRequest tasks on a ThreadPool that reports each task back through handle.
 * There the test checks that the task's value matches the number in the running thread's name,
 * sleeps to keep the worker busy, and prints the active count before and after.
 */
package com.velronia.commons.util;

import com.velronia.commons.callback.ResultHandler;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ConcurrentRequestTest extends TestCase implements ResultHandler {

	// ~ Instance fields
	// ===========================================================================================
	private ThreadPool pool;
	// ~ Methods
	// ====================================================================================================

	/**
	 * We will run concurrent requests using a thread pool here
	 */
	public void runConcurrentTest() {
		try {
			// The test registers itself as the result handler; if pool creation fails, the stack
			// trace is printed and the run ends without queuing any task.
			pool = new ThreadPool(this, 5);
		} catch (InvalidInputException e) {
			e.printStackTrace();
			return;
		}

		for (int i = 0; i < 50; i++) {
			TimedRequest r1 = new TimedRequest(this);
			// startTime is set before execute, so it records when the task was queued, not when
			// handling began.
			r1.startTime = System.currentTimeMillis();
			pool.execute(r1);
		}
		System.out.println(StringDecoder.decode(""));
		// The final message prints only after waitForCompletion returns.
		pool.waitForCompletion(-1L);
		System.out.println(StringDecoder.decode(""));
	}

	// ~ Methods
	// ================================================================================================

	/**
	 * @see com.velronia.commons.callback.ResultHandler#handle(com.velronia.commons.util.ThreadValueHolder)
	 */
	@Override
	public void handle(ThreadValueHolder holder) {
		// Only TimedRequest tasks are queued, so this cast holds; any other holder type would
		// throw ClassCastException.
		TimedRequest req = (TimedRequest) holder;
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName())
				.append(StringDecoder.decode("")).append(pool.getActiveCount()).append(StringDecoder.decode(""))
				.append(req.value).append(StringDecoder.decode("")).append(req.startTime)
				.append(StringDecoder.decode("")).toString());
		// The thread name minus its first character must parse as an int equal to req.value; for
		// example a thread named "T3" must carry value 3. Any other name shape throws
		// NumberFormatException here.
		assertEquals(Integer.parseInt(Thread.currentThread().getName().substring(1)), req.value);
		try {
			// A random pause of 1000 to 5000 milliseconds keeps this worker busy while other tasks
			// wait; an interrupt just ends the pause early.
			int sleep = FileUtils.randomInt(1000,5000);
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			// Do nothing
		}
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName())
				.append(StringDecoder.decode("")).append(pool.getActiveCount()).append(StringDecoder.decode(""))
				.append(req.value).append(StringDecoder.decode("")).append(req.startTime)
				.append(StringDecoder.decode("")).toString());
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}

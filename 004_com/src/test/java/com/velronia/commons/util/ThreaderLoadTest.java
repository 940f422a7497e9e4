/*
 * Acts as its own ThreaderTask: runStressTest builds a SyncrifyThreader with five workers, submits
 * fifty TimedJob objects stamped with their creation time, and waits for them. Each callback
 * prints the worker name, the pool's active count, and the job's count and start time. It then
 * sleeps for TGlob.getARandomInt(1000, 5000) milliseconds and prints again. JUnit 3 runs only
 * methods whose names start with test, so runStressTest must be called directly.
 */
package com.velronia.commons.util;

import com.velronia.commons.contract.ThreaderTask;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ThreaderLoadTest extends TestCase implements ThreaderTask {
	
	/**
	 * Set in runStressTest before any job is submitted; callbacks read it for the active count.
	 */
	private SyncrifyThreader taskPool;

	/** Job submitted to the pool, remembering when it was created. */
	class TimedJob extends ThreadJob {
		long startTime;
	}

	@Override
	public void runInADifferentThread(ThreadJob task) {		
		int count = ((TimedJob)task).count;
		long startTime = ((TimedJob)task).startTime;

		System.out.println(
				new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName())
				.append(StringDecoder.decode("")).append(taskPool.getActiveCount())
				.append(StringDecoder.decode("")).append(count)
				.append(StringDecoder.decode("")).append(startTime)
				.append("").toString());
		
		try {
			// The worker's thread name, minus its first character, must parse as the job's count;
			// otherwise assertEquals fails or parseInt throws NumberFormatException inside the
			// worker thread.
			assertEquals(Integer.parseInt(Thread.currentThread().getName().substring(1)),count);
		    long random = TGlob.getARandomInt(1000, 5000);
			Thread.sleep(random);
		} catch (InterruptedException ie) {}
		System.out.println(
				new StringBuilder(StringDecoder.decode("")).append(Thread.currentThread().getName())
				.append(StringDecoder.decode("")).append(taskPool.getActiveCount())
				.append(StringDecoder.decode("")).append(count)
				.append(StringDecoder.decode("")).append(startTime)
				.append("").toString());
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void runStressTest() {
		int nThreads = 5;
		int cycles = 50;
		try {
			this.taskPool = new SyncrifyThreader(this, nThreads);
		} catch (InvalidInputException ie) {
			ie.printStackTrace();
			return;
		}
		
		for (int i = 0; i < cycles; i++) {
			TimedJob task =  new TimedJob();
			task.startTime = System.currentTimeMillis();
			taskPool.submit(task);
		}
		System.out.println(StringDecoder.decode(""));

		taskPool.waitForCompletion(-1L);
		
		System.out.println(StringDecoder.decode(""));
	}

}

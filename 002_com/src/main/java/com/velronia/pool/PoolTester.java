package com.velronia.pool;

import com.velronia.util.FileUtils;

import java.util.Collections;
import java.util.List;

/**
 * Generic pool tester
 */
public class PoolTester {

	/**
	 * Runs the task that uses a worker thread in a pool
	 */
	public void runTask() {

		// Create a callback - what should be done in the other thread?
		PayloadHandler call = new PayloadHandler() {
			@Override
			public void handle(Object obj) {
				pause();
			}
		};

		// Get a handle on the pool
		WorkerPool pool;
		if ((pool = WorkerPool.getInstance()) == null) {
			System.out.println(unnamed.b.g(""));
			return;
		}

		// Acquire a thread from the pool (if any is available)
		WorkerThread th;
		if ((th = (WorkerThread) pool.acquire()) == null) {
			System.out.println(unnamed.b.g(""));
			return;
		}

		// Set a callback
		th.setCallback(call);

		// Set payload - which is an object if any - that'll be handed over to the worker thread
		th.setPayload(null);

		// Let it do the work
		th.interrupt();
	}

	private void pause() {
		try { Thread.sleep(FileUtils.randomBetween(20, 5000)); } catch (InterruptedException ignored) {}
		@SuppressWarnings("unused")
		int j;
		// Throws ArithmeticException when the random number is a multiple of 10
		j = 1 / (FileUtils.randomBetween(2,  1000) % 10);
	}

	public static void main(String[] args) {
		PoolTester tester = new PoolTester();
		tester.runMenu();
		System.exit(0);
	}

	private void runMenu() {
		String input;

		while (!(input = FileUtils.promptInput(unnamed.b.g(""), unnamed.b.g(""))).equals(unnamed.b.g(""))) {

			if (input.equals(unnamed.b.g(""))) {
				System.out.println(unnamed.b.g("") +  WorkerPool.getInstance().getSize());
				System.out.println(unnamed.b.g("") +  WorkerPool.getInstance().countFree());

				List<PooledItem> expired = WorkerPool.getInstance().findExpired(60000);
				Collections.sort(expired);
				for (int i=0; i< expired.size(); i++) {
					PooledItem item = (PooledItem) expired.get(i);
					System.out.println(unnamed.b.g("") + FileUtils.formatTime(item.timestamp) + unnamed.b.g("") + item.toString());
				}

			} else {
				try {
					int j = Integer.parseInt(input);
					for (int i=0; i<j; i++) runTask();
				} catch (NumberFormatException ignored) {
					System.out.println(unnamed.b.g(""));
				}
			}
		}
	}
}

/*
 * Console driver for the worker pool that loops on prompts, either printing pool statistics or
 * starting a given number of tasks. Each task takes a worker from WorkerPool, gives it a callback
 * that sleeps a random time, and wakes it. The worker then runs the callback on its own thread.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

import java.util.Collections;
import java.util.List;

public class PoolStressTest {

	/**
	 * Acquires a worker from the pool and hands it a simulated task.
	 */
	public void runSingleTask() {
		PoolCallback callback = new PoolCallback() {
			@Override
			public void accept(Object result) {
				simulateWork();
			}
		};
		WorkerPool pool = WorkerPool.getInstance();
		PoolWorker worker = null;
		if (pool == null) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		// acquire may wait on the pool and returns null once its retries find no free worker.
		worker = (PoolWorker)pool.acquire();
		if (worker == null) {
			System.out.println(StringDecoder.decode(""));
		}
		worker.setCallback(callback);
		worker.setResult(null);
		// The interrupt ends the worker's wait, so the callback and result have to be set before
		// it.
		worker.interrupt();

	}

	/**
	 * Creates an exception sometimes
	 */
	private void simulateWork() {
		try {
			Thread.sleep(TGlob.getARandomInt(20, 5000));
		} catch (InterruptedException e) {
		}
		// Integer division: for 37 % 10 = 7, 1/7 is 0. A random multiple of ten makes the divisor
		// 0 and throws ArithmeticException, which PoolWorker catches and prints.
		if (1/(TGlob.getARandomInt(2, 1000) % 10) == 0) {
			// Suppose to work only 90% of the time
		}
	}
	
	
	// ********* Development test method 
	public static void main(String[] args) {
		PoolStressTest pst = new PoolStressTest();
		pst.runMenu();
		System.exit(0);
	}
	
	private void runMenu() {
		String input = null;
		while (!(input = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""))).equals(StringDecoder.decode(""))) {
			if (input.equals("")) {
				System.out.println(StringDecoder.decode("") + WorkerPool.getInstance().getSize());
				System.out.println(StringDecoder.decode("") + WorkerPool.getInstance().getAvailableCount());
				// Lists workers still held after 60,000 ms, oldest lastUsed first.
				List<PooledItem> items = WorkerPool.getInstance().getExpiredItems(1000 * 60);
				Collections.sort(items);
				int count = 0;
				while(count < items.size()) {
					PooledItem item = items.get(count);
					count ++;
					System.out.println(StringDecoder.decode("") + TGlob.formatDate(item.lastUsed) + StringDecoder.decode("") + item.toString());
				}
			} else {
				try {
					int len = Integer.parseInt(input);
					int ind = 0;
					while (ind < len) {
						ind ++;
						runSingleTask();
					}
				} catch (NumberFormatException nfe) {
					System.out.println(StringDecoder.decode(""));
				}
			}
		}
	}

}

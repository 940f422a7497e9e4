/*
 * Interactive console driver for WorkerPool: one command prints the pool size, the idle count and
 * the long-busy workers, and a number submits that many tasks. Each task borrows a WorkerThread,
 * gives it a callback that sleeps randomly, then wakes it by interrupting.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.FileUtils;
import unnamed.StringDecoder;

import java.util.Collections;
import java.util.List;

public class PoolTester {

	public static void main(String[] args) {
		PoolTester pt = new PoolTester();
		pt.runCommandLoop();
		System.exit(0);
	}

	private void runCommandLoop() {
		while (true) {
			String line = FileUtils.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			if (line.equals(StringDecoder.decode(""))) break;
			
			if (line.equals(StringDecoder.decode(""))) {
				System.out.println(StringDecoder.decode("") + WorkerPool.getInstance().size());
				System.out.println(StringDecoder.decode("") + WorkerPool.getInstance().countIdle());
				// 60000 ms is one minute, so this lists workers still borrowed more than a minute
				// after their last timestamp.
				List<PoolEntry> expired = WorkerPool.getInstance().listExpired(60000L);
				// Sorts by PoolEntry.compareTo, so the oldest timestamps print first.
				Collections.sort(expired);
				for (int i=0;i<expired.size();++i) {
					PoolEntry entry = expired.get(i);
					System.out.println(StringDecoder.decode("") + FileUtils.formatTime(entry.timestamp) + StringDecoder.decode("") + entry.toString());
				}
				continue;
			}
			int tasks = 0;
			try {
				// A zero or negative count submits nothing; non-numeric input prints a message and
				// prompts again.
				tasks = Integer.parseInt(line);
			} catch (NumberFormatException nfe) {
				System.out.println(StringDecoder.decode(""));
				continue;
			}
			for (int i=0;i<tasks;i++) {
				submitTask();
			}
		}
	}

	public void submitTask() {
		Callback cb = new Callback() {
			@Override
			public void onResult(Object arg) {
				// The task itself: pause for a while
				pauseBriefly();
			}
		};

		WorkerPool pool = WorkerPool.getInstance();
		if (pool == null) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		// After its retries, borrow returns null when every worker up to the pool's maxSize stays
		// busy.
		WorkerThread wt = (WorkerThread) pool.borrow();
		if (wt == null) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		wt.setCallback(cb);
		// Callback and argument are set before the interrupt because the worker reads them only
		// after it wakes.
		wt.setArgument(null);
		// Wake the worker so it runs the callback
		wt.interrupt();
	}

	private void pauseBriefly() {
		try {
			// Sleep for a random time
			Thread.sleep(FileUtils.randomInt(20, 5000));
		} catch (InterruptedException e) {
		}

		// Divides by zero now and then. The worker thread should handle it
		int k = 1 / (FileUtils.randomInt(2, 1000) % 10);
	}
}

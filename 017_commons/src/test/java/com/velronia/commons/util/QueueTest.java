/*
 * Stress-tests Queue with two threads that push random strings only when they are absent, several
 * threads that drain the queue at staggered times, and a thread that prints the size and push
 * count. No assertions are made; the results are read from the console.
 */
package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class QueueTest extends TestCase {

	/**
	 * Incremented by both adder threads and read by the printing thread.
	 */
	int totalAdded = 0;

	private void addIfMissing(final Queue<String> q, final List<String> data) {
		final Runnable task = new Runnable() {
			public void run() {
				for (final String oneData : data) {
					// The check and the push are separate calls, and the 15 ms sleep between them
					// lets the other threads run in that gap.
					if (!doesQueueContain(q, oneData)) {
						TGlob.sleep(15);
						q.push(oneData);
						totalAdded++;
					}
				}
			}
		};
		new Thread(task).start();
	}

	private boolean doesQueueContain(final Queue<String> q, final String queuedJob) {

		// Any Throwable from contains is printed and treated as "absent", so the adder pushes the
		// string anyway.
		try {
			return q.contains(queuedJob);
		} catch (final Throwable t) {
			System.err.println("Exception: " + t.getClass().getName() + " caught. Message: " + t.getMessage());
			t.printStackTrace();
		}

		return false;
	}

	private void flushQueue(final Queue<String> q, final int sleepFor) {
		final Runnable task = new Runnable() {
			public void run() {
				TGlob.sleep(sleepFor);
				// If another drainer empties the queue between isEmpty and pop, pop throws and
				// this thread ends.
				while (!q.isEmpty()) {
					q.pop();
				}
			}
		};
		new Thread(task).start();
	}

	private List<String> getRandomStrings(final int quantity) {
		final List<String> answer = new ArrayList<String>();

		for (int i = 0; i < quantity; i++) {
			answer.add(TGlob.getARandomString(10));
		}

		return answer;
	}

	private void printQueueSize(final Queue<String> q) {
		final Runnable task = new Runnable() {
			public void run() {
				// 130 reports, 1500 ms apart, cover about 195 s.
				for (int i = 0; i < 130; i++) {
					TGlob.sleep(1500);
					System.out.println(i + ") Queue size: " + q.size() + ", total: " + totalAdded);
				}
			}
		};
		new Thread(task).start();
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testQueue() {

		Queue<String> q = new Queue<String>();
		q.push("Hello");
		q.push("World");

		// With no delay, this drainer removes the two seeded items almost at once, racing the
		// adders.
		flushQueue(q, 0);
		// Each adder handles 10000 strings; at 15 ms per push it runs for at least 150 s if every
		// string is pushed.
		List<String> data = getRandomStrings(10000);
		List<String> data2 = getRandomStrings(10000);

		addIfMissing(q, data);
		addIfMissing(q, data2);

		flushQueue(q, 5 * 1000);
		flushQueue(q, 15 * 1000);
		flushQueue(q, 20 * 1000);
		flushQueue(q, 25 * 1000);
		flushQueue(q, 30 * 1000);
		flushQueue(q, 35 * 1000);
		flushQueue(q, 40 * 1000);
		flushQueue(q, 45 * 1000);
		flushQueue(q, 50 * 1000);
		flushQueue(q, 55 * 1000);
		flushQueue(q, 60 * 1000);

		printQueueSize(q);
		TGlob.readLine();
	}
}

/*
 * Exercises ReportsManager from three threads at once. Each thread runs the same Runnable, which
 * fetches the current collector for mode 1, prints its user email count and sets a distinct bit
 * (1, 2 or 4) in the shared flags field, chosen by its thread name. The main thread starts all
 * three threads and then polls every three seconds until flags equals 7.
 */
package com.velronia.xeams.rulesengine.reports;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ReportCollectorTest {
	int flags = 0;

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testConcurrentCollection() {
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// All three threads reach this call at about the same time, so
				// getCurrentCollector(1) is entered concurrently.
				ReportCollector collector = ReportsManager.getInstance().getCurrentCollector(1);
				System.out.println( Thread.currentThread().getName() + StringDecoder.decode("") + collector.getAllUserEmails().size() );
				if (Thread.currentThread().getName().equals(StringDecoder.decode("")))
					flags = flags | 1;
				if (Thread.currentThread().getName().equals(StringDecoder.decode("")))
					flags = flags | 2;
				if (Thread.currentThread().getName().equals(StringDecoder.decode("")))
					flags = flags | 4;
			}
			
		};
		

		Thread t = new Thread( task );
		t.setName(StringDecoder.decode(""));
		t.start();
		System.out.println(StringDecoder.decode(""));

		Thread t2 = new Thread( task );
		t2.setName(StringDecoder.decode(""));
		t2.start();
		System.out.println(StringDecoder.decode(""));

		Thread t3 = new Thread( task );
		t3.setName(StringDecoder.decode(""));
		t3.start();
		System.out.println(StringDecoder.decode(""));

		// 1 | 2 | 4 = 7, so the loop ends only after every thread has set its bit; there is no
		// timeout.
		while (flags != 7) {				//	Assume 7 for all the 3 threads
			System.out.println(StringDecoder.decode(""));
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				//	Keep polling
			}
		}
		Assert.assertTrue(flags == 7);	//	We wont be here unless flag is set to value 7
		System.out.println(StringDecoder.decode(""));
	}

}

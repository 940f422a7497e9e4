/*
 * Exercises PerformanceTracker with four checkpoints separated by sleeps, prints the entries in
 * insertion order, then logs the sorted report; nothing is asserted.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class PerformanceTrackerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCheckpoints(){
		PerformanceTracker tracker = new PerformanceTracker(StringDecoder.decode(""));
		IoUtil.sleep(1000);
		// Each checkpoint's interval covers the sleep just before it, so with waits of 1000, 500,
		// 1500 and 200 the sorted report lists the third checkpoint first and the fourth last.
		tracker.addCheckpoint(StringDecoder.decode(""));
		IoUtil.sleep(500);
		tracker.addCheckpoint(StringDecoder.decode(""));
		IoUtil.sleep(1500);
		tracker.addCheckpoint(StringDecoder.decode(""));
		IoUtil.sleep(200);
		tracker.addCheckpoint(StringDecoder.decode(""));
		
		System.out.println(StringDecoder.decode(""));
		for (String str : tracker.getEntries()) {
			System.out.println(str);
		}
		System.out.println(StringDecoder.decode(""));
		
		tracker.logReport();
	}
	
}

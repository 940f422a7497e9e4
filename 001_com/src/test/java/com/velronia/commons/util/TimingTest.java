/*
 * Times Throttle.throttleSafely calls whose start time is backdated and asserts that each finishes
 * within a tolerance of the backdated amount.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TimingTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Determines if we are getting the accuracy that we need or not.
	 */
	public void testTiming() {
		
		
		Logger log = null;
		
		// Enables DEBUG logging with additivity on the log4j logger obtained here before any
		// timing.
		if ((log = Logger.getLogger("")) != null) {
			log.setLevel(Level.DEBUG);
			log.setAdditivity(true);
		}
		
		// 5 * 1024 * 1024 = 5,242,880 per second; the tolerances are in milliseconds.
		long availablePerSecond = 5 * 1024 * 1024;
		long acceptableTolerance = 400;
		
		long offline = System.currentTimeMillis() -700;
		long online = 0;
		int notThrottled7 = 1000000;
		Throttle.throttleSafely(notThrottled7, availablePerSecond, offline);
		
		online = System.currentTimeMillis();
		
		// ms7 is the time past the 700 ms backdate: a call taking 50 ms gives 750 - 700 = 50,
		// which is within 400. At this rate 1,000,000 bytes is about 191 ms, which is less than
		// the backdate.
		long ms7 = Math.abs(online - offline) - 700;
		
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance);
		
		// Backdating by 700000 ms, far beyond what 1,000,000 bytes needs at this rate, checks that
		// a very old start also returns promptly.
		offline = System.currentTimeMillis() - 700000;
		online = 0;
		Throttle.throttleSafely(notThrottled7, availablePerSecond, offline);
		
		online = System.currentTimeMillis();
		
		ms7 = Math.abs(online - offline) - 700000;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance);
		
		
		// With a 200 ms backdate, 1,000,000 bytes still fits, at about 191 ms.
		long myReference = 200;
		offline = System.currentTimeMillis() - myReference;
		online = 0;
		int basedOnMyReferenceNotThrottled = 1000000;

		Throttle.throttleSafely(basedOnMyReferenceNotThrottled, availablePerSecond, offline);
		online = System.currentTimeMillis();
		
		ms7 = Math.abs(online - offline) - myReference;
		
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance);
		

		// 100,000 bytes is about 19 ms at this rate, well under the 200 ms backdate.
		int notThrottledAtAll = 100000;		
		offline = System.currentTimeMillis() - myReference;
		online = 0;

		Throttle.throttleSafely(notThrottledAtAll, availablePerSecond, offline);
		online = System.currentTimeMillis();
		ms7 = Math.abs(online - offline) - myReference;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance);

		// The remaining cases use smaller counts and widen the tolerance by 512, 1024, 10240 and
		// 50 * 1024 ms in turn.
		long lessThan1K = 512;
					
		int negativeButWithAbsolute = 10000;		
		offline = System.currentTimeMillis() - myReference;
		online = 0;

		Throttle.throttleSafely(negativeButWithAbsolute, availablePerSecond, offline);
		online = System.currentTimeMillis();
		ms7 = Math.abs(online - offline) - myReference;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance + lessThan1K);

		int notMeaningOfBytesToTransfer = 5000;
		offline = System.currentTimeMillis() - myReference;
		online = 0;

		Throttle.throttleSafely(notMeaningOfBytesToTransfer, availablePerSecond, offline);
		online = System.currentTimeMillis();
		ms7 = Math.abs(online - offline) - myReference;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance + 1024);

		
		int noMeaningOfReference = 500;
		offline = System.currentTimeMillis() - myReference;
		online = 0;

		Throttle.throttleSafely(noMeaningOfReference, availablePerSecond, offline);
		online = System.currentTimeMillis();
		ms7 = Math.abs(online - offline) - myReference;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance + 10240);

		

		notMeaningOfBytesToTransfer = 100;
		offline = System.currentTimeMillis() - myReference;
		online = 0;

		Throttle.throttleSafely(notMeaningOfBytesToTransfer, availablePerSecond, offline);
		online = System.currentTimeMillis();
		ms7 = Math.abs(online - offline) - myReference;
		assertTrue(StringDecoder.decode("")+ ms7, ms7 < acceptableTolerance + 50 * 1024);
	}
	

}

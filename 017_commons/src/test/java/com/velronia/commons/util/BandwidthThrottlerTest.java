/*
 * Checks BandwidthThrottler.throttle by faking a transfer that started in the past and measuring
 * how long each call blocks. Each case sets startTime to now minus timeToTransfer and calls
 * throttle with 5 MB (5,242,880 bytes, 5120 KB) already sent. It then takes the wall time since
 * startTime minus timeToTransfer as the time spent inside the call, and asserts that this stays
 * under padding plus the case's expectedSleep.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * BandwidthThrottlerTest
 * <p/>
 * Tests the bandwidth throttler class.
 * <p/>
 */
public class BandwidthThrottlerTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
	}

	/**
	 * testThrottle
	 * <p/>
	 * Tests the BandwidthThrottler
	 * <p/>
	 * Location: BandwidthThrottlerTest
	 * </p>
	 */

	public void testThrottle() {

		// Raises the log4j logger that shares the name BandwidthThrottler logs under to DEBUG, so
		// throttle's debug branch builds and logs its message; additivity lets those events reach
		// parent appenders too.
		Logger theLogger = Logger.getLogger("BandwidthThrottler");
		if (theLogger != null) {
			theLogger.setLevel(Level.DEBUG);
			theLogger.setAdditivity(true);
		}


		long transferredSoFar = 5 * 1024 * 1024;
		long timeToTransfer = 200;
		// padding is the overhead in milliseconds allowed on top of any expected sleep.
		long padding = 400;

		timeToTransfer = 700;

		long expectedSleep = 0;

		int requiredBandwidthInKBPS = 1000 * 1000;
		long startTime = System.currentTimeMillis() - timeToTransfer;

		// At 1,000,000 KB/s, 5120 KB moved in 700 ms is about 7,314 KB/s, far below the limit, so
		// throttle returns without sleeping.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		long endTime = System.currentTimeMillis();
		long actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding);

		// Now, let's test with a bigger value of time
		timeToTransfer = 700 * 1000; // 700 seconds
		expectedSleep = 0;
		requiredBandwidthInKBPS = 1000 * 1000;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// Over 700,000 ms the same data averages about 7.3 KB/s, so again no sleep.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding);

		timeToTransfer = 200;
		expectedSleep = 0;
		requiredBandwidthInKBPS = 1000 * 1000;
		startTime = System.currentTimeMillis() - timeToTransfer;

		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding);

		expectedSleep = 0;
		requiredBandwidthInKBPS = 100 * 1000;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// 5120 KB in 200 ms is 25,600 KB/s, under 100,000, so no sleep.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding);


		expectedSleep = 512;
		requiredBandwidthInKBPS = 10 * 1000;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// 25,600 KB/s exceeds 10,000, so throttle sleeps. 10,000 KB/s is 10,240 bytes per ms, so
		// 5,242,880 bytes need 512 ms, and minus the 200 ms already elapsed that leaves 312 ms,
		// within expectedSleep.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding + expectedSleep);


		expectedSleep = 1024;
		requiredBandwidthInKBPS = 5 * 1000;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// 5,000 KB/s is 5,120 bytes per ms, so 1,024 ms are expected and 824 ms are slept.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding + expectedSleep);


		expectedSleep = 10240;
		requiredBandwidthInKBPS = 500;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// 500 KB/s is 512 bytes per ms, so 10,240 ms are expected and about 10,040 ms are slept.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding + expectedSleep);



		expectedSleep = 51200;
		requiredBandwidthInKBPS = 100;
		startTime = System.currentTimeMillis() - timeToTransfer;

		// 100 KB/s truncates to 102 bytes per ms, so about 51,401 ms are expected and the sleep
		// casts down to 51,200 ms, leaving padding to absorb the call overhead.
		BandwidthThrottler.throttle(requiredBandwidthInKBPS, transferredSoFar, startTime);

		endTime = System.currentTimeMillis();
		actual = Math.abs(endTime - startTime) - timeToTransfer;

		assertTrue("Difference: " + actual, actual < padding + expectedSleep);

	}

}

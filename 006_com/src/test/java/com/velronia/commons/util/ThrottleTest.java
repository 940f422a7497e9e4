/*
 * Times RateLimiter.limitRate over a range of limits. Each block backdates the start time, calls
 * limitRate and then checks how much wall time passed beyond the backdated amount.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ThrottleTest extends TestCase {

	public ThrottleTest() {
		super();
	}
	
	public void testThrottling() {
		// Sets this logger to DEBUG and turns on additivity, so log output from the limitRate
		// calls below passes the level filter and also reaches parent appenders.
		Logger logger = Logger.getLogger( "");
		
		if(logger != null) {
			logger.setLevel( Level.DEBUG);
			logger.setAdditivity( true);
		}

		// 5 * 1024 * 1024 = 5,242,880, passed as the max argument on every call.
		long max = 5 * 1024 * 1024; // 5MB max throttling

		long  diff = 700, tolerance = 400;
		long end;
		long diff2 = 200;
		
		long byteRate = 0;
		
		int limit = 1000000;
		// Backdating by diff makes delta (end - startTime - diff) roughly the time spent inside
		// the call. For example, with diff 700 and a call taking 50 ms, end - startTime is about
		// 750, so delta is about 50, which is below the tolerance of 400.
		long startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		long delta = Math.abs(end-startTime) - diff;
		assertTrue( unnamed.I.d("") + delta, delta < tolerance);


		// Same limit, but the start is set 700,000 ms (about 11.7 minutes) in the past.
		diff = 700000L;
		limit = 1000000;
		byteRate = 0;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff;
		assertTrue( unnamed.I.d("") + delta, delta < tolerance);


		diff = 200;
		limit = 1000000;
		byteRate = 0;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff;
		assertTrue( unnamed.I.d("") + delta, delta < tolerance);
		
		
		
		// Only limit changes here, and diff is still 200 from the previous block.
		limit = 100000;
		byteRate = 0;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff;
		assertTrue( unnamed.I.d("") + delta, delta < tolerance);

		
		
		
		
		// From here the allowed delta grows as limit falls: 10000 allows tolerance + 512, 5000
		// allows + 1024, 500 allows + 10240 and 100 allows + 51200 ms.
		diff = 200;
		limit = 10000;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff; // allow +- tolerance
		assertTrue( unnamed.I.d("") + delta, delta < (tolerance + 512));
		
		
		
		
		diff = 200;
		limit = 5000;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff; // allow +- tolerance
		assertTrue( unnamed.I.d("") + delta, delta < (tolerance + 1024));
		
		
		
		diff = 200;
		limit = 500;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff; // allow +- tolerance
		assertTrue( unnamed.I.d("") + delta, delta < (tolerance + 10240));
		
		
		
		diff = 200;
		limit = 100;
		startTime = System.currentTimeMillis()- diff;
		RateLimiter.limitRate(limit, max, startTime);
		
		end = System.currentTimeMillis();
		delta = Math.abs(end-startTime) - diff; // allow +- tolerance
		assertTrue( unnamed.I.d("") + delta, delta < (tolerance + 51200));
	}
	
	/**
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}

/*
 * Checks that Throttle.throttleAdaptive returns within a time bound across eight cases, each using
 * the same 5 MiB byte count with different rates and elapsed times. Each case backdates a start
 * time, makes the call, then measures how far the clock moved beyond the backdated span. It
 * asserts that this overrun stays under a limit.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class ThrottleTest extends TestCase {

	public void testTiming() {

		// Handler for experimental output
		Logger logger = Logger.getLogger(""); //$NON-NLS-1$
		if ( logger != null ) {
			logger.setLevel( Level.DEBUG );
			logger.setAdditivity( true );
		}

		// 5l * 1024 * 1024 is 5,242,880 bytes. It stays fixed in every case, so only the rate and
		// elapsed time vary.
		long numBytes = 5l * 1024 * 1024;
		long maxPauseTime = 400;

		// TESTSET 1
		long elapsed = 700;
		int rate = 1000000;
		// Backdating the start by elapsed makes the call see 700 ms as already spent without the
		// test waiting for it.
		long createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		// Subtracting elapsed leaves only the milliseconds spent in and around the call. For
		// example, 700 elapsed plus 150 spent gives 150, which passes against 400.
		long deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime) ;

		// TESTSET 2
		elapsed = 700000;
		rate = 1000000;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime) ;

		// TESTSET 3
		elapsed = 200;
		rate = 1000000;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime) ;

		// TESTSET 4
		rate = 100000;
		// elapsed is still 200 from the previous case, so only the rate changes here.
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime) ;

		// TESTSET 5
		long minPauseTime = 512;
		// From here the limit adds minPauseTime. In each of the last four cases minPauseTime times
		// rate is 5,120,000, for example 512 × 10000.
		rate = 10000;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime + minPauseTime) ;

		// TESTSET 6
		minPauseTime = 1024;
		rate = 5000;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime + minPauseTime) ;

		// TESTSET 7
		minPauseTime = 10240;
		rate = 500;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime + minPauseTime) ;

		// TESTSET 8
		minPauseTime = 51200;
		rate = 100;
		createdTime = System.currentTimeMillis() - elapsed;
		Throttle.throttleAdaptive( rate, numBytes, createdTime);
		deltaSec = Math.abs(System.currentTimeMillis() - createdTime) - elapsed;
		// This assertion allows an overrun of up to 51,600 ms.
		assertTrue( StringDecoder.decode("")+deltaSec, deltaSec  < maxPauseTime + minPauseTime) ;

	}//testTiming()

	
	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown( );
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp( );
	}
	
}

package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * BandwidthThrottler
 * <p/>
 * This is a simple utility class that help throttle the bandwidth. It is the
 * responsibility of the calling class to track how much is transferred and when
 * the transfer was started.
 * <p/>
 */
public class BandwidthThrottler {

	static final String LOG_STR = "BandwidthThrottler";

	/**
	 * throttle
	 * <p/>
	 * Throttles the speed so that the transfer rate is not higher than
	 * requiredBandwidthInKBPS.
	 * <p/>
	 * Location: BandwidthThrottler
	 * </p>
	 * 
	 * @param requiredBandwidthInKBPS
	 *            Kilobytes per second. 1 KB == 1024 bytes. In some cases,
	 *            Kb/sec may be 1000 bytes according to standard. Something to
	 *            consider when choosing this value.
	 * @param transferredSoFar
	 *            how many bytes were transferred up until now
	 * @param startTime
	 *            the time when we started the transfer.
	 */

	public static void throttle(int requiredBandwidthInKBPS, long transferredSoFar, long startTime) {

		try {

			long timeElapsedInMilliSeconds = System.currentTimeMillis() - startTime;
			// An elapsed time of zero would divide by zero below, so the call returns without
			// throttling.
			if (timeElapsedInMilliSeconds == 0) return;

			// This converts KB/s to bytes per ms: 1 KB/s is 1024 bytes per 1000 ms. For example,
			// 500 KB/s gives 512,000 / 1000 = 512. The int product holds up to about 2,097,151
			// KB/s.
			int requiredBandwidthInBPMS = requiredBandwidthInKBPS * 1024 / 1000;

			// This is how long the bytes sent so far should take at the target rate. For example,
			// 5,242,880 bytes at 512 bytes/ms takes 10,240 ms.
			double expectedTimeInMS = ((double) transferredSoFar / requiredBandwidthInBPMS);
			// Long division drops any partial KB before the conversion to double.
			double transferredInKBS = transferredSoFar / 1024;
			// For example, 5,120 KB in 200 ms gives 25,600 KB/s.
			double actualKBPS = (1000.0 / timeElapsedInMilliSeconds) * transferredInKBS;

			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				String message = "RequiredBandwidthInKBPS = " + requiredBandwidthInKBPS + ", transferredSoFar = " + transferredSoFar + ", startTime: " + startTime
						+ ", actualKBPS = " + actualKBPS * 1000 + ", timeElapsed = " + timeElapsedInMilliSeconds;
				LoggingFW.log(10000, LOG_STR, message);
			}

			// We have already transferred data at a higher bandwidth, throttle
			// it.
			if (actualKBPS > requiredBandwidthInKBPS) {

				// The sleep covers only the gap between the expected and the actual elapsed time.
				// For example, 10,240 - 200 gives 10,040 ms.
				long sleepTime = (long) (expectedTimeInMS - timeElapsedInMilliSeconds);
				LoggingFW.log(10000, LOG_STR, "Will sleep for: " + sleepTime + ", actualKBPS = " + actualKBPS * 1000 + ", required: " + requiredBandwidthInKBPS);

				try {

					if (sleepTime > 0) {

						Thread.sleep(sleepTime);

					}

				} catch (InterruptedException e) { /**/
				}
			}
		} catch (Throwable t) {

			LoggingFW.log(40000, "com.velronia.commons.util.BandwidthThrottler",
					"Unable to throttle transfer speed due to " + t.getClass().getName() + ". Error: " + t.getMessage());

		}

	}

	/**
	 * throttleBuggy
	 * <p/>
	 * This is the older buggy version that did not always work as expected.
	 * Keeps it here as model for what not to do.
	 * <p/>
	 * Location: BandwidthThrottler
	 * </p>
	 * 
	 * @param requiredBandwidthInKBPS
	 * @param transferredSoFar
	 * @param startTime
	 */

	public static void throttleBuggy(int requiredBandwidthInKBPS, long transferredSoFar, long startTime) {

		long timeElapsedInMilliSeconds = System.currentTimeMillis() - startTime;
		if (timeElapsedInMilliSeconds == 0) return;

		// Here the rate is KB per millisecond, which is why it is multiplied by 1000 when compared
		// and logged.
		double actualKBPS = (double) ((transferredSoFar / 1024.0) / timeElapsedInMilliSeconds);

		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			String message = "RequiredBandwidthInKBPS = " + requiredBandwidthInKBPS + ", transferredSoFar = " + transferredSoFar + ", startTime: " + startTime
					+ ", actualKBPS = " + actualKBPS * 1000 + ", timeElapsed = " + timeElapsedInMilliSeconds;
			LoggingFW.log(10000, LOG_STR, message);
		}

		// We have already transferred data at a higher bandwidth, throttle it.
		if (actualKBPS * 1000 > requiredBandwidthInKBPS) {

			long sleepTime = (long) ((actualKBPS * 1000) - requiredBandwidthInKBPS);
			LoggingFW.log(10000, LOG_STR, "Will sleep for: " + sleepTime + ", actualKBPS = " + actualKBPS * 1000 + ", required: " + requiredBandwidthInKBPS);

			try {

				if (sleepTime > 0) {

					Thread.sleep(sleepTime);

				}

			} catch (InterruptedException e) { /**/
			}
		}

	}
}

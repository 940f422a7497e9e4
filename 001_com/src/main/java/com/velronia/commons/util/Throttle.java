package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Class Throttle
 */

public class Throttle {

	/**
	 * sleep from the thread if the rate becomes higher than a limit.
	 * Errors are logged, not thrown.
	 *
	 * @param limit
	 * @param currentOffset
	 * @param sessionStartTime
	 */
	public static void throttleSafely(int limit, long currentOffset, long sessionStartTime) {
		try {
			long elapsedSinceStart = System.currentTimeMillis() - sessionStartTime;
			if (elapsedSinceStart == 0) {
				return;
			}
			double expected = ((double) currentOffset) / ((double)(limit * 1024 /1000));
			double  rate = 1000.0 / elapsedSinceStart * (double) (currentOffset / 1024);

			if (LoggingFW.isDebugEnabled(logTag)) {
				LoggingFW.log (10000, logTag, unnamed.StringDecoder.decode("") + limit + unnamed.StringDecoder.decode("")
						+ currentOffset + unnamed.StringDecoder.decode("") + sessionStartTime + unnamed.StringDecoder.decode("")
						+ (rate * 1000) + unnamed.StringDecoder.decode("") + elapsedSinceStart);
			}

			if (rate > limit)  {

				long sleepTime = (long)(expected - elapsedSinceStart);

				LoggingFW.log(10000, logTag, unnamed.StringDecoder.decode("")
						+ sleepTime + unnamed.StringDecoder.decode("") + (1000 * rate) + unnamed.StringDecoder.decode("") + limit);

				try {
					if (sleepTime <= 0) {
						return;
					}
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
					return;
				}
			}
		} catch (Throwable t) {
			LoggingFW.log (40000, logTag, unnamed.StringDecoder.decode("")
					+ t.getClass().getName()
					+ unnamed.StringDecoder.decode("")
					+ t.getMessage());
		}
		
	}

	/**
	 *
	 * @param limit
	 * @param currentOffset
	 * @param sessionStartTime
	 */
	public static void throttle(int limit, long currentOffset, long sessionStartTime) {
		long elapsedSinceStart = System.currentTimeMillis() - sessionStartTime;
		if (elapsedSinceStart == 0) {
			return;
		}
		
		double rate = (currentOffset/1024.0)/ (elapsedSinceStart);
		if (LoggingFW.isDebugEnabled(logTag)) {
			LoggingFW.log (10000, logTag, unnamed.StringDecoder.decode("") + limit + unnamed.StringDecoder.decode("")
					+ currentOffset + unnamed.StringDecoder.decode("") + sessionStartTime + unnamed.StringDecoder.decode("")
					+ (rate * 1000) + unnamed.StringDecoder.decode("") + elapsedSinceStart);
		}

		if (rate * 1000 > limit)  {

			long sleepTime = (long)(rate * 1000.0 - limit);

			LoggingFW.log(10000, logTag, unnamed.StringDecoder.decode("")
					+ sleepTime + unnamed.StringDecoder.decode("") + (1000 * rate) + unnamed.StringDecoder.decode("") + limit);

			try {
				if (sleepTime <= 0) {
					return;
				}
				Thread.sleep(sleepTime);
			} catch (InterruptedException e1) {
				return;
			}
		}
	}

	static final String logTag = "";
	
}

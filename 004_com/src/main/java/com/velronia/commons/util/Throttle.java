package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

public class Throttle {
	static final String EMPTY = "";

	/**
	 * This is a variation of throttleFixed. It first calculates how much time the
	 * bytes transferred so far should have taken at the given rate and sleeps for
	 * the difference.
	 */
	public static void throttleAdaptive(int kbps, long totalBytesSoFar, long start) {
		try {
			long date = System.currentTimeMillis();
			long diff = date - start;
			if (diff == 0)
				return;
			// How much time the bytes so far should have taken
			double shouldHaveTaken = ((double) totalBytesSoFar / ((kbps * 1024) / 1000)); // in millis

			double speed = 1000d / diff * (totalBytesSoFar / 1024L); // Kilobytes per second
			if (LoggingFW.isDebugEnabled(EMPTY))
				LoggingFW.log(10000, EMPTY,
						unnamed.StringDecoder.decode("") + kbps + unnamed.StringDecoder.decode("") + totalBytesSoFar
								+ unnamed.StringDecoder.decode("") + start + unnamed.StringDecoder.decode("")
								+ (speed * 1000) + unnamed.StringDecoder.decode("") + diff);
			if (speed > kbps) {
				long sleepFor = (long) (shouldHaveTaken - diff);
				LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + sleepFor
						+ unnamed.StringDecoder.decode("") + (speed * 1000) + unnamed.StringDecoder.decode("") + kbps);
				try {
					if (sleepFor <= 0)
						return;
					Thread.sleep(sleepFor);
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, EMPTY,
					unnamed.StringDecoder.decode("") + e.getClass().getName() + unnamed.StringDecoder.decode("")
							+ e.getMessage());
		}
	}

	public static void throttleFixed(int kbps, long bytes, long start) {
		long date = System.currentTimeMillis();
		long diff = date - start;
		if (diff == 0)
			return;
		double speed = (bytes / 1024.0) / diff; // Kilobytes per millisecond

		if (LoggingFW.isDebugEnabled(EMPTY))
			LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + kbps + unnamed.StringDecoder.decode("")
					+ bytes + unnamed.StringDecoder.decode("") + start + unnamed.StringDecoder.decode("")
					+ (speed * 1000) + unnamed.StringDecoder.decode("") + diff);

		if ((speed * 1000) > kbps) {
			long sleepFor = (long) ((speed * 1000) - kbps);

			LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + sleepFor + unnamed.StringDecoder.decode("")
					+ (speed * 1000) + unnamed.StringDecoder.decode("") + kbps);

			try {
				if (sleepFor <= 0)
					return;
				Thread.sleep(sleepFor);
			} catch (InterruptedException e) {
			}
		}
	}
}

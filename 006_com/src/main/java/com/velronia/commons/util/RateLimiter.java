package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * A simple rate limiter that sleeps when data moves faster than wanted.
 * 
 */
public class RateLimiter {
	static final String LOG_SOURCE = "";

	/**
	 * @param rateWanted - in terms of KBs per second
	 * @param bytes - the total number of bytes that are to be limited
	 * @param startTime - the start time of when data started moving.
	 */
	public static void limitRate(int rateWanted, long bytes, long startTime) {
		// calc the rate thus far
		long diff = (System.currentTimeMillis()-startTime);
		if (diff == 0) {
			return;
		}
		double rate = (1.0*bytes/1024)/diff;
		if (LoggingFW.isDebugEnabled(LOG_SOURCE ) ) {
			LoggingFW.log(10000, LOG_SOURCE , StringDecoder.decode("") + rateWanted + StringDecoder.decode("") + bytes + StringDecoder.decode("") + startTime + StringDecoder.decode("") + (rate*1000)+ StringDecoder.decode("") + diff);
		}
		// take action if you have to! rate is greater than desired.
		if (rate*1000 > rateWanted) {
			long timeToSleep = (long) ((rate*1000>=rateWanted)?(rate*1000-rateWanted):0);
			LoggingFW.log(10000, LOG_SOURCE , StringDecoder.decode("") + timeToSleep + StringDecoder.decode("") + (rate * 1000) + StringDecoder.decode("") + rateWanted);
			try {
				if (timeToSleep > 0) {
					Thread.sleep(timeToSleep);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Same as limitRate, but any error is logged instead of thrown.
	 * 
	 * @param rateWanted - in terms of KBs per second
	 * @param bytes - the total number of bytes that are to be limited
	 * @param startTime - the start time of when data started moving.
	 */
	public static void limitRateSafely(int rateWanted, long bytes, long startTime) {
		try {
			long diff = (System.currentTimeMillis()-startTime);
			if (diff == 0) {
				return;
			}
			double desiredTime = (1.0*bytes)/((rateWanted*1024)/1000); // Millisecond
			double kbs = bytes/1024;
			double rate = kbs * (1000.0/diff); // Kbs per seconds
			if (LoggingFW.isDebugEnabled(LOG_SOURCE ) ) {
				LoggingFW.log(10000, LOG_SOURCE , StringDecoder.decode("") + rateWanted + StringDecoder.decode("") + bytes + StringDecoder.decode("") + startTime + StringDecoder.decode("") + (rate*1000)+ StringDecoder.decode("") + diff);
			}
			// take action if you have to! rate is greater than desired.
			if (rate > rateWanted) {
				
				long timeToSleep = (long) (desiredTime - diff);
				LoggingFW.log(10000, LOG_SOURCE , StringDecoder.decode("") + timeToSleep + StringDecoder.decode("") + (rate * 1000) + StringDecoder.decode("") + rateWanted);
				try {
					if (timeToSleep > 0) {
						Thread.sleep(timeToSleep);
					}
				} catch (InterruptedException e) {
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, LOG_SOURCE , StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
	}
}

/*
 * Holds one open log writer and the time, in epoch milliseconds, after which its owner should
 * replace it. setExpiryToNextDay works out that time from the local calendar and logs it.
 */
package com.velronia.syncrify.accesslog;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.PrintWriter;
import java.util.GregorianCalendar;

public class LogFileHandle {
	
	private long expiryTime; 
	private PrintWriter writer;
	
	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/**
	 * Sets expiry to be one second before midnight
	 */
	public void setExpiryToNextDay() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		gc.add(GregorianCalendar.DATE, 1);	// Go to next day
		// This is the coming midnight minus one second, so a handle set at 15:20 expires at
		// 23:59:59.000 the same day in the default time zone.
		this.expiryTime = gc.getTimeInMillis() - 1000;	// Remove 1 second
		LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") + FileUtil.formatTimestamp(this.expiryTime));
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public PrintWriter getWriter() {
		return writer;
	}
}

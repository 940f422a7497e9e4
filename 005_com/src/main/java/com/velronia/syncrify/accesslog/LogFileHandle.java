package com.velronia.syncrify.accesslog;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

/**
 * This class defines a file handle that contains the PrintWriter and the expiry time
 * beyond which this file handle can no longer be used. 
 * 
 */
public class LogFileHandle {

	private PrintWriter writer;
	private long expiryTime;
	
	/**
	 * Set the expiry time for this handle
	 * 
	 * @param expiryTime
	 */
	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}
	
	/**
	 * Returns the expiry time 
	 * 
	 * @return expiryTime
	 */
	public long getExpiryTime() {
		return expiryTime;
	}
	
	/**
	 * Returns the print writer associated with this handle
	 * 
	 * @return printWriter
	 */
	public PrintWriter getWriter() {
		return writer;
	}
	
	/**
	 * Sets the print writer for this handle
	 * 
	 * @param writer
	 */
	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Sets the expiry to one second before the next midnight
	 */
	public void setExpiryToNextMidnight() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		gc.add(Calendar.DATE, 1);
		
		expiryTime = gc.getTimeInMillis() - 1000;
		
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode("")).append(CommonUtil.formatTime(expiryTime)).toString());	
	}
	
}

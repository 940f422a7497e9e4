/*
 * Collects lines, each prefixed with the calling thread's name, and joins them with CRLF. After
 * adding its line, appendLine blocks the caller, polling every half second until cancel is called
 * or a step counter reaches timeout, and then sets timedOut. Vector keeps the adds synchronized
 * across threads.
 */
package com.velronia.syncrify.client;

import java.util.Iterator;
import java.util.Vector;

import unnamed.StringDecoder;

public class LogCollector {

	private Vector<String> lines;
	private boolean cancelled;
	private boolean timedOut;
	private long startTime;

	/**
	 * Int arithmetic: a property value of 1 gives 60*60*1000*1*2 = 7,200,000 steps of 500 ms each;
	 * values above 298 exceed the int range, and a non-number makes parseInt throw at
	 * construction.
	 */
	private int timeout = 60 * 60 * 1000 * Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") )) * 2;

	public void appendLine(String s) {
		String id = Thread.currentThread().getName();
		String separator = StringDecoder.xorDecode("");

		s = id + separator + s;
		lines.add(s);
		int counter = 1;

		// cancelled is checked before each sleep, so a cancel takes effect within about half a
		// second.
		for( int i=counter; i<=timeout; i = counter ) {
			if( cancelled ) {
				return;
			}

			try {
				// wait half a second before checking again
				Thread.sleep(500);
			} catch (InterruptedException ignored) {}

			counter ++;
		}
		// Reached only when the loop ran out without a cancel, where counter is timeout + 1, or 1
		// when timeout is below 1, so the test holds in both cases.
		if( counter >= timeout ) {
			timedOut = true;
		}
	}
	public boolean isTimedOut() {
		return timedOut;
	}
	public void cancel() {
		cancelled = true;
	}
	public String getLog() {
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = lines.iterator(); iter.hasNext();) {
			String s = (String) iter.next();
			// Every line, the last included, ends with CRLF.
			sb.append(s).append("\r\n");
		}
		return sb.toString();
	}
	/*====================================================================
		Constructor	
	======================================================================*/

	public LogCollector() {
		lines = new Vector<String>();
		startTime = System.currentTimeMillis();
	}
	public long getStartTime() {
		return startTime;
	}
}

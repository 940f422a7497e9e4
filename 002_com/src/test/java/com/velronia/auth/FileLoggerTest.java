/*
 * Writes two ALLOWED events, both with the current time as their event id, through a
 * TimestampedTempFile writer. There are no assertions, so the test fails only if writeEntry
 * throws.
 */
package com.velronia.auth;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileLoggerTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEventLogging() {
	  TimestampedTempFile writer = new TimestampedTempFile();  
	  
	  // A priority of 1 makes the source active, because LogSource sets active when the priority
	  // is above zero.
	  LogSource logsource = new LogSource("", 1, 1);
	  long time = System.currentTimeMillis();
	  writer.writeEntry(time, logsource, EventType.ALLOWED, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
	  writer.writeEntry(time, logsource, EventType.ALLOWED, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
	  
	}
}

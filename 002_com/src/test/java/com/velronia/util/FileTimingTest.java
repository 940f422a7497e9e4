/*
 * Checks that FileDigest.computeDigest returns an expected checksum for a fixed argument, then
 * times FileDigest.digest on one file and prints the elapsed milliseconds. Only the checksum is
 * asserted.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;

import com.velronia.crypto.ErrorCodeException;

import unnamed.StringDecoder;

public class FileTimingTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTiming() {
		
		try {
			// CHECKSUM
			String checksum = FileDigest.computeDigest(StringDecoder.decode(""));
			
			assertEquals(StringDecoder.decode(""), checksum);
			
			File file = new File(StringDecoder.decode(""));
			long start = System.currentTimeMillis();
			FileDigest.digest(file);
			// This is a wall-clock difference from System.currentTimeMillis, so a run shorter than
			// the clock's resolution can print 0.
			long elapsed = System.currentTimeMillis() - start;
			
			System.out.println(StringDecoder.decode("") + elapsed + StringDecoder.decode(""));
			
		} catch (ErrorCodeException e) {
			// An ErrorCodeException from either digest call is printed and then turned into a test
			// failure with its message.
			e.printStackTrace();
			fail(e.getMessage());
		}
	}
	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}

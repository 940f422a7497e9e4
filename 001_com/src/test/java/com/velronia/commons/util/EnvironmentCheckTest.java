/*
 * Asserts that ExecutableRunner reports itself available, then runs one command through it,
 * collecting standard output and error into buffers and printing the result code and both streams.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class EnvironmentCheckTest extends TestCase {


	protected void setUp() throws Exception {
		super.setUp();
	}


	protected void tearDown() throws Exception {
		super.tearDown();
	}


	public void testEnvironment() {		
		assertTrue(StringDecoder.decode(""), ExecutableRunner.getInstance().isAvailable());
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		// Only availability is asserted; the result code is printed, not checked.
		int result = ExecutableRunner.getInstance().execute(StringDecoder.decode(""), stdOut, stdErr, true);
		System.out.println(StringDecoder.decode("")+ result);
		System.out.println(StringDecoder.decode("")+ stdOut.toString());
		System.out.println(StringDecoder.decode("")+ stdErr.toString());
	}
}

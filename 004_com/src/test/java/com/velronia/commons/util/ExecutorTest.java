/*
 * JUnit 3 tests that run external commands through ProcessRunner and check the returned codes: one
 * streams standard output and error into byte buffers and then prints them, the other captures
 * output into StringBuffers, once without a limit and once with a limit of 5000.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class ExecutorTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testStreamingOutput () {
		String[] cmd = {unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""),
				unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), ""};
		
		ProcessRunner pRunner = new ProcessRunner ();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		
		// The output and error buffers are handed to run3 along with null, a one-element string
		// array and 0, and the test requires exit code 5.
		int exit = pRunner.run3(cmd, out, err, null, new String[] {unnamed.StringDecoder.decode("")}, 0);
		assertEquals(5, exit);
		
		String outStr = new String (out.toByteArray());
		String errStr = new String (err.toByteArray());
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println(unnamed.StringDecoder.decode("") + outStr); //$NON-NLS-1$
		System.out.println(unnamed.StringDecoder.decode("") + errStr); //$NON-NLS-1$
	}
	
	public void testBufferedOutput () {
		String[] cmd = {unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")}; 

		assertEquals(0, new ProcessRunner ().runCapture(cmd, new StringBuffer (), new StringBuffer ()));
		
		String[] cmd2 = {unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")};
		// Unlike the plain runCapture call above, which must return 0, this call passes 5000 as a
		// last argument and the test requires -100.
		int rc2 = new ProcessRunner ().runCapture2(cmd2, new StringBuffer(), new StringBuffer(), 5000);
		assertEquals(-100, rc2);
	}
}

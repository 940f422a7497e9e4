/*
 * Runs CommandRunner and checks only the integer each call returns: 5 for the six-element command
 * with byte buffers, 0 for a plain run with StringBuffers, and -100 from runWithTimeout given
 * 5000. Captured output is printed, never asserted.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CommandRunnerTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCommandOutput() {
		String [] OSes = new String [] {
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode(""),
			StringDecoder.decode("")
		};
		
		CommandRunner cr = new CommandRunner();
		ByteArrayOutputStream bufferSysOut = new ByteArrayOutputStream();
		ByteArrayOutputStream bufferSysErr = new ByteArrayOutputStream();
		// Standard output and standard error go to separate byte buffers so that each can be
		// printed on its own after the run.
		int ret = cr.run(OSes, bufferSysOut, bufferSysErr, null, new String [] {StringDecoder.decode("")}, 0); 
		assertEquals(5, ret);
		String output = new String(bufferSysOut.toByteArray());
		String error  = new String(bufferSysErr.toByteArray());
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println(StringDecoder.decode("") + output);
		System.out.println(StringDecoder.decode("") + error);
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	
	public void testCommandReturnCodes() {
		String[] OSes = new String[] { StringDecoder.decode(""), StringDecoder.decode(""),StringDecoder.decode("") };
		assertEquals(0, new CommandRunner().run(OSes, new StringBuffer(), new StringBuffer()));
		String[] OSes2 = new String[] { StringDecoder.decode(""),StringDecoder.decode(""), StringDecoder.decode("") };
		// The array has the same three-element shape as the plain run above, but only this call
		// goes through runWithTimeout.
		assertEquals(-100, new CommandRunner().runWithTimeout(OSes2, new StringBuffer(), new StringBuffer(), 5000));
	}

	 


}

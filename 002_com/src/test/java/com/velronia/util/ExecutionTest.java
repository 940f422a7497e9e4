/*
 * Checks that the tool runner reports itself available, then runs one command through it and
 * prints the return code and both buffers. Only availability is asserted, not the result of the
 * run.
 */
package com.velronia.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ExecutionTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testExecution() {
		
		assertTrue(StringDecoder.decode(""), ToolRunner.getRunner().isAvailable());
		
		StringBuffer in = new StringBuffer(), out = new StringBuffer();
		int rc = ToolRunner.getRunner().run(StringDecoder.decode(""), in, out, true);
		
		System.out.println(StringDecoder.decode("") + rc);
		System.out.println(StringDecoder.decode("") + in.toString());
		System.out.println(StringDecoder.decode("") + out.toString());
		
	}
	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}

/*
 * Runs one command through the ProcessRunner2 singleton with the shell option set and prints its
 * exit status, output and error text.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ProcessRunnerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testExecute() {
		ProcessRunner2 pr =  ProcessRunner2.getInstance();
		// Must come before execute, which builds its command from the directory isAvailable
		// resolves; the test fails off a Mac.
		assertTrue(StringDecoder.decode(""), pr.isAvailable());
		
		StringBuffer smfoutput = new StringBuffer();
		StringBuffer smferror  = new StringBuffer();

		int exitStatus = pr.execute(StringDecoder.decode(""), 
				smfoutput,
				smferror,
				true);

		System.out.println(StringDecoder.decode("") + exitStatus);
		System.out.println(StringDecoder.decode("") + smfoutput.toString());
		System.out.println(StringDecoder.decode("") + smferror.toString());
	}

}

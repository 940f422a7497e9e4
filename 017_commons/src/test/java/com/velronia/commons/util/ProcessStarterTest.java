/*
 * Runs real external executables through ProcessStarter and checks their exit codes, so it relies
 * on those programs and the TestData files being present relative to the working directory.
 */
package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class ProcessStarterTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testQuickCommand() {
		
		final String[] cmdLine = new String[] { "C:\\tutorial\\java\\Xeams\\extapp\\unrar.exe", "lb", "TestData\\Plain.rar" };
		ProcessStarter ps = new ProcessStarter();
		StringBuffer stdoutString = new StringBuffer();
		StringBuffer stderrString = new StringBuffer();
		int retCode = ps.quickCommand( cmdLine, stdoutString, stderrString);
		
		assertEquals(0, retCode);

		final String[] cmdLine2 = new String[] { "C:\\tutorial\\java\\Xeams\\extapp\\unrar.exe", "lb", "TestData\\PasswordProtected.rar" };
		ps = new ProcessStarter();
		stdoutString = new StringBuffer();
		stderrString = new StringBuffer();
		// With a 5000 ms timeout, -100 is the code quickCommand returns when the process is still
		// running once the wait ends.
		retCode = ps.quickCommand( cmdLine2, stdoutString, stderrString, 5000);
		
		assertEquals(-100, retCode);
	}

	/*
	 * Test for int spawnChild(String[], OutputStream, OutputStream, String[], String[], int)
	 */
	public void testSpawnChildStringArrayOutputStreamOutputStreamStringArray() {
		final String[] cmdLine = new String[] { "TestData\\ConsoleApp.exe", "-one", "-two", "-three", "-input", "HelloWorld" };
		final ProcessStarter ps = new ProcessStarter();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();	
		String[] input = { "abcd" };
		// The input "abcd" is written to the child's stdin on a separate thread after a 1000 ms
		// sleep, followed by a line separator; timeout 0 waits without limit.
		int retCode = ps.spawnChild(cmdLine, stdout, stderr, null, input, 0);
		
		assertEquals(5, retCode);

		String stdOutput = new String(stdout.toByteArray());
		String stdError = new String(stderr.toByteArray());

		// Sleep is needed for the output streams to get ready. 
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The captured output is only printed; nothing is asserted about it.
		System.out.println("StdOut: " + stdOutput);
		System.out.println("StdError: " + stdError);
	}

}

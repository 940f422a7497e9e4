/*
 * Runs a fixed PowerShell script through the shared PowerShellExecutor instance and prints its
 * exit code and captured output. Only support is asserted.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

/**
 * Test for the PowerShell helper class.
 *
 */
public class PowerShellExecutorTest extends TestCase {

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	/**
	 * Test method for {@link com.velronia.commons.util.PowerShellExecutor#executeScript(java.lang.String, java.lang.StringBuffer, java.lang.StringBuffer, boolean)}.
	 */
	public void testExecuteScript() {

		// Fails off Windows, or when powershell.exe is not found under the directory named by the
		// windir variable.
		assertTrue("Powershell is not supported.", PowerShellExecutor.getInstance().isSupported());
		
		StringBuffer stdoutString = new StringBuffer();
		StringBuffer stderrString = new StringBuffer();

		// Passing true adds the XML output option to the command line. The script path is absolute
		// and must already exist on the machine.
		int exitCode = PowerShellExecutor.getInstance().executeScript("c:\\temp\\ps\\test.ps1", stdoutString, stderrString, true);

		System.out.println("Exit code: " + exitCode);
		System.out.println("StdOut:    " + stdoutString.toString());
		System.out.println("StdErr:    " + stderrString.toString());
		
	}

}

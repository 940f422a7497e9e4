/*
 * Checks that the version checker returns 1 for an installed 1.x binary, -1 for a missing one and
 * -2 for a program that fails.
 */
package com.velronia.commons.letsencrypt;

import junit.framework.TestCase;

public class OpenSSLVersionCheckerTest extends TestCase
{

	protected void setUp() throws Exception
	{
		super.setUp();
	}

	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	public void testCheckVersion()
	{
		int actual = new OpenSSLVersionChecker().checkVersion("c:\\SynaMan\\extapp\\openssl.exe");
		int expected = 1;
		assertEquals(expected, actual);

		// The -1 result only happens on Windows, because the checker tests for missing binaries
		// there alone.
		actual = new OpenSSLVersionChecker().checkVersion("extapp/openssl.exe");
		expected = -1;
		assertEquals(expected, actual);
		
		actual = new OpenSSLVersionChecker().checkVersion("TestData/ConsoleApp.exe");
		expected = -2;
		assertEquals(expected, actual);

	}

}

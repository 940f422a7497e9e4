/*
 * JUnit tests that call a TextTransformer for token requests, adding servers, the version string,
 * lookups and connection tests over web and SMTP ports. Several blocks only print a caught
 * VelroniaException, so in those blocks only the assertion on a returned value can fail the test.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ApiTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the property set in testLookup is reset to an empty string
		// before the next test starts.
		System.setProperty(unnamed.h.k(""), "");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testValidation() {
		final TextTransformer api = new TextTransformer();
		String username = unnamed.h.k("");
		String password = unnamed.h.k("");
		String roToken = unnamed.h.k("");
		String auth = unnamed.h.k("");
		try {
			api.requestToken(username, password, roToken, auth, 0);
			// Assert.fail is reached only if requestToken returns normally; its AssertionError is
			// not a VelroniaException, so it escapes the catch and fails the test.
			Assert.fail(unnamed.h.k(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
		
		try {
			// Same check with an empty string as the third argument, which must also make
			// requestToken throw.
			api.requestToken(username, password, "", auth, 0);
			Assert.fail(unnamed.h.k(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
		
		try {
			// In this block a VelroniaException is only printed, so a failed token request or
			// addServer call does not fail the test; only the checkToken assertion can.
			String rwToken = api.requestToken(username, password, unnamed.h.k(""), auth, 0);
			String people = unnamed.h.k("");
			username = unnamed.h.k("");
			String smtpHost = unnamed.h.k("");
			
			api.addServer(username, null, 25, smtpHost, TextTransformer.WatchdogServerType.wst_XeamsSmtp, rwToken, true);
			// Differs from the call above only in passing people instead of null as the second
			// argument and false instead of true as the last.
			api.addServer(username, people, 25, smtpHost, TextTransformer.WatchdogServerType.wst_XeamsSmtp, rwToken, false);

			Assert.assertTrue(api.checkToken(rwToken));
			
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testVersion() {

		final TextTransformer api = new TextTransformer();
		try {
			// Any exception from getVersion fails the test with its message.
			Assert.assertEquals(unnamed.h.k(""), api.getVersion());
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}	
	}
	
	@Test
	public void testLookup() {

		final TextTransformer api = new TextTransformer();
		try {
			// This first lookup must not throw, or the test fails.
			String s = api.lookup(unnamed.h.k(""));
			System.out.println(s);
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}

		// After this property change the second lookup's outcome is not asserted; an exception is
		// only printed.
		System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		try {
			api.lookup(unnamed.h.k(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
		
	}

	@Test
	public void testConnections() {
		
		final TextTransformer api = new TextTransformer();
		// The same buffer is passed to every testConnection call and printed after each one, and
		// it is not cleared until the last check, so each printout shows everything gathered so
		// far.
		StringBuffer sb = new StringBuffer();

		String host = unnamed.h.k("");
		int port = 443;
		String url = unnamed.h.k("") + host + unnamed.h.k("");
		
		try {
			boolean b = false;
			
			// Only a returned false passes here, and a VelroniaException is printed rather than
			// failing the test.
			Assert.assertFalse(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsWeb));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		host = unnamed.h.k("");
		port = 443;
		url = unnamed.h.k("") + host + unnamed.h.k("");
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsWeb));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		host = unnamed.h.k("");
		port = 443;
		url = unnamed.h.k("") + host + unnamed.h.k("");
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsWeb));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		host = unnamed.h.k("");
		port = 443;
		// Unlike the three URLs above, nothing is appended after the host.
		url = unnamed.h.k("") + host + "";
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsWeb));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		//	SMTP Testing
		host = unnamed.h.k("");
		port = 25;
		url = unnamed.h.k("");
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		host = unnamed.h.k("");
		port = 25;
		url = unnamed.h.k("");
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		host = unnamed.h.k("");
		port = 25;
		url = unnamed.h.k("");
		
		try {
			boolean b = false;
			
			// The third SMTP check expects false.
			Assert.assertFalse(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsSmtp));
			System.out.println(unnamed.h.k("") + sb.toString());
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

		// Clearing the buffer makes the last SMTP check start empty, and its contents are not
		// printed.
		sb.setLength(0);
		host = unnamed.h.k("");
		port = 25;
		url = unnamed.h.k("");
		
		try {
			boolean b = false;
			
			Assert.assertTrue(b = api.testConnection(sb, host, url, port, TextTransformer.WatchdogServerType.wst_XeamsSmtp));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

}

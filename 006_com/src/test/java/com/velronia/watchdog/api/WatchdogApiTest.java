/*
 * Exercises WatchdogApi connection checks on ports 443 and 25, the version string, registration
 * with rejected and accepted input, and property lookup. setUp sets a system property before each
 * test. System properties are global to the JVM and tearDown restores nothing, so values set here
 * persist into later tests.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WatchdogApiTest {

	@Test
	public void testConnection() {
		WatchdogApi api = new WatchdogApi();
		
		StringBuffer sb = new StringBuffer();
		try {
			// sb is passed to every check in this test and nothing empties it until just before
			// the last one.
			Assert.assertFalse( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d("") + unnamed.I.d("") + unnamed.I.d(""), 443, WatchdogApi.WatchdogServerType.wst_XeamsWeb));
			System.out.println(unnamed.I.d("")+sb.toString());
		} catch (VelroniaException e1) {
			e1.printStackTrace();
		}
		// Each check sits in its own try, so a VelroniaException is printed and the next check
		// still runs. A failed assertion throws AssertionError, which these catches do not handle,
		// and that ends the test.
		try {Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d("") + unnamed.I.d("") + unnamed.I.d(""), 443, WatchdogApi.WatchdogServerType.wst_XeamsWeb)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e1) {e1.printStackTrace();}
		try {Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d("") + unnamed.I.d("") + unnamed.I.d(""), 443, WatchdogApi.WatchdogServerType.wst_XeamsWeb)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e1) {e1.printStackTrace();}
		try {Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d("") + unnamed.I.d("") + "", 443, WatchdogApi.WatchdogServerType.wst_XeamsWeb)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e1) {e1.printStackTrace();}

		try {Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d(""), 25, WatchdogApi.WatchdogServerType.wst_XeamsSmtp)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e) {	e.printStackTrace();}
		try {Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d(""), 25, WatchdogApi.WatchdogServerType.wst_XeamsSmtp)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e) {	e.printStackTrace();}

		// This host and port 25 must fail the check, unlike the two calls before it.
		try { Assert.assertFalse( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d(""), 25, WatchdogApi.WatchdogServerType.wst_XeamsSmtp)); System.out.println(unnamed.I.d("")+sb.toString());} catch (VelroniaException e) { e.printStackTrace(); }
		sb.setLength(0);
		try { Assert.assertTrue( api.checkConnection(sb, unnamed.I.d(""), unnamed.I.d(""), 25, WatchdogApi.WatchdogServerType.wst_XeamsSmtp)); }	catch (VelroniaException e) { e.printStackTrace(); }
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty(unnamed.I.d(""), "");
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testVersion() {
		WatchdogApi api = new WatchdogApi();
		try {
			// The call must return exactly the expected string, and any VelroniaException fails
			// the test with its message.
			Assert.assertEquals(unnamed.I.d(""), api.getVersion());
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testInvalidInputs() {
		WatchdogApi api = new WatchdogApi();

		String sResponse = null;
		try {
			// Assert.fail sits inside the try, and its AssertionError is not a VelroniaException.
			// The test therefore fails if this register call returns instead of throwing.
			sResponse = api.register(unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), 0);
			Assert.fail(unnamed.I.d(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}

		try {
			sResponse = api.register(unnamed.I.d(""), unnamed.I.d(""), "", unnamed.I.d(""), 0);
			Assert.fail(unnamed.I.d(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}

		// Here registration must succeed. Its response feeds both addServer calls and verify,
		// which must return true, while a VelroniaException anywhere in this chain is only
		// printed.
		try {
			sResponse = api.register(unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), 0);
			String proxyHost = unnamed.I.d("");
			String sendFrom = unnamed.I.d("");
			String emailTo = unnamed.I.d("");
			api.addServer( proxyHost, null, 25, sendFrom, WatchdogApi.WatchdogServerType.wst_XeamsSmtp, sResponse, true);
			api.addServer( proxyHost, emailTo, 25, sendFrom, WatchdogApi.WatchdogServerType.wst_XeamsSmtp, sResponse, false);
			Assert.assertTrue( api.verify( sResponse ) );
			
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testProperties() {
		WatchdogApi api = new WatchdogApi();

		// The first lookup must not throw. After the system property below is set, a throw from
		// the second lookup is only printed, so that call passes either way.
		try {
			String result = api.getProperty("");
			System.out.println(result);
		} catch (VelroniaException e) {
			Assert.fail( e.getMessage() );
		}

		System.setProperty(unnamed.I.d(""), unnamed.I.d(""));
		try {
			api.getProperty("");
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
		
	}
}

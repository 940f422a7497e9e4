/*
 * JUnit tests for WatchdogApi: checkServer on web and SMTP server types, reading an API key and
 * the configuration, and sending a test message and then verifying its delivery. setUp sets a
 * system property before each test. Each call catches VelroniaException and only prints or reports
 * it. A failed Assert throws an AssertionError, which these catch blocks do not catch, so it still
 * fails the test.
 */
package com.velronia.watchdog.api;

import com.velronia.commons.exception.VelroniaException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class WatchdogApiTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testXeamsWebConnection() {

		final WatchdogApi watchdogApi = new WatchdogApi();
		// One buffer is shared by every checkServer call and is not cleared until near the end, so
		// each printout also shows whatever earlier checks wrote to it.
		final StringBuffer strBuff = new StringBuffer();
		boolean retVal;
		String host;

		host = StringDecoder.decode("");
		try {

			// The third argument wraps the host in a decoded prefix and suffix. This first host is
			// expected to fail the check.
			retVal =  watchdogApi.checkServer(strBuff,
					host,
					StringDecoder.decode("") + host + StringDecoder.decode(""),
					443, WatchdogApi.WatchdogServerType.wst_XeamsWeb);
			Assert.assertFalse(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());

		} catch (final VelroniaException e) {
			e.printStackTrace();
		}

		host = StringDecoder.decode("");
		try {

			retVal =  watchdogApi.checkServer(strBuff,
					host,
					StringDecoder.decode("") + host + StringDecoder.decode(""),
					443, WatchdogApi.WatchdogServerType.wst_XeamsWeb);
			
			// This host, unlike the first one, is expected to pass.
			Assert.assertTrue(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());

		} catch (final VelroniaException e) {
			e.printStackTrace();
		}
		
		host = StringDecoder.decode("");
		try {

			retVal =  watchdogApi.checkServer(strBuff,
					host,
					StringDecoder.decode("") + host + StringDecoder.decode(""),
					443, WatchdogApi.WatchdogServerType.wst_XeamsWeb);
			
			Assert.assertTrue(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());

		} catch (final VelroniaException e) {
			e.printStackTrace();
		}

		
		host = StringDecoder.decode("");
		try {
			// Here the third argument ends with a literal empty string instead of a decoded
			// suffix.
			retVal =  watchdogApi.checkServer(strBuff,
					host,
					StringDecoder.decode("") + host + "",
					443, WatchdogApi.WatchdogServerType.wst_XeamsWeb);
			Assert.assertTrue(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());

		} catch (final VelroniaException e) {
			e.printStackTrace();
		}

		try {
			// The SMTP checks use port 25 with the SMTP server type. The first two are expected to
			// pass.
			retVal=watchdogApi.checkServer(strBuff,
					StringDecoder.decode(""), 
					StringDecoder.decode(""), 
					25,
					WatchdogApi.WatchdogServerType.wst_XeamsSmtp);
			Assert.assertTrue(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());
		} catch (final VelroniaException e) {
			e.printStackTrace();
		}

		try {
			retVal=watchdogApi.checkServer(strBuff,
					StringDecoder.decode(""),
					StringDecoder.decode(""),
					25,
					WatchdogApi.WatchdogServerType.wst_XeamsSmtp);
			Assert.assertTrue(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());
		} catch (final VelroniaException e) {
			e.printStackTrace();
		}

		try {
			retVal=watchdogApi.checkServer(strBuff,
					StringDecoder.decode(""),
					StringDecoder.decode(""),
					25,
					WatchdogApi.WatchdogServerType.wst_XeamsSmtp);
			// This SMTP target is expected to fail.
			Assert.assertFalse(retVal);
			System.out.println(StringDecoder.decode("") + strBuff.toString());
		} catch (final VelroniaException e) {
			e.printStackTrace();
		}
		// Empties the buffer so the last check starts with no text from the earlier ones. Its
		// buffer is never printed.
		strBuff.setLength(0);
		try {
			retVal=watchdogApi.checkServer(strBuff,
					StringDecoder.decode(""),
					StringDecoder.decode(""),
					25,
					WatchdogApi.WatchdogServerType.wst_XeamsSmtp);
			Assert.assertTrue(retVal);
		} catch (final VelroniaException e) {
			e.printStackTrace();
		}
		

	}

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with this property set again.
		System.setProperty(StringDecoder.decode(""), "");
	}

	@Test
	public void testGetFailsOnMissingConfig() {
		final WatchdogApi watchdogApi = new WatchdogApi();
		try {
			// The first lookup must not throw, because any VelroniaException fails the test.
			final String apiKey = watchdogApi.getApiKey("");
			System.out.println(apiKey);
		} catch (final VelroniaException e) {
			Assert.fail(e.getMessage());
		}

		// After the property changes, the second lookup may throw. Its exception is only printed,
		// and no assertion checks the outcome.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			watchdogApi.getApiKey("");
		} catch (final VelroniaException e) {
			System.out.println(e.getMessage());

		}
	}

	@Test
	public void testSmtpSendAndVerify() {
		final WatchdogApi api = new WatchdogApi();
		final String smtpRelay = StringDecoder.decode("");
		final String from = StringDecoder.decode("");
		final String subject = StringDecoder.decode("");
		final String to = StringDecoder.decode("");

		// params check
		try {
			api.sendTestMessage(smtpRelay, from, subject, to, 0L);
			// This line is reached only if no exception was thrown. The AssertionError it throws
			// is not a VelroniaException, so it fails the test.
			Assert.fail(StringDecoder.decode(""));
		} catch (final VelroniaException e) {
			System.out.println(e.getMessage());
		}

		try {
			// An empty subject is expected to be rejected in the same way.
			api.sendTestMessage(smtpRelay, from, "", to, 0L);
			Assert.fail(StringDecoder.decode(""));
		} catch (final VelroniaException e) {
			System.out.println(e.getMessage());
		}

		try {
			final String messageId = api.sendTestMessage(smtpRelay, from, StringDecoder.decode(""), to, 0L);
			final String sender = StringDecoder.decode("");
			final String serverHost = StringDecoder.decode("");
			final String recipient = StringDecoder.decode("");

			// Delivery is verified twice with the returned message id: first with a null sender
			// and the flag set to true, then with a sender and the flag set to false. Afterwards
			// isDelivered must report the message as delivered.
			api.verifyDelivery(serverHost, null, 25, recipient, WatchdogApi.WatchdogServerType.wst_XeamsSmtp, messageId, true);
			api.verifyDelivery(serverHost, sender, 25, recipient, WatchdogApi.WatchdogServerType.wst_XeamsSmtp, messageId, false);

			Assert.assertTrue(api.isDelivered(messageId));

		} catch (final VelroniaException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testGetPayloadMatches() {
		WatchdogApi watchDogApi = new WatchdogApi();
		try {
		    // The configuration must equal the expected decoded text exactly, and any exception
		    // fails the test.
		    Assert.assertEquals(StringDecoder.decode(""), watchDogApi.getConfiguration());
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}
	}
	

}

/*
 * JUnit tests for OtpComputer's URL builders. They use one fixed credential set with validation
 * code 123456 and no scratch codes. One test checks the QR code URL; the other checks three
 * otpauth URL cases against expected strings.
 */
package com.warrenstrange.googleauth;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests building authenticator URLs.
 */
public class GoogleAuthenticatorTest {

	private GoogleAuthCredentials credentials;

	/**
	 * Runs before each test, so every test gets a freshly built credentials object.
	 */
	@Before
	public void setUp() throws Exception {
		credentials = new GoogleAuthCredentials(StringDecoder.decode(""), 123456,
				new ArrayList<Integer>());
	}

	@Test
	public void testKeyDerivation() throws Exception {
		// Compares the whole URL string, so any change in parameter order or encoding fails the
		// test.
		Assert.assertEquals(StringDecoder.decode(""),
				OtpComputer.buildQrCodeUrl(
						StringDecoder.decode(""),
						StringDecoder.decode(""), credentials));
	}

	@Test
	public void testOtpValues() throws Exception {

		Assert.assertEquals(
				StringDecoder.decode(""),
				OtpComputer.buildOtpAuthUrl(
						StringDecoder.decode(""), StringDecoder.decode(""),
						credentials));

		Assert.assertEquals(
				StringDecoder.decode(""),
				OtpComputer.buildOtpAuthUrl(
						StringDecoder.decode(""), StringDecoder.decode(""),
						credentials));

		Assert.assertEquals(
				StringDecoder.decode(""),
				OtpComputer.buildOtpAuthUrl(
						StringDecoder.decode(""), StringDecoder.decode(""),
						credentials));
	}
}

/*
 * Checks MailScanner's collapseWhitespace against three decoded inputs, asserting that each result
 * equals a decoded expected string; each assertTrue's first argument is its failure message.
 */
package com.velronia.wefmanager.mailfilter;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class EncoderTest {

	@Test
	public void roundTripEncodedStrings() {
		String s = StringDecoder.decode("");
		String emailSubject = MailScanner.getInstance().collapseWhitespace(s);
		Assert.assertTrue(StringDecoder.decode(""), emailSubject.equals(StringDecoder.decode("")));

		s = StringDecoder.decode("");
		emailSubject = MailScanner.getInstance().collapseWhitespace(s);
		Assert.assertTrue(StringDecoder.decode(""), emailSubject.equals(StringDecoder.decode("")));

		s = StringDecoder.decode("");
		emailSubject = MailScanner.getInstance().collapseWhitespace(s);
		Assert.assertTrue(StringDecoder.decode(""), emailSubject.equals(StringDecoder.decode("")));
	}

	/**
	 * setUp and tearDown are empty, so the test relies only on the MailScanner singleton.
	 */
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}

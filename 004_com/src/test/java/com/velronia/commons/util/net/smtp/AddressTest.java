/*
 * JUnit 3 test that checks SmtpResponse validity on several decoded reply strings and on null and
 * empty input. It then checks that one parsed reply exposes its class type, category and code.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AddressTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddressParsing () {
		
		assertTrue (new SmtpResponse (StringDecoder.decode("")).isValid());
		assertTrue (new SmtpResponse (StringDecoder.decode("")).isValid());
		assertFalse (new SmtpResponse (StringDecoder.decode("")).isValid());
		assertFalse (new SmtpResponse (StringDecoder.decode("")).isValid());
		assertFalse (new SmtpResponse (StringDecoder.decode("")).isValid());
		// Null and empty input must both give an invalid response rather than an exception.
		assertFalse (new SmtpResponse (null).isValid());
		assertFalse (new SmtpResponse ("").isValid());

		SmtpResponse response = new SmtpResponse (StringDecoder.decode(""));
		assertEquals (SmtpResponse.ClassType.PERSISTENT_TRANSIENT_FAILURE, response.getClassType());
		assertEquals (1, response.getCategory ());
		assertEquals (8, response.getCode ());
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}

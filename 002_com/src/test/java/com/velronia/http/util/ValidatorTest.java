/*
 * Passes sample reply strings to ReplyParser and checks isValid, expecting two to be accepted and
 * three rejected, then checks the reply code, category and length reported for one further sample.
 */
package com.velronia.http.util;

import com.velronia.dns.ReplyCode;

import unnamed.StringDecoder;

import junit.framework.TestCase;

/**
 * This class tests the validator
 */
public class ValidatorTest extends TestCase {

	public void testValidation() {

		assertTrue(new ReplyParser(StringDecoder.decode("")).isValid());
		assertTrue(new ReplyParser(StringDecoder.decode("")).isValid());

		assertFalse(new ReplyParser(StringDecoder.decode("")).isValid());
		assertFalse(new ReplyParser(StringDecoder.decode("")).isValid());
		assertFalse(new ReplyParser(StringDecoder.decode("")).isValid());

		// Both null and empty input must be reported as invalid without throwing.
		assertFalse(new ReplyParser(null).isValid());
		assertFalse(new ReplyParser("").isValid());
		ReplyParser parser = new ReplyParser(StringDecoder.decode(""));

		assertEquals(ReplyCode.SAMPLE_REPLY_CODE, parser.getReplyCode());
		assertEquals(1, parser.getCategory());
		assertEquals(8, parser.getLength());

	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

}

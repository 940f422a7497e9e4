/*
 * Checks that MailMessage splits raw message bytes into the expected number of sections for four
 * sample inputs. It also checks that the single section of the last sample equals an expected
 * string.
 */
package com.velronia.xeams.rulesengine;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RuleParserTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParseCounts() {

		String s1 = StringDecoder.decode("");
		// The bytes come from the platform default charset.
		MailMessage message = new MailMessage(s1.getBytes());
		Assert.assertEquals(1, message.getSections().size());

		String s2 = StringDecoder.decode("");
		
		message = new MailMessage(s2.getBytes());
		Assert.assertEquals(2, message.getSections().size());
		
		String s3 = StringDecoder.decode("");
		message = new MailMessage(s3.getBytes());
		Assert.assertEquals(4, message.getSections().size());

		String s4 = StringDecoder.decode("");
		message = new MailMessage(s4.getBytes());
		List<?> list = message.getSections();
		Assert.assertEquals(1, list.size());
		// Checks the section content, not just the count, for the one-section case.
		Assert.assertEquals(StringDecoder.decode(""), list.get(0));
	}

}

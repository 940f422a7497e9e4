/*
 * JUnit 4 tests for MessageFileHolder. One round-trips a holder through stringify and createHolder
 * and compares score, subject and sender. The other passes getFromForHtml output through
 * User.formatEmailSender and prints both.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.xeams.users.User;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class MessageFileHolderTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testStringify() {
		MessageFileHolder mfh;
		// A VelroniaException here is only printed, so the test still passes when construction or
		// parsing throws it.
		try {
			mfh = new MessageFileHolder(StringDecoder.decode(""), 6, true);
			mfh.setSubject("");
			mfh.setFrom("");
			String str = mfh.stringify("");
			Assert.assertNotNull(str);
			// Rebuilds a holder from the stringified text. The asserts check that these three
			// fields survive the round trip.
			MessageFileHolder mfhCopy = MessageFileHolder.createHolder(str, "");
			Assert.assertNotNull(mfhCopy);
			Assert.assertEquals(mfh.score, mfhCopy.score);
			Assert.assertEquals(mfh.subjectStr, mfhCopy.subjectStr);
			Assert.assertEquals(mfh.fromStr, mfhCopy.fromStr);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public void testFromFromHtml() {
		MessageFileHolder mfh;
		try {
			// Nothing is asserted about the output. The test fails only if a call throws, with a
			// VelroniaException reported through Assert.fail.
			mfh = new MessageFileHolder(StringDecoder.decode(""), 6, true);
			String from = mfh.getFromForHtml();
			User user = new User();
			String temp = user.formatEmailSender(from);
			System.out.println(temp);
			System.out.println(from);
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}

	}

}

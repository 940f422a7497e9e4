/*
 * Checks that the shared EmojiCollector loads its sequence data, then that getEmojisIn finds two
 * matches in a decoded MIME subject and none in plain text.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.mail.internet.MimeUtility;

import junit.framework.TestCase;

/**
 * Test for Emoji collector
 */
public class EmojiCollectorTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * Test for Collection<String> getEmojisIn(String)
	 */
	public void testGetEmojisIn() {
		
		String input;
		try {
			// Asserted first, since getEmojisIn returns an empty collection when no pattern was
			// built, which would make the counts meaningless.
			assertTrue(EmojiCollector.getInstance().isValid());
			// MimeUtility.decodeText joins the RFC 2047 encoded words into one Unicode subject for
			// the collector to scan.
			input = MimeUtility.decodeText("=?UTF-8?Q?_=F0=9F=9A=A8=E2=9A=A0=EF=B8=8F_Final_warning:_Yo?= " + 
				 "=?UTF-8?Q?ur_computer_will_no_lon?= " +
				 "=?UTF-8?Q?ger_be_protected,_your_subscription_has_expired?=");
			Collection<String> answer = EmojiCollector.getInstance().getEmojisIn(input);
			assertEquals(2, answer.size());

			// Check for nothing
			input = "Nothing found here";
			answer = EmojiCollector.getInstance().getEmojisIn(input);
			assertEquals(0, answer.size());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}

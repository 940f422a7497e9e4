/*
 * Sends one mail on port 25 through MailSender and expects sendMail to return 2. A listener prints
 * each sent and received line, trimmed, behind a decoded label.
 */
package com.velronia.commons.util.net;

import unnamed.StringDecoder;

import junit.framework.TestCase;

public class MailSenderTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testSend(){
		assertEquals( 2, new MailSender(
				new TextListener() {
					@Override
					public void textSent(String line) {
						// Trimming removes surrounding whitespace such as line terminators, so
						// each protocol line prints as a single console line.
						System.out.println( StringDecoder.d("" ) + line.trim() );
					}
					@Override
					public void textReceived(String line) {
						System.out.println( StringDecoder.d("" ) + line.trim() );
						
					}
				}
		).sendMail( 
			StringDecoder.d(""),
			StringDecoder.d(""),
			StringDecoder.d(""), 
			25, 
			true, false, false 
		) );

	}
}

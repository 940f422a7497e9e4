/*
 * Runs EmailValidator.checkEmail against a named SMTP host on port 25 and asserts a result code of
 * 2, echoing the whole conversation through a viewer.
 */
package com.velronia.commons.util.net;

import junit.framework.TestCase;

public class EmailValidatorTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCheckEmailStringStringStringIntBooleanBooleanBoolean() {
		
		// The anonymous viewer prefixes client lines with C --> and server replies with S <--,
		// trimming surrounding whitespace such as line endings before printing.
		EmailValidator ev = new EmailValidator (new EmailValidationViewer () {
		
		// Prints the text sent to the server
		public void sentToServer(String text) {
			
			System.out.println ("C --> " + text.trim ());
		}
		
		// Prints the text received from the server
		public void receivedFromServer(String text) {
			System.out.println ("S <-- " + text.trim ());
		}
		});
		
		String smtpHost = "mail.vendor.example";
		String senderEmailAddress ="someone@hotmail.com";
		String recipientEmailAddress = "test.user@vendor.example";
		
		
		int actual = ev.checkEmail (smtpHost, senderEmailAddress, recipientEmailAddress, 25, true, false, false);
		assertEquals (2, actual);
	}
}

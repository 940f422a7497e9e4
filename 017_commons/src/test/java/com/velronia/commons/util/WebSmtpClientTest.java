/*
 * Runs four sendEmail calls on one WebSmtpClient against its relay host and asserts each returned
 * status code: a plain request expected to be refused, one with another app id and serial, an
 * anonymous one and an HTML body with attachments.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class WebSmtpClientTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSendEmail() {

		System.setProperty("velronia.http.user.agent", "SyncrifyClient");
		WebSmtpClient client = new WebSmtpClient();
		int answer = client.sendEmail(2, "Example Corp", "2232322232322", "sender@mail.example", "Test Sender", "recipient@inbox.example", "A customized subject", "This is a sample message", false, null, null);
		// SC_NO_SUPPORT is protected, reachable here because the test shares the package.
		assertTrue(answer == WebSmtpClient.SC_NO_SUPPORT);
		
		answer = client.sendEmail(3, "Example Corp", "SERIAL-NUMBER-PLACEHOLDER", "sender@mail.example", "Test Sender", "recipient@inbox.example", "A valid SN", "This is a sample message", false, null, null);
		assertTrue(answer == WebSmtpClient.SC_SUCCESS);
		
		// The grantor makes the first request send only ct, ai and an aa value derived from the
		// token, so the app id refused above is expected to succeed.
		answer = client.sendEmail(2, "Example Corp", "2232322232322", "sender@mail.example", "Test Sender", "recipient@inbox.example", "Anonymously sent", "This is a sample message", false,  new WebSmtpGrantor () {
			public boolean isAnonymousAllowed() {
				return true;
			}			
		} , null);		
		assertTrue(answer == WebSmtpClient.SC_SUCCESS);
		
		try {
			String htmlBody = TGlob.getFileContents("TestData/HtmlEmail.htm");
			// A missing file or one over 10 MB returns CC_ATTACHMENT_ERROR before the e-mail is
			// posted.
			List<File> attachments = new ArrayList<File>();
			attachments.add(new File("TestData//comp.zip"));
			attachments.add(new File("TestData//encTest.png"));
			attachments.add(new File("TestData//drv.png"));			
			answer = client.sendEmail(3, "Example Corp", "SERIAL-NUMBER-PLACEHOLDER", "sender@mail.example", "Test Sender", "recipient@inbox.example", "A sample HTML message with 2 attachments", htmlBody, true, null, attachments);
			assertTrue(answer == WebSmtpClient.SC_SUCCESS);
		} catch ( IOException ioex ) {
			ioex.printStackTrace();
		}
	}
}

/*
 * Runs MessageConverter.convertPlainToHtml over sample .eml files in the TestData directory and
 * checks only whether each call returns bytes or null. Samples labelled as plain text, including
 * those with Russian characters, base64 encoding or one attachment, must produce output. The HTML,
 * multipart/alternative and multipart mixed samples must not. Each produced message is written
 * over the same ModifiedEmail.eml, so only the most recent output remains there.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class MessageConverterTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * Test method for 'com.velronia.commons.net.mail.MessageConverter.convertPlainToHtml(EmailBodyBytes)'
	 */
	public void testConvertPlainToHtml() {
		
		File input = new File("TestData","SinglePartHtml.eml");
		File output = new File("TestData","ModifiedEmail.eml");
		
		MessageConverter mc = new MessageConverter();
		
		try {
			EmailBodyBytes ebb;
			byte[] actual;

			System.out.println("-------- Plain text with Russian characters -------");
			input = new File("TestData","PlainTextWithRussian.eml");
			// Loading a sample can throw IOException. The single catch at the end turns that into
			// a failure, so one unreadable file also skips every later case.
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNotNull(actual);			
			TGlob.saveBytesToFile(output, actual);

			System.out.println("-------- Plain text with Base64 -------");
			input = new File("TestData","base64.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNotNull(actual);			
			TGlob.saveBytesToFile(output, actual);
			
			System.out.println("-------- Plain text -----------------");
			input = new File("TestData","PlainTextNoAttachment.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNotNull(actual);			
			TGlob.saveBytesToFile(output, actual);
			
			System.out.println("-------- Plain text with one attachment -------");
			input = new File("TestData","PlainTextOneAttachment.eml");
			ebb = new EmailBodyBytes(input);
			// A multipart sample passes only if a text/plain part comes before any HTML or
			// alternative part among its direct children, because convertPlainToHtml converts the
			// first such part.
			actual = mc.convertPlainToHtml(ebb);
			assertNotNull(actual);			
			TGlob.saveBytesToFile(output, actual);

			System.out.println("-------- Simple HTML ---------------");			
			input = new File("TestData","SimpleHTML.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			// Null means convertPlainToHtml made no change. That covers HTML at the top level or
			// among direct parts, no plain text part, and a parsing failure, so this assertion
			// cannot tell these cases apart.
			assertNull(actual);			

			System.out.println("------  Multipart Mixed -------------");
			input = new File("TestData","MultipartMixed.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNull(actual);			

			System.out.println("------  Multipart Alternative with related parts -------------");
			input = new File("TestData","MultipartAlternativeWithInlineAttachment.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNull(actual);
			
			System.out.println("-------- Multipart alternative ---------------");
			input = new File("TestData","MultipartAlternative.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			assertNull(actual);
			
			System.out.println("-------- Invalid Email -------");
			input = new File("TestData","InvalidEmail.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			// This invalid sample must still parse well enough for its plain text body to be
			// converted, so a non-null result is required.
			assertNotNull(actual);
			TGlob.saveBytesToFile(output, actual);

			System.out.println("-------- Invalid Email RFC Compliance-------");
			input = new File("TestData","InvalidEmailRFC.eml");
			ebb = new EmailBodyBytes(input);
			actual = mc.convertPlainToHtml(ebb);
			// Unlike InvalidEmail.eml above, this sample must yield no output at all.
			assertNull(actual);			
			
		} catch (IOException e) {
			fail(e.getMessage());
		}

	}
}

/*
 * Runs a JUnit 3 test that feeds a fixed sequence of files through one PlainToHtmlConverter, each
 * file wrapped in a MailMessage, and checks for each whether convert returns bytes or null.
 * Results that are not null are written to one output file, so each write replaces the one before.
 * Any IOException ends the test through fail with its message.
 */
package com.velronia.mail.convert;

import java.io.File;
import java.io.IOException;

import com.velronia.util.FileUtils;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AttachmentRoundTripTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * After a passing run, the output file holds the bytes of the last non-null result, which is
	 * the case checked just before the final one.
	 */
	public void testRoundTrip() {
		File destinationFolder = new File(StringDecoder.decode(""), 
										 StringDecoder.decode(""));
		File sourceEmailFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// One converter instance serves all ten cases, so any state it keeps carries over from one
		// call to the next.
		PlainToHtmlConverter converter = new PlainToHtmlConverter();
		try {
			System.out.println(StringDecoder.decode(""));
	 		File file = new File(StringDecoder.decode(""), 
								 StringDecoder.decode(""));
			MailMessage  mailMessage = new MailMessage (file);
			byte[] bytes = converter.convert(mailMessage);
			// A null result here fails the test before anything is written.
			assertNotNull(bytes);
			FileUtils.writeFile(sourceEmailFile, bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNotNull(bytes);
			FileUtils.writeFile(sourceEmailFile, bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNotNull(bytes);
			FileUtils.writeFile(sourceEmailFile, bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNotNull(bytes);
			FileUtils.writeFile(sourceEmailFile, bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			// From this case on, four inputs in a row must yield null, and nothing is written for
			// them, leaving the earlier output in place.
			assertNull(bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNull(bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNull(bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNull(bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			// This input again must convert, and its bytes overwrite the output file.
			assertNotNull(bytes);
			FileUtils.writeFile(sourceEmailFile, bytes);
			System.out.println(StringDecoder.decode(""));
	 		file = new File(StringDecoder.decode(""), 
							StringDecoder.decode(""));
			mailMessage = new MailMessage (file);
			bytes = converter.convert(mailMessage);
			assertNull(bytes);
		} catch (IOException e) {
			// Turns a read or write error into a test failure rather than an error, using the
			// exception message as the failure text.
			fail(e.getMessage());
		}
	}
}

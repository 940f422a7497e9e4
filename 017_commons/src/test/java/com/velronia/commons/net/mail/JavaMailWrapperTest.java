/*
 * Exercises JavaMailWrapper under JUnit 3, where each public method whose name starts with "test"
 * runs as its own case and no state is shared between them. Several cases open live connections to
 * fixed hosts and ports to list POP3 messages, validate settings, probe capabilities and send
 * mail, so they depend on those servers being reachable. Others load .eml and data fixtures from a
 * TestData directory relative to the working directory and check attachment counts, sizes and
 * charset parsing. Static helpers such as the bypass-number and URI functions are called directly
 * without a wrapper instance.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

/**
 * Unit test for JavaMailWrapper class
 *
 */
public class JavaMailWrapperTest extends TestCase {
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Connects, opens INBOX and prints each message's number, subject and date. Every exception is
	 * caught and printed, so this case passes even when the server cannot be reached.
	 */
	public void testStartTls() {
		String protocol = "pop3";
		String host = "mail.company.example:3110";
		String user = "user1@company.example";
		String password = "PASSWORD_PLACEHOLDER";
		
		JavaMailWrapper ginniePig = new JavaMailWrapper (protocol, host, user, password, host, "ActualName", user, null, "ProfileName", false);
		try {
			ginniePig.connect("INBOX", false);
			ginniePig.openFolder("INBOX", 10, false);
			Message[] messages = ginniePig.getMessages();
			for (Message message : messages) {
				System.out.println (new StringBuilder().append(message.getMessageNumber()).append(" - Subject: ").append(message.getSubject()).append(", Date: ").append(message.getSentDate()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void testValidate () {
		MailConnectionParams params = new MailConnectionParams ("outlook.office365.com", 993, "user2@mailbox.example", "user2@mailbox.example", "APP_PASSWORD_PLACEHOLDER", "ProfileTwo", 'I', 587, 1, 1);
		
		params = new MailConnectionParams ("mail.company.example", 3143, "user1@company.example", "user1@company.example", "PASSWORD_PLACEHOLDER", "UserOne", 'I', 12500, 1, 1);
		

		JavaMailWrapper mailer = new JavaMailWrapper (params);
		List<String> errors = new ArrayList<String> ();
		try {
			// A status of 3 is the expected success result; on any other value the collected error
			// strings are printed before the assertion fails.
			int status = mailer.validate((byte)3, errors);
			if (status != 3) {
				for (String error : errors) {
					System.out.println (new StringBuilder().append("Error: ").append(error));
				}
			}
			
			assertEquals(3, status);

		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public void testCheckCapabilities () {
		JavaMailWrapper mailer = new JavaMailWrapper ();
		// Only prints the returned value without asserting on it, so the case passes whatever the
		// probe returns.
		int results = mailer.checkCapabilities ("mail.company.example", 25);
		System.out.println (results);
	}
	
	public void testGenerateByPassNumber () {
		// Checks that a freshly generated number is recognised, and that any positive multiple of
		// BY_PASS_MAGIC_NUMBER written in decimal is also accepted. For example, random 1000 gives
		// the decimal string of 1000 times that constant. An arbitrary number and null must both
		// be rejected.
		String candidate = JavaMailWrapper.generateByPassNumber();
		assertTrue (JavaMailWrapper.isBypassNumberFromThisInstance (candidate));
		
		int random = TGlob.getARandomInt(1000, 10000);
		candidate = new StringBuilder().append(JavaMailWrapper.BY_PASS_MAGIC_NUMBER * random).toString();
		assertTrue (JavaMailWrapper.isBypassNumberFromThisInstance (candidate));
				
		candidate = "12345678";
		assertFalse (JavaMailWrapper.isBypassNumberFromThisInstance (candidate));
		candidate = null;
		assertFalse (JavaMailWrapper.isBypassNumberFromThisInstance (candidate));
	}
	
	
	/**
	 * This function attaches a file to three differently structured emails
	 */
	public void testAttachFiles () {
	
		// The same attachment goes into three fixtures: a multipart/mixed message, a two-part text
		// and HTML message, and a single-part text message.
		List<File> filesToAttach = new ArrayList<File>();
		filesToAttach.add(new File ("TestData", "SimpleAttachment.txt"));
		
		File outputFile = new File ("TestData", "TestOutputWithAttachment.eml");

	
		JavaMailWrapper jmw = new JavaMailWrapper();
		try {
			File originalEmail = new File ("TestData", "MultipartMixed.eml");
			MimeMessage outputMime = jmw.attachFiles (originalEmail, filesToAttach);
			// Each pass writes to the same output file, replacing what the previous pass saved.
			JavaMailWrapper.saveMimeMessageToFile(outputMime, outputFile);
			assertTrue (outputFile.exists());
			

			originalEmail = new File ("TestData", "TwoPartsTextHtml.eml");
			outputMime = jmw.attachFiles (originalEmail, filesToAttach);
			JavaMailWrapper.saveMimeMessageToFile(outputMime, outputFile);
			assertTrue (outputFile.exists());

			originalEmail = new File ("TestData", "SinglePartText.eml");
			outputMime = jmw.attachFiles (originalEmail, filesToAttach);
			JavaMailWrapper.saveMimeMessageToFile(outputMime, outputFile);
			assertTrue (outputFile.exists());

		} catch (MessagingException e) {
			fail (e.getMessage());
		} catch (IOException e) {
			fail (e.getMessage());
		}
	}
	
	
	public void testExtractEmailFromUri () {


		// The "mailto:" prefix and the "!10m" suffix must both be stripped, leaving only the
		// address; a bare address must come back unchanged.
		String input = "mailto:user3@personal.example!10m";
		String actual = JavaMailWrapper.extractEmailFromUri (input);
		assertEquals("user3@personal.example", actual);

		
		
		input = "user3@personal.example";
		actual = JavaMailWrapper.extractEmailFromUri (input);
		assertEquals("user3@personal.example", actual);


	}
	
	public void testSendActualMessage () {
		
		try {
			// The HTML body is read with a backslash-separated relative path.
			String body = TGlob.getFileContents ("TestData\\HtmlEmail.htm");
			String subject = "Testing with attachment";
			String recipient = "user3@personal.example";
			String cc = "";
			String bcc = "";
			String senderName = "Tester Guy";
			String senderEmail = "someone@nowhere.com";
			boolean isHtml = true;
			boolean prepareAndSend = true;
			boolean sendXByPassHeader = false;
			String emailHost = "mail.company.example";
			String envMailFrom = "someone!nowhere_com_test@company.example";
			
			List<File> files = new ArrayList<File> ();
			files.add(new File ("TestData", "WhiteList.csv.org"));
			
			// Sends through the given host with an envelope sender distinct from the header
			// sender, once with one attachment and once with a null list, and expects a message
			// back both times.
			MimeMessage msg = JavaMailWrapper.sendActualMessage(body, subject, recipient, cc, bcc, senderName, senderEmail, isHtml, prepareAndSend, sendXByPassHeader, emailHost, envMailFrom, files);
			assertNotNull (msg);
			
			subject = "No attachments";
			msg = JavaMailWrapper.sendActualMessage(body, subject, recipient, cc, bcc, senderName, senderEmail, isHtml, prepareAndSend, sendXByPassHeader, emailHost, envMailFrom, null);
			assertNotNull (msg);
		} catch (Exception e) {
			fail (e.getMessage());
		}
	}
	
	
	public void testGetAttachmentPart () {
		File theFile = new File ("TestData", "AttachmentTest1.eml");
		try {
			// Each fixture is parsed from disk and must yield the stated number of attachment
			// parts. For the first two fixtures, the single part's content length must also match
			// exactly.
			MimeMessage theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			List<MailBodyPart> parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(1, parts.size());
			
			
			assertEquals(1290, parts.get(0).getContentLength());
			
			theFile = new File ("TestData", "AttachmentTest2.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(1, parts.size());
			assertEquals(18740349, parts.get(0).getContentLength());

			
			
			theFile = new File ("TestData", "AttachmentTest3.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(4, parts.size());
			
			
			theFile = new File ("TestData", "AttachmentTest4.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(0, parts.size());

			theFile = new File ("TestData", "AttachmentTest5.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(1, parts.size());			
			
			theFile = new File ("TestData", "AttachmentTest6.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			parts = JavaMailWrapper.getAttachmentPart (theMessage, true, true);
			assertEquals(0, parts.size());			
			
			theFile = new File ("TestData", "AttachmentTest7.eml");
			theMessage = JavaMailWrapper.createMimeMessageFromFile(theFile);
			// The first flag is false only for this fixture; the two parts are then matched by
			// file name and their raw byte lengths compared.
			parts = JavaMailWrapper.getAttachmentPart (theMessage, false, true);
			assertEquals(2, parts.size());			
			for (MailBodyPart onePart : parts) {
				if (onePart.getFileName().equalsIgnoreCase("MBS_Studio_Teamplates.via")) {
					assertEquals(5702513, onePart.getRawBytes().length);
				}
				if (onePart.getFileName().equalsIgnoreCase("MBS_Studio_Teamplates.xml")) {
					assertEquals(560196, onePart.getRawBytes().length);
				}
			}
			
			Vector<MailBodyPart> bParts = new Vector<MailBodyPart> ();
			// getContents walks the whole message into bParts, non-attachment parts included, so
			// the count of 5 exceeds the 2 attachments found above.
			int partCount = JavaMailWrapper.getContents (theMessage, bParts, true);
			assertEquals(5, partCount);
			
			for (MailBodyPart onePart : bParts) {
				// Prints each part's hierarchy string beside its content type, for inspection
				// only.
				System.out.println (new StringBuilder().append(onePart.getHierarcyString()).append (" \t").append(onePart.getContentType()));
			}
			
		} catch (IOException e) {
			fail(e.getMessage());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}
	
	
	
	/**
	 * Single quotes, double quotes, no quotes and spaces around "=" must all reduce to the bare
	 * charset, and a trailing format parameter must be ignored.
	 */
	public void testGetCharsetFromContentType () {
		// Case when everything is correct
		String input = "text/plain; charset='windows-1252'; format=flowed";
		String actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		String expected = "windows-1252";
		assertEquals(expected, actual);
		
		// Case without the trailing format parameter
		input = "text/plain; charset='windows-1252'";
		actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		expected = "windows-1252";
		assertEquals(expected, actual);
		
		input = "text/plain; charset=\"windows-1252\"";
		actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		expected = "windows-1252";
		assertEquals(expected, actual);
		
		input = "text/plain; charset=windows-1252";
		actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		expected = "windows-1252";
		assertEquals(expected, actual);

		// When there are spaces between charset and windows-1252
		input = "text/plain; charset = windows-1252";
		actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		expected = "windows-1252";
		assertEquals(expected, actual);

		// Encapsulated in Quotes
		input = "text/plain; charset=\"utf-7\"";
		actual = JavaMailWrapper.getCharsetFromContentType (input, false);
		expected = "utf-7";
		assertEquals(expected, actual);

	}
	
	
	/**
	 * The leading "x" keeps JUnit 3 from running this method, since it only picks up names
	 * beginning with "test".
	 */
	public void xtestConfirmSMTP () {
		String host = "192.168.1.70";
		int port = 12500;
		String userName = "user3@personal.example";
		String password = "secret";
		int encType = 1;
		StringBuffer failureReason = new StringBuffer ();
		// A result of 1 with an empty failureReason is the expected success. The buffer is not
		// cleared before the second call, so that call's check also depends on the first call
		// leaving it empty.
		int actual = JavaMailWrapper.confirmSMTP (host, port, userName, password, encType , failureReason);
		assertEquals(1, actual);
		assertEquals(0, failureReason.length());
		
		// Try again on another port with encryption type 2
		actual = JavaMailWrapper.confirmSMTP (host, 22500, userName, password, 2 , failureReason);
		assertEquals(1, actual);
		assertEquals(0, failureReason.length());
		

		
		// Now try an invalid password
		password = "invalid";
		// The buffer is cleared before the invalid-password attempt, which must return 2 and fill
		// in a reason.
		failureReason.setLength(0);
		actual = JavaMailWrapper.confirmSMTP (host, port, userName, password, encType , failureReason);
		assertEquals(2, actual);
		assertTrue(failureReason.length() > 0);		
	}
	
}

/*
 * Exercises MailMessage2 through fixture files and in-memory byte arrays. It covers reading and
 * rewriting the Subject header, and writeSmtpData, which emits a message in the form the SMTP DATA
 * phase expects. The header tests print their result rather than compare it, so they fail only on
 * a false or null return or an IOException. testLineEndings compares the exact bytes written for
 * each edge case.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailMessageTest extends TestCase {
	File dataDir = new File(StringDecoder.decode(""));

	
	/**
	 * email2 is the same object as email, so the printed text is whatever that instance holds
	 * after updateHeader.
	 */
	public void testSubjectRead(){
		try {
			MailMessage2 email = new MailMessage2(new File(dataDir, StringDecoder.decode("")));
			MailMessage2 email2 = email;
			String sb = MailMessage2.getHeaderValue(email.getText(), "Subject");
			assertTrue(email.updateHeader("Subject", new StringBuilder(StringDecoder.decode("")).append(sb).toString(), true));
			System.out.println(email2.getText());
		} catch (IOException ioException) {
			fail(ioException.getMessage());
		}
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testHeaderReplace() {
		try {
			MailMessage2 email = new MailMessage2(new File(dataDir, StringDecoder.decode("")));
			MailMessage2 xx = email;
			String text = email.getText();
			String sub = MailMessage2.getHeaderValue(text, "Subject");
			// Each withHeaderValue result is fed into the next call, so both edits accumulate in
			// text.
			text = email.withHeaderValue(text, "Subject", new StringBuilder(StringDecoder.decode("")).append(sub).toString(), true);
			assertNotNull(text);
			text = email.withHeaderValue(text, StringDecoder.decode(""), StringDecoder.decode(""), true);
			System.out.println(text);
		} catch (FileNotFoundException ex1) {
			fail(ex1.getMessage());
		} catch (IOException ioException) {
			fail(ioException.getMessage());
		}
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	public void testLineEndings() {
		
		// No trailing line break. writeSmtpData closes the last line with CRLF, then adds the
		// terminator line "." CRLF, giving 3 + 2 + 3 = 8 bytes.
		byte[] a1 = new byte[] {'a', 'b', 'c'};
		byte[] b1 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		MailMessage2 m1 = new MailMessage2(a1);
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		m1.writeSmtpData(baos1);
		byte[] ab1 = baos1.toByteArray();
		assertEquals(8, ab1.length);
		assertTrue(Arrays.equals(b1, ab1));
		
		
		// A line starting with a dot gets a second dot, so ".efg" is sent as "..efg".
		byte[] a2 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', 'e', 'f', 'g', '\r', '\n'};
		byte[] b2 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', 'e', 'f', 'g', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m2 = new MailMessage2(a2);
		m2.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b2, baos1.toByteArray()));
		
		
		// The input already ends in CRLF, so only the terminator is appended, with no extra blank
		// line.
		byte[] a3 = new byte[] {'a', 'b', 'c', '\r', '\n'};
		byte[] b3 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m3 = new MailMessage2(a3);	
		m3.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b3, baos1.toByteArray()));
		
		
		// A line holding just "." would end DATA early, so it is stuffed to ".." ahead of the real
		// terminator.
		byte[] a4 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		byte[] b4 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m4 = new MailMessage2(a4);	
		m4.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b4, baos1.toByteArray()));
		
		
		byte[] a5 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		byte[] b5 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m5 = new MailMessage2(a5);	
		m5.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b5, baos1.toByteArray()));
		
		
		// A dot in mid-line is left alone. Only a dot that starts a line is doubled.
		byte[] a6 = new byte[] {'a', 'b', 'c', '.', 'x', '\r', '\n', 'x', 'y', 'z'};
		byte[] b6 = new byte[] {'a', 'b', 'c', '.', 'x', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m6 = new MailMessage2(a6);	
		m6.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b6, baos1.toByteArray()));
		
		
		byte[] a7 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		byte[] b7 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		baos1 = new ByteArrayOutputStream();
		MailMessage2 m7 = new MailMessage2(a7);	
		m7.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b7, baos1.toByteArray()));
		
		
		// Consecutive dot-only lines are each stuffed.
		byte[] a8 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		byte[] b8 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};	
		baos1 = new ByteArrayOutputStream();	
		MailMessage2 m8 = new MailMessage2(a8);
		m8.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b8, baos1.toByteArray()));
		
		
		// The trailing empty line is kept, so CRLF CRLF stays before the terminator.
		byte[] a9 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '\r', '\n'};
		byte[] b9 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '\r', '\n', '.', '\r', '\n'};	
		baos1 = new ByteArrayOutputStream();	
		MailMessage2 m9 = new MailMessage2(a9);
		m9.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b9, baos1.toByteArray()));
		
		
		// Bare LF breaks are rewritten as CRLF and stuffing still applies, giving exactly the
		// bytes of b9.
		byte[] a10 = new byte[] {'a', 'b', 'c', '\n', '.', '\n', '.', '\n', 'x', 'y', 'z', '\n', '\n'};
		byte[] b10 = new byte[] {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '\r', '\n', '.', '\r', '\n'};	
		baos1 = new ByteArrayOutputStream();	
		MailMessage2 m10 = new MailMessage2(a10);
		m10.writeSmtpData(baos1);
		assertTrue(Arrays.equals(b10, baos1.toByteArray()));
		
		try {
			// The message is read from dest and written to source. The returned count must exceed
			// the input file size because the terminator alone adds three bytes. An IOException
			// here is only printed, so it does not fail the test.
			File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));			
			File dest = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			FileOutputStream fos = new FileOutputStream(source);			
			MailMessage2 m11 = new MailMessage2(dest);	 
			long size = m11.writeSmtpData(fos);
			fos.close();
			assertTrue(size > dest.length());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

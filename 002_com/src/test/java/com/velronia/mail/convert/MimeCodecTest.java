/*
 * Contains JUnit checks of MailMessage. Two tests load a message file, read a header value and
 * rewrite a header with a prefixed form of it. A third test checks writeDotStuffed byte by byte.
 * Across its cases, a line starting with '.' gets a second '.', and a dot inside a line is left
 * alone. A bare LF becomes CRLF, a CRLF is added when the input lacks a final one, and each output
 * ends with the CRLF.CRLF terminator.
 */
package com.velronia.mail.convert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MimeCodecTest extends TestCase {

	/**
	 * The directory that the header tests resolve their message files against.
	 */
	File baseDir = new File (StringDecoder.decode(""));
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEncodedRoundTrip() {
		try {
			MailMessage mail = new MailMessage (new File (baseDir, StringDecoder.decode("")));
			// mail2 refers to the same object as mail, not to a second parse of the file.
			MailMessage mail2 = mail;
			String header = mail.asString();
			String headerValue = MailMessage.getHeaderValue(header, "");
			// The first call builds the header block from the whole message text with the prefixed
			// value, and its result feeds the second call, so both rewrites act on one string.
			header = mail.buildHeaderBlock(header, "", StringDecoder.decode("") + headerValue, true);
			assertNotNull(header);
			header = mail2.buildHeaderBlock(header, StringDecoder.decode(""), StringDecoder.decode(""), true);
			System.out.println (header);
		} catch (FileNotFoundException fnf) {
			fail (fnf.getMessage());
		} catch (IOException ioe) {
			fail (ioe.getMessage());
		}
	}
	
	public void testNameRoundTrip() {
		try {
			MailMessage mail = new MailMessage (new File (baseDir, StringDecoder.decode("")));
			// As above, mail2 is mail itself, so the print shows the message after updateHeader.
			MailMessage mail2 = mail;
			String string = mail.asString();
			String headerValue = MailMessage.getHeaderValue(string, "");
			// The test passes only when updateHeader returns true for the prefixed value.
			assertTrue (mail.updateHeader("", StringDecoder.decode("") + headerValue, true));

			System.out.println (mail2.asString());
		} catch (IOException ioe) {
			fail (ioe.getMessage());
		}
	}

	public void testDotStuffing() {
		// Each input is written dot-stuffed and terminated with CRLF.CRLF
		byte input1[] = {'a', 'b', 'c'};
		byte expected1[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		MailMessage mail = new MailMessage (input1);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mail.writeDotStuffed(baos);
		byte bs[] = baos.toByteArray();
		// Since "abc" lacks a final CRLF, it gains one before the terminator, for 3 + 2 + 3 = 8
		// bytes.
		assertEquals (8, bs.length);
		assertTrue (Arrays.equals(expected1, bs));

		byte input2[] = {'a', 'b', 'c', '\r', '\n', '.', 'e', 'f', 'g', '\r', '\n'};
		// The line ".efg" starts with a dot, so it is written as "..efg". Because the input
		// already ends with CRLF, only the terminator line is appended.
		byte expected2[] = {'a', 'b', 'c', '\r', '\n', '.', '.', 'e', 'f', 'g', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		new MailMessage (input2).writeDotStuffed(baos2);
		assertTrue (Arrays.equals(expected2, baos2.toByteArray()));

		byte input3[] = {'a', 'b', 'c', '\r', '\n'};
		// Input that already ends in CRLF gets no second CRLF before the terminator.
		byte expected3[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
		new MailMessage (input3).writeDotStuffed(baos3);
		assertTrue (Arrays.equals(expected3, baos3.toByteArray()));

		byte input4[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'};
		// A line holding only '.' would read as the end of the data, so it is doubled.
		byte expected4[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos4 = new ByteArrayOutputStream();
		new MailMessage (input4).writeDotStuffed(baos4);
		assertTrue (Arrays.equals(expected4, baos4.toByteArray()));

		byte input5[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		byte expected5[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos5 = new ByteArrayOutputStream();
		new MailMessage (input5).writeDotStuffed(baos5);
		assertTrue (Arrays.equals(expected5, baos5.toByteArray()));

		byte input6[] = {'a', 'b', 'c', '.', 'x', '\r', '\n', 'x', 'y', 'z'};
		// A dot in the middle of a line is not stuffed; only the missing final CRLF and the
		// terminator are added.
		byte expected6[] = {'a', 'b', 'c', '.', 'x', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos6 = new ByteArrayOutputStream();
		new MailMessage (input6).writeDotStuffed(baos6);
		assertTrue (Arrays.equals(expected6, baos6.toByteArray()));

		byte input7[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		byte expected7[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos7 = new ByteArrayOutputStream();
		new MailMessage (input7).writeDotStuffed(baos7);
		assertTrue (Arrays.equals(expected7, baos7.toByteArray()));

		byte input8[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z'};
		// Consecutive dot lines are each stuffed on their own.
		byte expected8[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n',
				'.', '\r', '\n'};
		ByteArrayOutputStream baos8 = new ByteArrayOutputStream();
		new MailMessage (input8).writeDotStuffed(baos8);
		assertTrue (Arrays.equals(expected8, baos8.toByteArray()));

		byte input9[] = {'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n', '\r', '\n'};
		// The trailing empty line is kept as an empty line before the terminator.
		byte expected9[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n',
				'\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos9 = new ByteArrayOutputStream();
		new MailMessage (input9).writeDotStuffed(baos9);
		assertTrue (Arrays.equals(expected9, baos9.toByteArray()));

		// Bare line feeds are written as CRLF
		byte input10[] = {'a', 'b', 'c', '\n', '.', '\n', '.', '\n', 'x', 'y', 'z', '\n', '\n'};
		byte expected10[] = {'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x', 'y', 'z', '\r', '\n',
				'\r', '\n', '.', '\r', '\n'};
		ByteArrayOutputStream baos10 = new ByteArrayOutputStream();
		new MailMessage (input10).writeDotStuffed(baos10);
		assertTrue (Arrays.equals(expected10, baos10.toByteArray()));
		
		try {
			File file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
			File mailFile = new File (StringDecoder.decode(""), StringDecoder.decode(""));
			
			FileOutputStream fos = new FileOutputStream (file);
			MailMessage fileMail = new MailMessage (mailFile);
			// writeDotStuffed returns a count, which is compared below with the size of the source
			// file.
			long count = fileMail.writeDotStuffed(fos);
			fos.close();
			
			// Stuffing at least appends the terminator line, so the count is expected to exceed
			// the file length.
			assertTrue (count > mailFile.length());
		} catch (IOException ioe) {
			// An IOException here, such as from a missing file, is only printed, so the test does
			// not fail on it.
			ioe.printStackTrace();
		}
	}

}

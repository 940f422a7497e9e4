/*
 * JUnit 3 tests for MimeWriter. One checks how string arrays become Address arrays, and the other
 * builds a message from a text file and writes its raw form back to disk. setUp and tearDown only
 * call the TestCase versions.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailUtilsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddressParsing() {
		Address[] a1 = null;
		a1 = MimeWriter.toAddresses((String[])null);
		// A null array must come back as null, not as an empty array.
		assertEquals(StringDecoder.decode(""), null, a1);

		String names[] = null;
		names = new String[3];
		names[0] = StringDecoder.decode("");
		names[1] = StringDecoder.decode("");
		names[2] = StringDecoder.decode("");
		a1 = MimeWriter.toAddresses(names);
		assertEquals(StringDecoder.decode(""), 3, a1.length);

		names = new String[3];
		names[0] = StringDecoder.decode("");
		names[1] = StringDecoder.decode("");
		names[2] = StringDecoder.decode("");
		a1 = MimeWriter.toAddresses(names);
		// Three inputs yielding two addresses means toAddresses is expected to leave out one
		// entry.
		assertEquals(StringDecoder.decode(""), 2, a1.length);
	}

	public void testMessageBuilding() {
		MimeWriter mu = new MimeWriter();
		mu.setHost(StringDecoder.decode(""));
		mu.setSender(StringDecoder.decode(""));
		String body = null;
		try {
			File f = new File(StringDecoder.decode(""));
			body = FileUtil.readTextFile(StringDecoder.decode(""));
			MimeMessage msg = mu.createMessage(StringDecoder.decode("")
					, ""
					, ""
					, StringDecoder.decode("")
					, body
					, true
					, null, true);
			// Any exception is caught and printed, so the test runs the calls without asserting a
			// result.
			FileUtil.writeFile(f, MimeWriter.getRawMessage(msg));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

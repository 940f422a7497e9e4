/*
 * JUnit 3 tests for ContentTypeParser. testAddressParsing checks that parseAddresses returns null
 * for a null array and the expected entry count for three-entry arrays. writeSampleMessage has no
 * test prefix, so JUnit does not run it; it builds a message from a text file and writes it to
 * disk.
 */
package com.velronia.mail.convert;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import com.velronia.util.FileUtils;

import junit.framework.TestCase;

public class MailFormatTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void writeSampleMessage() {
		ContentTypeParser msg = new ContentTypeParser();
		msg.setFrom(StringDecoder.decode(""));
		msg.setSubject(StringDecoder.decode(""));
		try {
			String z = FileUtils.readText(StringDecoder.decode(""));
			MimeMessage alternative = msg.buildMessage("", "", "", StringDecoder.decode(""), z, true, null, true);
			
			FileUtils.writeBytes(new File(StringDecoder.decode("")), ContentTypeParser.toByteArray(alternative));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testAddressParsing() {
		Address[] z = null;
		z = ContentTypeParser.parseAddresses((String[])null);
		assertEquals(StringDecoder.decode(""), null, z);

		// Both arrays start with an empty string, yet the first expects three addresses and the
		// second two.
		z = ContentTypeParser.parseAddresses(new String[] {"", StringDecoder.decode(""), StringDecoder.decode("")});
		assertEquals(StringDecoder.decode(""), 3, z.length);

		z = ContentTypeParser.parseAddresses(new String[] {"", StringDecoder.decode(""), StringDecoder.decode("")});
		assertEquals(StringDecoder.decode(""), 2, z.length);

	}
}

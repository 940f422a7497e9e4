/*
 * Tests MailHeaderParser against header fixture files. The tests look up a header, pull the
 * address out of its value with extractAddress, and read the IP from the first Received header
 * with getFirstReceivedIp. Every case builds a fresh parser for each file, so no state carries
 * over between files.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtils;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PropertyFileStoreTest extends TestCase {

	/**
	 * Applies the same check to three files: the header must be present and extractAddress must
	 * return the expected address exactly. The first expected value must also pass
	 * FileUtils.isValid with true.
	 */
	public void testValueRoundTrip() {
		File dataDir = new File(StringDecoder.decode(""));

		File file = new File (dataDir,  StringDecoder.decode(""));
		MailHeaderParser header = new MailHeaderParser (file);
		MailHeaderParser copyHeader = header;
		String s = header.getHeader (StringDecoder.decode(""));
		assertNotNull (s);
		String expected = StringDecoder.decode("");
		assertTrue(FileUtils.isValid(expected, true));
		s = header.extractAddress(s);
		assertEquals (expected, s);
		
		file = new File (dataDir,  StringDecoder.decode(""));
		header = new MailHeaderParser (file);
		MailHeaderParser anotherCopyHeader = header;
		 s = header.getHeader (StringDecoder.decode(""));
		assertNotNull (s);
		s = header.extractAddress(s);
		 expected =  StringDecoder.decode("");
		assertEquals (expected, s);
		
		file = new File (dataDir,  StringDecoder.decode(""));
		MailHeaderParser anotherHeader = new MailHeaderParser(file);
		MailHeaderParser anotherAnotherCopyHeader = anotherHeader;
		 s = anotherHeader.getHeader (StringDecoder.decode(""));
		assertNotNull (s);
		s = anotherHeader.extractAddress(s);
		 expected = StringDecoder.decode("");
		assertEquals (expected, s);
		
		
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * getFirstReceivedIp returns the expected IP for the first file. For the second file it
	 * returns null even though the looked-up header exists.
	 */
	public void testMissingKey() {
		File dataDir = new File(StringDecoder.decode(""));

		File file = new File(dataDir, StringDecoder.decode(""));
		MailHeaderParser header = new MailHeaderParser(file);
		MailHeaderParser copyHeader = header;
		String value;
		value = header.getHeader(StringDecoder.decode(""));
		assertNotNull (value);
		String firstIP = header.getFirstReceivedIp();
		assertEquals (StringDecoder.decode(""), firstIP);
		
		
		
		file = new File (dataDir,  StringDecoder.decode(""));
		header = new MailHeaderParser (file);
		MailHeaderParser copyHeaderAnother = header;
		 value=header.getHeader (StringDecoder.decode(""));
		assertNotNull (value);
		 firstIP=header.getFirstReceivedIp();
		assertNull (firstIP);
		
	}

}

/*
 * JUnit 3 test of the PatternRegistry singleton: it must be enabled, return two matches for a
 * MIME-encoded subject decoded with MimeUtility, and none for a second subject.
 */
package com.velronia.commons.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import junit.framework.TestCase;

import unnamed.StringCodec;

public class RcLookupTest extends TestCase {

	public void testLookup()
	{
		try
		{
			assertTrue(PatternRegistry.getInstance().isEnabled());
			
			String subject = MimeUtility.decodeText(StringCodec.decode(""));
			assertEquals(2, PatternRegistry.getInstance().findAll(subject).size());
			
			String subject2 = StringCodec.decode("");
			assertEquals(0, PatternRegistry.getInstance().findAll(subject2).size());
		}
		catch (UnsupportedEncodingException e)
		{
			// A decoding failure is printed here and does not fail the test.
			e.printStackTrace();
		}
		
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}
	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception
	{
		super.setUp();
	
	}
}

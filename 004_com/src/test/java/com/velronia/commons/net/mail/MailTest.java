/*
 * A JUnit 3 test that sets a system property and then passes pairs of domain and header strings to
 * MailRouter.getInstance().resolve. Each result is checked for an exact value, for null, or by a
 * suffix and prefix check. All inputs and expected values come from StringDecoder.decode, and
 * setUp and tearDown only delegate to TestCase.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MailTest extends TestCase {

	/**
	 * Verifies the results of {@link MailRouter#resolve(String, String)} for a number of inputs
	 */
	public void testHeaderLookup() {
	
		// Set before any call to MailRouter.getInstance in this test, so the property is already
		// in place when resolve runs.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String strDomain, strHeader, strResult;

		StringDecoder.decode("");
		String strEmpty = "";
		Object objNone = null;
		
		strDomain = StringDecoder.decode("");
		strHeader = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, strHeader);
		assertTrue(strResult.endsWith(StringDecoder.decode("")));
		// Everything except the last four characters of the result must appear in the expected
		// string. A result shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException, which fails the test with an error rather than an
		// assertion failure.
		assertTrue(StringDecoder.decode("").contains(strResult.substring(0, strResult.length() - 4)));

		strDomain = StringDecoder.decode("");
		// Several cases below pass an empty header argument. Some of them expect null and others
		// expect a specific result.
		assertEquals(null, MailRouter.getInstance().resolve(strDomain, ""));
		
		strDomain = StringDecoder.decode("");
		strHeader = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, strHeader);
		assertEquals(StringDecoder.decode(""), strResult);
		
		strDomain = StringDecoder.decode("");
		strHeader = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, strHeader);
		assertEquals(StringDecoder.decode(""), strResult);
		
		strDomain = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, "");
		assertEquals(StringDecoder.decode(""), strResult);
		
		strDomain = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, "");
		assertEquals(null, strResult);
		
		strDomain = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, "");
		assertEquals(null, strResult);

		strDomain = StringDecoder.decode("");
		strHeader = StringDecoder.decode("");
		assertEquals(null, MailRouter.getInstance().resolve(strDomain, strHeader));
		
		strDomain = StringDecoder.decode("");
		strHeader = StringDecoder.decode("");
		strResult = MailRouter.getInstance().resolve(strDomain, strHeader);
		String shouldEqual;
		assertEquals(shouldEqual = StringDecoder.decode(""), strResult);
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}

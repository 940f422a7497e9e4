/*
 * Tests how TokenHolder splits text: quoted input with a '"' quote character under both values of
 * a boolean flag, token counts and indexed access, and getField on null and empty text. It also
 * prints the implementation title, vendor and version of log4j's Layout package, which are null
 * when the jar's manifest lacks them; setUp and tearDown only delegate to TestCase.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import org.apache.log4j.Layout;

import unnamed.StringDecoder;

public class TokenizerTest extends TestCase {

	public void testQuotedTokens() {
		// Here the count comes from the getTokens() array length; the later cases use size() and
		// getToken(index).
		TokenHolder tokens = new TokenHolder(StringDecoder.decode(""), StringDecoder.decode(""), '"', false);
		assertEquals(3, tokens.getTokens().length);
		
		tokens = new TokenHolder(StringDecoder.decode(""), StringDecoder.decode(""), '"', false);
		assertEquals(3, tokens.size());
		assertEquals(StringDecoder.decode(""), tokens.getToken(0));
		assertEquals(StringDecoder.decode(""), tokens.getToken(1));
		assertEquals(StringDecoder.decode(""), tokens.getToken(2));
		
		// Same quote character with the flag set to true, still expecting three tokens.
		tokens = new TokenHolder(StringDecoder.decode(""), StringDecoder.decode(""), '"', true);
		assertEquals(3, tokens.size());
		assertEquals(StringDecoder.decode(""), tokens.getToken(0));
		assertEquals(StringDecoder.decode(""), tokens.getToken(1));
		assertEquals(StringDecoder.decode(""), tokens.getToken(2));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testPackageInfoAndEdgeCases() {
		Package layoutPackage = Layout.class.getPackage();
		System.out.println(layoutPackage);
		System.out.println(StringDecoder.decode("") + layoutPackage.getImplementationTitle());
		System.out.println(StringDecoder.decode("") + layoutPackage.getImplementationVendor());
		System.out.println(StringDecoder.decode("") + layoutPackage.getImplementationVersion());

		// An empty second argument still yields six tokens; indexes 0 and 5 are the first and
		// last.
		TokenHolder tokens = new TokenHolder(StringDecoder.decode(""), "");
		
		assertEquals(6, tokens.size());
		assertEquals(StringDecoder.decode(""),tokens.getToken(0));
		assertEquals(StringDecoder.decode(""),tokens.getToken(5));
		
		assertEquals(StringDecoder.decode(""), new TokenHolder(StringDecoder.decode(""), StringDecoder.decode("")).getField(2));
		assertEquals(StringDecoder.decode(""), new TokenHolder(StringDecoder.decode(""), StringDecoder.decode("")).getField(6));
		// Null text gives a null field rather than an exception, and empty text gives an empty
		// field.
		assertEquals(null, new TokenHolder(null, StringDecoder.decode("")).getField(2));
		assertEquals("", new TokenHolder("", StringDecoder.decode("")).getField(2));
		assertEquals(StringDecoder.decode(""), new TokenHolder(StringDecoder.decode(""), '.', true).getField(2));
		assertEquals(StringDecoder.decode(""), new TokenHolder(StringDecoder.decode(""), StringDecoder.decode("")).getField(2));
	}

}

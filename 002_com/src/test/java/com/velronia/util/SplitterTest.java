/*
 * JUnit 3 tests of Tokenizer across several constructors: string delimiters, a char delimiter with
 * a flag, and a quote character. Each case checks token counts or tokens at given positions. The
 * first test also prints log4j package metadata.
 */
package com.velronia.util;

import junit.framework.TestCase;

import org.apache.log4j.Layout;

import unnamed.StringDecoder;

public class SplitterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testVersionAndSplit() {
		// The Package data comes from log4j's jar manifest. Its title, vendor or version prints as
		// null when the manifest omits it.
		Package pkg = Layout.class.getPackage();

		System.out.println(pkg);

		System.out.println(StringDecoder.decode("") + pkg.getImplementationTitle());
		System.out.println(StringDecoder.decode("") + pkg.getImplementationVendor());
		System.out.println(StringDecoder.decode("") + pkg.getImplementationVersion());
		
		

		Tokenizer st = new Tokenizer(StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(6, st.countTokens());
		assertEquals(StringDecoder.decode(""), st.getToken(0));
		assertEquals(StringDecoder.decode(""), st.getToken(5));

		st = new Tokenizer(StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), st.getTokenAt(2));

		st = new Tokenizer(StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), st.getTokenAt(6));
		
		// A null input gives null from getTokenAt, while an empty input (next case) gives an empty
		// string.
		st = new Tokenizer(null,StringDecoder.decode(""));
		assertEquals(null, st.getTokenAt(2));
		
		st = new Tokenizer("",StringDecoder.decode(""));
		assertEquals("", st.getTokenAt(2));
		
		// This case uses the char-delimiter constructor with its boolean flag set.
		st = new Tokenizer(StringDecoder.decode(""),'.', true);
		assertEquals(StringDecoder.decode(""), st.getTokenAt(2));
		
		st = new Tokenizer(StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), st.getTokenAt(2));

	}

	public void testQuotedSplit() {
		Tokenizer st = new Tokenizer(StringDecoder.decode(""),
				StringDecoder.decode(""), '"', false);
		assertEquals(3, st.getTokens().length);

		String quoted = StringDecoder.decode("");
		st = new Tokenizer(quoted,
				StringDecoder.decode(""), '"', false);
		assertEquals(3, st.countTokens());
		assertEquals(StringDecoder.decode(""), st.getToken(0));
		assertEquals(StringDecoder.decode(""), st.getToken(1));
		assertEquals(StringDecoder.decode(""), st.getToken(2));

		// The same quoted input yields three tokens whichever way the last flag is set.
		st = new Tokenizer(quoted,
				StringDecoder.decode(""), '"', true);
		assertEquals(3, st.countTokens());
		assertEquals(StringDecoder.decode(""), st.getToken(0));
		assertEquals(StringDecoder.decode(""), st.getToken(1));
		assertEquals(StringDecoder.decode(""), st.getToken(2));
	}
}

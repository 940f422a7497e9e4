/*
 * JUnit 3 tests of Tokenizer. They check token counts and zero-based getToken lookups, and field
 * lookups by position with getField. They also cover null and empty input, a char-delimiter
 * constructor, and quote-aware splitting with a quote character and a flag.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class TokenizerTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTokenCount() {
		String input = StringDecoder.d("");
		String delim = StringDecoder.d("");
		Tokenizer tokenizer = new Tokenizer(input, delim);
		// The first input and delimiter must yield exactly three tokens.
		int expected = 3;
		assertEquals(expected, tokenizer.countTokens());

		input = StringDecoder.d("");
		delim = "";
		tokenizer = new Tokenizer(input, delim);
		expected = 6;
		assertEquals(expected, tokenizer.countTokens());

		// getToken is zero-based, so with six tokens index 5 is the last one.
		assertEquals(StringDecoder.d(""), tokenizer.getToken(0));
		assertEquals(StringDecoder.d(""), tokenizer.getToken(5));

		input = StringDecoder.d("");
		delim = StringDecoder.d("");
		String expectedToken = StringDecoder.d("");

		// getField takes a position and returns that single field's text, checked against one
		// expected token.
		String actualToken = new Tokenizer(input, delim).getField(2);
		assertEquals(expectedToken, actualToken);

		input = StringDecoder.d("");
		delim = StringDecoder.d("");
		expectedToken = StringDecoder.d("");
		actualToken = new Tokenizer(input, delim).getField(6);
		assertEquals(expectedToken, actualToken);

		// Null and empty input
		assertEquals(null, new Tokenizer(null, StringDecoder.d("")).getField(2));
		// Null input gives null from getField while empty input gives an empty string, so callers
		// must handle both results.
		assertEquals("", new Tokenizer("", StringDecoder.d("")).getField(2));

		input = StringDecoder.d("");
		expectedToken = StringDecoder.d("");
		// This constructor takes a char delimiter and a boolean flag instead of a delimiter
		// string.
		actualToken = new Tokenizer(input, '.', true).getField(2);
		assertEquals(expectedToken, actualToken);

		input = StringDecoder.d("");
		expectedToken = StringDecoder.d("");
		actualToken = new Tokenizer(input, StringDecoder.d("")).getField(2);
		assertEquals(expectedToken, actualToken);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testQuotedTokens() {
		String testStr = StringDecoder.d("");
		// The double quote is the quote character, with the flag off; three tokens are expected.
		Tokenizer tokenizer = new Tokenizer(testStr, StringDecoder.d(""), '\"', false);
		String[] tokens = tokenizer.getTokens();
		int count = tokens.length;
		assertEquals(3, count);

		testStr = StringDecoder.d("");
		tokenizer = new Tokenizer(testStr, StringDecoder.d(""), '\"', false);

		count = tokenizer.countTokens();
		// The second string must also give three tokens, and each is checked by index.
		assertEquals(3, count);

		assertEquals(StringDecoder.d(""), tokenizer.getToken(0));
		assertEquals(StringDecoder.d(""), tokenizer.getToken(1));
		assertEquals(StringDecoder.d(""), tokenizer.getToken(2));

		// With the flag on, the count must still be 3, and each token is checked again against its
		// own expected value.
		tokenizer = new Tokenizer(testStr, StringDecoder.d(""), '\"', true);
		count = tokenizer.countTokens();
		assertEquals(3, count);

		assertEquals(StringDecoder.d(""), tokenizer.getToken(0));
		assertEquals(StringDecoder.d(""), tokenizer.getToken(1));
		assertEquals(StringDecoder.d(""), tokenizer.getToken(2));
	}
}

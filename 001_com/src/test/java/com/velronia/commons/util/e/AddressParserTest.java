/*
 * Checks AddressParser against a fixed table of inputs. For each input, parse() is run and its
 * domain, host and local are compared with an expected ParsedAddress built through the
 * four-argument constructor. The original field and getType() are never compared, so these tests
 * do not cover them. testIsValid checks that one input is accepted, and setUp and tearDown only
 * delegate to TestCase.
 */
package com.velronia.commons.util.e;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AddressParserTest extends TestCase {

	/**
	 * Every case reuses the input, actual and expected variables and asserts the same three
	 * fields, so a failure message does not say which case broke. To add a case, follow the same
	 * pattern and keep the assertions for all three fields.
	 */
	public void testParsing() {
		String input = StringDecoder.decode("");
		
		ParsedAddress actual = new AddressParser(input).parse();
		// The first case expects every part empty, the shape the parser gives when no branch fills
		// anything in.
		ParsedAddress expected = new ParsedAddress(input, "", "", "");
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		// The expected host is "" while domain and local are filled. This matches the parser
		// branches that set host to "" explicitly.
		expected = new ParsedAddress(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		// Here the domain is expected to be empty while host and local are filled, as in the
		// marker branches that never touch the domain after the regex step.
		expected = new ParsedAddress(input, "", StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		// A plain empty string must also yield three empty parts.
		input = "";
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, "", "", "");
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		// Only the host is expected to be filled. This matches the outcome where a piece cannot be
		// split into two parts and local stays "".
		expected = new ParsedAddress(input, "", StringDecoder.decode(""), "");
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, "", StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		// The host is again expected to be "", like the case near the top, but with a different
		// input.
		expected = new ParsedAddress(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
		
		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = "";
		actual = new AddressParser(input).parse();
		// The same empty input as the earlier empty-string case is compared here against filled
		// domain and host values with an empty local.
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), "");
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);

		input = StringDecoder.decode("");
		actual = new AddressParser(input).parse();
		expected = new ParsedAddress(input, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.domain, actual.domain);
		assertEquals(expected.host, actual.host);
		assertEquals(expected.local, actual.local);
	}
	
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		// Only delegates to TestCase; the test methods create their own parsers.
		super.setUp();
	}

	public void testIsValid() {
		// It passes only if parse() on this input yields a non-null domain containing one of the
		// markers isValid() accepts.
		assertTrue(new AddressParser("").isValid());
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		// Only delegates to TestCase; there is nothing to release.
		super.tearDown();
	}

}

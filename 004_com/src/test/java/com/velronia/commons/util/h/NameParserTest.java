/*
 * Runs NameParser over a fixed series of inputs and, for each one, compares the parsed prefix,
 * first name and last name with a ParsedName built from the expected values. Each case makes a
 * fresh parser, so no state carries from one case into the next. The expected object's source is
 * never compared; only the three name fields are checked, read directly through package access.
 * Cases share one test method, so the first failing assertion stops every case after it.
 */
package com.velronia.commons.util.h;

import static unnamed.StringDecoder.decode;

import junit.framework.TestCase;

public class NameParserTest extends TestCase {

	/**
	 * Only delegates to TestCase; no fixture is prepared or shared between cases.
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParse() {
		String source;
		NameParser hp;
		ParsedName actual, expected;

		// First case expects the prefix and both names to come back empty.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, "", "", "");
		// assertEquals on Strings uses equals, so a field left null fails against an expected
		// empty string.
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects a prefix and a last name with no first name.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), "", decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects both names but no prefix.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, "", decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// The literal empty input must yield an empty prefix and empty names.
		source = "";
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, "", "", "");
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects only a first name, with prefix and last name empty.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, "", decode(""), "");
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects first and last name with an empty prefix.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, "", decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// From here most cases expect all three fields filled, so the prefix match and its
		// trimming are checked together with the name split.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects a prefix and last name while firstName stays empty.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), "", decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Another case where the first name must come back empty beside a prefix and last name.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), "", decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects all three fields set.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects a prefix and first name with lastName empty, as when the name token has no
		// separator.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), "");
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects all three fields set.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Expects all three fields set.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);

		// Last case expects prefix, first name and last name all set; any of the three differing
		// fails the test.
		source = decode("");
		hp = new NameParser(source);
		actual = hp.parse();
		expected = new ParsedName(source, decode(""), decode(""), decode(""));
		assertEquals(expected.prefix, actual.prefix);
		assertEquals(expected.firstName, actual.firstName);
		assertEquals(expected.lastName, actual.lastName);
	}
}

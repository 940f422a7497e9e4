/*
 * Checks parse on a series of inputs and then checks crawler detection on one input. Each parse
 * case builds the expected object with the package-private four-argument constructor and compares
 * only the public userAgent, family and version fields; rawAgent is never compared. The getters
 * are not exercised, since the fields are read directly.
 */
package com.velronia.useragent;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class UserAgentParserTest extends TestCase {

	/**
	 * Adds no cleanup of its own; each test makes its own parser, so nothing is shared between
	 * tests.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * All cases run in one method, so the first failing assertion stops every later case from
	 * running.
	 */
	public void testParse() {
		
		UserAgentInfo expected;

		String in = StringDecoder.decode("");
		// A new parser is made for each input because a parser holds one string, fixed at
		// construction.
		UserAgentInfo actual = new UserAgentParser(in).parse();
		// The first argument only fills rawAgent, which no assertion reads, so passing the same
		// input here only keeps the object complete.
		expected = new UserAgentInfo(in,"","","");
		// assertEquals on strings uses equals, so a field that is null on only one side fails, as
		// when parse leaves userAgent null because the regex found no match.
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);
		
		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		// The expected object lists agent, family and version in that order, which differs from
		// the order the fields are declared in.
		expected =  new UserAgentInfo(in, StringDecoder.decode(""), "", StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in, "", StringDecoder.decode(""), StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = "";
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,"","","");
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);
		
		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		// This case sets a family but no version.
		expected =  new UserAgentInfo(in,"",StringDecoder.decode(""),"");
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,"",StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		// From here on, several cases set all three expected fields from decoded values.
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		// Here the expected family is given as a literal, while agent and version are decoded.
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),"",StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),"",StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = "";
		actual = new UserAgentParser(in).parse();
		// The input is a literal here, yet agent and family are expected from decoded values.
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),"");
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		assertEquals(expected.version, actual.version);

		in = StringDecoder.decode("");
		actual = new UserAgentParser(in).parse();
		expected =  new UserAgentInfo(in,StringDecoder.decode(""),StringDecoder.decode(""),StringDecoder.decode(""));
		assertEquals(expected.userAgent, actual.userAgent);
		assertEquals(expected.family, actual.family);
		// The last parse case checks all three fields, the same as every earlier case.
		assertEquals(expected.version, actual.version);
	}

	/**
	 * Covers only the true path; since isCrawler reparses the input, it also depends on parse
	 * extracting an agent string, because a null agent gives false.
	 */
	public void testCrawlerDetection() {
		UserAgentParser p;
		p = new UserAgentParser("");
		// Passes only if the lowercased extracted agent text contains one of the two markers
		// isCrawler checks.
		assertTrue(p.isCrawler());
	}

	/**
	 * Sets up no fixtures; each test builds its own parser and expected values inline.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
}

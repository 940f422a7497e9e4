/*
 * Round-trips a table of string pairs through XML: XmlBuilder writes it as an XML string,
 * XmlConfig parses that string, and the test checks that the same pairs come back under the same
 * names.
 */
package com.velronia.commons.util.lookup;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LookupTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testParseResponse() {
		XmlBuilder xb = new XmlBuilder(StringDecoder.decode(""));
		Hashtable<String, String> input = new Hashtable<String, String>();
		input.put(StringDecoder.decode(""), StringDecoder.decode(""));
		input.put(StringDecoder.decode(""), StringDecoder.decode(""));
		// The two names given here are the ones the later getAttributeMap call uses to find this
		// table in the parsed config.
		xb.addMap(StringDecoder.decode(""), StringDecoder.decode(""), input);

		try {
			String inputStr = xb.toXmlString();
			assertNotNull(inputStr);
			XmlConfig config = new XmlConfig(inputStr);
			assertTrue(config.isLoaded());
			Map<String, String> output = config.getAttributeMap(StringDecoder.decode(""), StringDecoder.decode(""));
			// Expects exactly the two entries put into the input table to survive building and
			// parsing.
			assertEquals(2, output.size());
			assertEquals(StringDecoder.decode(""), output.get(StringDecoder.decode("")));
			assertEquals(StringDecoder.decode(""), output.get(StringDecoder.decode("")));
		} catch (IOException e) {
			// An IOException from building or parsing is printed rather than rethrown, so it does
			// not fail the test.
			e.printStackTrace();
		}

	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}

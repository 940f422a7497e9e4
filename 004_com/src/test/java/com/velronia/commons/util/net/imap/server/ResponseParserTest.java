/*
 * Table-driven test that feeds each input string to ResponseParser and checks the parsed
 * ResponseItem list. For each case it checks that the list is non-null, that its size matches the
 * expected count and that the first item's format() equals the expected text. Each case's dump is
 * printed with its case number, which helps locate a failing case.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ResponseParserTest extends TestCase {

	/**
	 * One test case: the raw input, the expected format() of the first parsed item and the
	 * expected number of parsed items.
	 */
	class Entry {
		String name;
		String expectedValue;
		int expectedCount;

		Entry(String name, String expectedValue, int expectedCount) {
			this.name = name;
			this.expectedValue = expectedValue;
			this.expectedCount = expectedCount;
		}
	}

	public void testEntries() {
		List<Entry> list = new ArrayList<>();
		int i = 0;
		// Counts above one mean the input yields several items; only the first item's text is
		// compared.
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 2));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 2));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""), StringDecoder.decode(""), 1));
		list.add( new Entry(StringDecoder.decode(""),StringDecoder.decode(""),6));
		
		
		Entry x;
		for (i = 0; i < list.size(); i++) {
			x = list.get(i);
			ResponseParser item = new ResponseParser(x.name);
			List<ResponseItem> resp = item.getResponses();
			// i+1 gives 1-based case numbers in the printed output.
			System.out.println(StringDecoder.decode("") + (i+1) + StringDecoder.decode("") + item.dump());
			assertNotNull(StringDecoder.decode("") + x.name, resp);
			assertEquals(StringDecoder.decode(""), x.expectedCount, resp.size());
			// Reached only after the count check passed, and every expected count is at least one,
			// so get(0) is in range.
			assertEquals(StringDecoder.decode(""), x.expectedValue, resp.get(0).format());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
}

/*
 * Runs an HTML cleaner over a fixture file, saves the cleaned output to a second file, and asserts
 * that a series of substrings occur as many times in the cleaned text as in the original. Cleaning
 * must therefore neither add nor drop any of those substrings.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

import unnamed.StringDecoder;

public class TransformTest extends TestCase {
	/*
	 * @see
	 * TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTransform() {
		try {
			File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			File file1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));

			String content = TGlob.getFileContents(file, "");
			HtmlCleaner2 t = new HtmlCleaner2();
			String cleaned = t.cleanHtml(content);
			// The output is written before the asserts, so it is kept for inspection even when a
			// count check fails.
			TGlob.saveToFile(file1, cleaned);
			// Each assert compares the count of one substring. The cleaned count is passed as the
			// expected value, so a failure message reports the original's count as the actual one.
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));
			assertEquals(StringUtils.countMatches(cleaned, ""), StringUtils.countMatches(content, ""));
			assertEquals(StringUtils.countMatches(cleaned, ""), StringUtils.countMatches(content, ""));
			assertEquals(StringUtils.countMatches(cleaned, StringDecoder.decode("")), StringUtils.countMatches(content, StringDecoder.decode("")));

		} catch (IOException e) {
			// Unlike the parsing test, an IOException here fails the test with its message instead
			// of being swallowed.
			fail(e.getMessage());
		}
	}

}

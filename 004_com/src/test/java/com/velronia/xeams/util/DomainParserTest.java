/*
 * Checks ContentParser against file fixtures. One test expects emptying the elements and
 * re-serializing to give the expected cleaned HTML, and the other expects text extraction to give
 * the expected text.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DomainParserTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParseAndSerializeRoundTrip()
	{
		try {
	
			String html = TGlob.getFileContents(unnamed.h.k(""));
			String expectedText = TGlob.getFileContents(unnamed.h.k(""));
			ContentParser p = new ContentParser(html);
			// emptyElements runs before getCleanHtml, so the expected file must hold the markup
			// after the elements are emptied.
			p.emptyElements();
			String actual = p.getCleanHtml();
			
			// Remove occurrences of multiple white spaces and then compare.
			
			expectedText = TGlob.removeExtraWhiteSpaces(expectedText, true);
			actual = TGlob.removeExtraWhiteSpaces(actual, true);
			
			// Both sides have their extra whitespace removed and are trimmed, so differences in
			// layout alone do not fail the comparison.
			Assert.assertEquals(expectedText.trim(), actual.trim());
			
		} catch (Exception e) {
			// Any exception, including a missing fixture file, becomes a test failure that carries
			// its message.
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testRender()
	{
		try {
					
			String html = TGlob.getFileContents(unnamed.h.k(""));
			String expectedText = TGlob.getFileContents(unnamed.h.k(""));
			ContentParser p = new ContentParser(html);
			String actual = p.getText();
			
			// Remove occurrences of multiple white spaces and then compare
			
			expectedText = TGlob.removeExtraWhiteSpaces(expectedText, true);
			actual = TGlob.removeExtraWhiteSpaces(actual, true);
			
			Assert.assertEquals(expectedText.trim(), actual.trim());
			
		} catch (Exception e) {
			Assert.fail(e.getMessage());
		}
	}
}

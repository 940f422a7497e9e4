/*
 * Reads an HTML file from the TestData folder, passes it through PrettyHtml, and saves the result
 * next to it for inspection. It then checks that a set of tag and style words occur as often in
 * the output as in the input. Only an IOException from reading or saving fails the test outside
 * the count checks.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class PrettyHtmlTest extends TestCase {

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testBeautify() {

		try {
			// These paths are relative, so they resolve against the working directory the tests
			// run in.
			File ugly = new File("TestData", "uglyHtml.htm");
			File prettyFile = new File("TestData", "prettyHtml.htm");
			
			String contents = TGlob.getFileContents(ugly, "UTF-8");
			
			
			// ------------------------------------------------- Clean HTML
			PrettyHtml ph = new PrettyHtml(); 
			
			// Because only the body's inner HTML is returned, the html, head and body wrappers are
			// absent from the result.
			String pretty = ph.beautify(contents); 
			TGlob.saveToFile(prettyFile, pretty);
			
			int prettyCount, uglyCount; 
			
			// ---------------------------------- Verify some content
			prettyCount = StringUtils.countMatches(pretty, "<h1>");
			// Counts must match exactly: if Jsoup dropped, added or renamed an element, these
			// totals would differ.
			uglyCount = StringUtils.countMatches(contents, "<h1>");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "<h2>");
			uglyCount = StringUtils.countMatches(contents, "<h2>");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "<span");
			uglyCount = StringUtils.countMatches(contents, "<span");
			assertEquals(prettyCount, uglyCount);

			prettyCount = StringUtils.countMatches(pretty, "<img");
			uglyCount = StringUtils.countMatches(contents, "<img");
			assertEquals(prettyCount, uglyCount);

			prettyCount = StringUtils.countMatches(pretty, "<br");
			uglyCount = StringUtils.countMatches(contents, "<br");
			assertEquals(prettyCount, uglyCount);
			
			// --------------------------------------- Verify styling content is kept 
			
			prettyCount = StringUtils.countMatches(pretty, "style");
			// These are plain substring counts. "style" also matches inside text, attribute values
			// or longer words, so the check compares raw occurrences, not attributes.
			uglyCount = StringUtils.countMatches(contents, "style");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "font");
			uglyCount = StringUtils.countMatches(contents, "font");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "class");
			uglyCount = StringUtils.countMatches(contents, "class");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "size");
			uglyCount = StringUtils.countMatches(contents, "size");
			assertEquals(prettyCount, uglyCount);
			
			prettyCount = StringUtils.countMatches(pretty, "bold");
			uglyCount = StringUtils.countMatches(contents, "bold");
			assertEquals(prettyCount, uglyCount);

		} catch (IOException e) {
			// The exception message becomes the failure reason.
			fail(e.getMessage());
		}
	}

}

/*
 * Loads an HTML file into HtmlDocument2, rebases its links on a fixed URL and asserts that the
 * safe HTML output contains that URL.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class TextBufferTest extends TestCase {

	public void testAppend() {
		try {
			String input = IoUtil.readFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			HtmlDocument2 hdoc = new HtmlDocument2(input);
			String url = StringDecoder.decode("");
			hdoc.rebaseLinks(url);
			String result = hdoc.getSafeHtml();
			// The result is passed as the failure message, so a failing run shows the HTML that
			// was produced.
			assertTrue(result, result.contains(url));

		} catch (IOException e) {
			fail(e.getMessage());
		}
	}
	
	/**
	 * The name lacks the test prefix, so JUnit 3 does not run this method; it prints rewriteLinks
	 * output for inspection by hand.
	 */
	public void printBufferResult(){
		try {
			String input = IoUtil.readFile(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			HtmlDocument2 hdoc = new HtmlDocument2(input);
			hdoc.rewriteLinks(StringDecoder.decode(""));
			String result = hdoc.getSafeHtml();
			System.out.println(result);			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

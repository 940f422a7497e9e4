/*
 * Checks HTML parsing against two fixture files. The first is parsed and its image sources and
 * comments are counted and matched. The second fills values into a list of name/value pairs. Any
 * IOException, including a missing fixture, is only printed, so the test still passes when a file
 * cannot be read.
 */
package com.velronia.commons.util;

import org.apache.commons.httpclient.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ParsedFileTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParse() {
		String content;
		try {
			File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			content = TGlob.getFileContents(file);
			HtmlParser pf = new HtmlParser(content);
			
			// Test image sources
			List<String> images = pf.getImageSources();
			// The first fixture must hold exactly one image source.
			assertEquals(1, images.size());
			
			// Test comments
			List<String> comments = pf.getComments();
			assertEquals(2, comments.size());
			// Each comment is checked by substring, not exact text, so surrounding whitespace or
			// extra wording still passes.
			assertTrue(comments.get(0).contains(StringDecoder.decode("")));
			assertTrue(comments.get(1).contains(StringDecoder.decode("")));
			
			// Test forms fields 
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			content = TGlob.getFileContents(file);
			pf = new HtmlParser(content);
			
			// The pairs start with empty values; after fillFormValues each value is read back by
			// list index.
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new NameValuePair(StringDecoder.decode(""), ""));
			list.add(new NameValuePair(StringDecoder.decode(""), ""));
			
			pf.fillFormValues(list);
			assertEquals(StringDecoder.decode(""), list.get(0).getValue());
			assertEquals(StringDecoder.decode(""), list.get(1).getValue());
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

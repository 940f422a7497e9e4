/*
 * Feeds file contents read by TGlob.getFileContents to HtmlCleaner twice: once checking that a
 * rewritten image source appears in the cleaned HTML, and once just printing sanitized output.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ContentParserTest extends TestCase {

	public void testParseContains() {
				   
		try {
			String inputStr = TGlob.getFileContents( new File(StringDecoder.decode(""),StringDecoder.decode("")) );
			HtmlCleaner parser = new HtmlCleaner( inputStr );
			String imgSrcTag = StringDecoder.decode("");
			parser.rewriteImageSources(imgSrcTag);
			String outPut = parser.getCleanHtml();
			// The cleaned text is the failure message, so a failed check shows it whole.
			assertTrue(outPut, outPut.contains(imgSrcTag));
		} catch (IOException ie) {
			fail(ie.getMessage());
		}
	}
	
	public void testParseOutput()  {
		try {
			String inputStr = TGlob.getFileContents( new File(StringDecoder.decode(""),StringDecoder.decode("")) );
			HtmlCleaner parser = new HtmlCleaner( inputStr );
			parser.sanitize(StringDecoder.decode(""));
			String outPut = parser.getCleanHtml();
			System.out.println(outPut);
		} catch (IOException ie) {
			// A read error is only printed, so this test passes unless something other than
			// IOException is thrown.
			ie.printStackTrace();
		}		
	}

}

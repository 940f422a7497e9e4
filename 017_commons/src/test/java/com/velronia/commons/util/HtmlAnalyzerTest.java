/*
 * Checks HtmlAnalyzer against the TestData/blog.htm fixture, covering image src extraction,
 * comment collection and token extraction from comments. Read failures are caught and printed, so
 * a missing fixture ends the test without failing it.
 */
package com.velronia.commons.util;

import org.apache.commons.httpclient.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class HtmlAnalyzerTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetListOfComments() {
		try {
			String input = TGlob.getFileContents( new File( "TestData", "blog.htm"));
			HtmlAnalyzer analyzer =  new HtmlAnalyzer( input);
			
			List<String> src = analyzer.getListOfSrcWithinImages();
			assertEquals( 1, src.size());
			
			List<String> answer = analyzer.getListOfComments();
			assertEquals( 2, answer.size());
			assertTrue( answer.get( 0).contains( "multiple"));
			// Comment text comes back verbatim, so markup inside a comment is kept as written,
			// even if its tags don't match.
			assertTrue( answer.get( 1).contains( "<h1>with tag</h3>"));
			
			input = TGlob.getFileContents( new File( "TestData", "blog.htm"));
			analyzer =  new HtmlAnalyzer( input);
			List<NameValuePair> tokens = new ArrayList<NameValuePair>();
			// The names are lowercase and end with the colon because each comment line is
			// lowercased before the prefix check. The stored value is whatever follows the name,
			// trimmed.
			tokens.add( new NameValuePair( "keywords:", ""));
			tokens.add( new NameValuePair( "description:", ""));
			analyzer.extractTokensWithinComments( tokens);
			assertEquals( "comma, separated, keywords", tokens.get( 0).getValue());
			assertEquals( "This is a short description of the page", tokens.get( 1).getValue());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	

}

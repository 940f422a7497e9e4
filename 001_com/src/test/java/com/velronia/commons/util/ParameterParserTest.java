/*
 * Exercises HtmlExtractor on two fixture files. The first must yield one default select value and
 * two comments, each containing a fixed text. For the second, applyValues must fill in the values
 * of two name/value pairs that were created empty.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class ParameterParserTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testParseParameters() {
		try {
			String s = FileUtil.readFile(new File(unnamed.I.C(""), unnamed.I.C("")));
			
			HtmlExtractor p1 = new HtmlExtractor(s);
			assertEquals(1, p1.selectValuesDefault().size());
			
			List<String> list = p1.getComments();
			assertEquals(2, list.size());
			assertTrue(list.get(0).contains(unnamed.I.C("")));
			assertTrue(list.get(1).contains(unnamed.I.C("")));
			
			
			s = FileUtil.readFile(new File(unnamed.I.C(""), unnamed.I.C("")));
			p1 = new HtmlExtractor(s);
			List<NameValuePair> old = new ArrayList<>();	
			old.add(new NameValuePair(unnamed.I.C(""), ""));				
			old.add(new NameValuePair(unnamed.I.C(""), ""));
			// applyValues updates the passed pairs in place, and the assertions below read the
			// values back from the same list.
			p1.applyValues(old);
			assertEquals(unnamed.I.C(""), old.get(0).getValue());
			assertEquals(unnamed.I.C(""), old.get(1).getValue());
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

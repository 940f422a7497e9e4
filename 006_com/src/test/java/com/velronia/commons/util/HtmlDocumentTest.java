/*
 * Reads two HTML files through FileUtils. It checks that the first gives one getSrcs value and two
 * comments with the expected content. It then fills two pairs from the second file's comments and
 * checks the values set.
 */
package com.velronia.commons.util;

import com.velronia.commons.net.httpclient.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class HtmlDocumentTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testParsing() {
		try {		
			String html = FileUtils.readText ( new File( unnamed.I.d(""), unnamed.I.d("")));			
			HtmlDocument doc = new HtmlDocument(html);
	        
	        assertEquals (1, doc.getSrcs().size());
	        
	        List<String> comments = doc.getComments();
	        assertEquals (2, comments.size());
	        assertTrue (comments.get(0).contains(unnamed.I.d("")));
	        assertTrue (comments.get(1).contains(unnamed.I.d("")));

	        String formValueFile = FileUtils.readText ( new File( unnamed.I.d(""), unnamed.I.d("")));	        
	        HtmlDocument formValuesDoc = new HtmlDocument (formValueFile);
	        
	        // Both pairs start empty, so the final assertions see only what fillFormValues wrote;
	        // they rely on list order, with index 0 being the first pair added.
	        List<NameValuePair> list = new ArrayList<NameValuePair>();
	        list.add( new NameValuePair(unnamed.I.d(""), ""));
	        list.add( new NameValuePair(unnamed.I.d(""), ""));
	        formValuesDoc.fillFormValues(list);
	        
	        assertEquals (unnamed.I.d(""), list.get(0).getValue());
	        assertEquals (unnamed.I.d(""), list.get(1).getValue());	        
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}

/*
 * Runs HtmlAnchorWrapper over TestData/Sample.htm with a transformer that rewrites absolute links.
 * It asserts that the output differs from the input and then writes it to TestData/SampleOut.htm.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class HtmlAnchorWrapperTest extends TestCase {

	class MyTransformer implements TagTransformer {
		public String transformUrl(String original) {
			if (original == null ) {
				return "";
			}else 
			if ( original.toLowerCase().startsWith( "http://") || original.toLowerCase().startsWith( "https://")) {
				// Only http and https links are wrapped, with the original URL passed through
				// TGlob.encryptString into the goto parameter. Relative links and links with other
				// schemes stay unchanged.
				return "http://something.com/app?goto=" + TGlob.encryptString( original);
			} else {
				return original;
			}
		}
	}
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testTransform() {
		try {
			String input = TGlob.getFileContents( "TestData/Sample.htm");
			String output = new HtmlAnchorWrapper().transform( input, new MyTransformer());
			// This checks only that the output differs from the input, not how each link was
			// rewritten.
			assertTrue( !input.equalsIgnoreCase( output));
			TGlob.saveToFile( new File( "TestData", "SampleOut.htm"), output);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
	}

}

/*
 * Checks that HtmlRewriter.rewriteAttributes changes a fixture's text when its mapper prefixes and
 * encodes values that start with either of two fixed strings. The rewritten text is then written
 * to a file.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class LineTransformTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testLineTransform() {
		try {
			String s = FileUtil.readContent(unnamed.I.C(""));

			HtmlRewriter hr = new HtmlRewriter();
			
			String s1 = hr.rewriteAttributes(s, new LineMapper() {
				@Override
				public String map(String in_string) {
					// A null value maps to an empty string, so the lowercase checks below cannot
					// throw.
					if (in_string == null) { return ""; }
					if (in_string.toLowerCase().startsWith(unnamed.I.C(""))
							|| in_string.toLowerCase().startsWith(unnamed.I.C(""))
							) {
						return unnamed.I.C("") + FileUtil.encode(in_string);
					}
					return in_string;
				}
			});
			// The comparison ignores case, so the mapper must change more than letter case for
			// this to pass.
			assertTrue (!s.equalsIgnoreCase(s1));
			FileUtil.writeFile(new File(unnamed.I.C(""), unnamed.I.C("")), s1);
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

/*
 * Runs HtmlAttributeRewriter over a loaded text file with a LineFilter that rewrites values
 * starting with either of two fixed prefixes. It checks that the output differs from the input and
 * writes the output to a file.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileTransformTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTransformFile() {
		try {
			String input = IoUtil.loadText(StringDecoder.decode(""));
			String transformed = new HtmlAttributeRewriter().rewriteAttributes(input, new LineFilter() {

				@Override
				public String filter(String input) {
					if (input == null) {
						return "";
					}

					// Lower-casing first makes the prefix test ignore case; a matching value is
					// replaced by fixed text plus IoUtil.encodeText of the whole original value.
					if (input.toLowerCase().startsWith(StringDecoder.decode("")) || input.toLowerCase().startsWith(StringDecoder.decode(""))) {
						return StringDecoder.decode("") + IoUtil.encodeText(input);
					}
					return input;
				}

			});

			// Because equalsIgnoreCase is used, output that differs only in letter case would
			// still fail.
			assertTrue(!input.equalsIgnoreCase(transformed));

			File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			IoUtil.writeFile(f, transformed);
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

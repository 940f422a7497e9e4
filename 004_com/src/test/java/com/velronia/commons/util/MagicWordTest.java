/*
 * Exercises form posting: it builds a file list that holds the attachment only if that file exists
 * on disk, gives the poster a fresh magic word, then posts the form twice and checks each trimmed
 * reply against an expected string.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class MagicWordTest extends TestCase {

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPost() {
		HttpFormPoster hfp = new HttpFormPoster();
		List<File> fileList = new ArrayList<File>();
		
		File file;
		file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// A missing file is skipped rather than failing, so the posts then go out with an empty
		// list.
		if (file.exists()) fileList.add(file);
		
		// Set once, before the first post; both posts reuse this poster and its magic word.
		hfp.magicWord = TGlob.createMagicWord();

		String output = ""; 
		output = hfp.postForm(StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), true, true, fileList);
		// Trimming drops surrounding whitespace, so only the reply text itself is compared.
		assertEquals(StringDecoder.decode(""), output.trim());
		
		output = hfp.postForm(StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), true, true, fileList);
		assertEquals(StringDecoder.decode(""), output.trim());

	}

}

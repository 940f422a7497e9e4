/*
 * Posts one form with an optional file through MultipartFormPoster twice under one session id and
 * checks each trimmed response against fixed expected text.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LicenseKeyGeneratorTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGeneratesValidCodes() {
		MultipartFormPoster poster = new MultipartFormPoster();
		
		List<File> list = new ArrayList<File>();
		
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The file is attached only when it exists, so both posts also run with an empty file
		// list.
		if(file.exists()) {
			list.add(file);
		}
		
		// The session id is set before the first post and kept for the second one.
		poster.sessionId = FileUtils.createSessionId();
		String content = poster.postFormWithFiles(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true, list);
		assertEquals(StringDecoder.decode(""), content.trim());
		
		content = poster.postFormWithFiles(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true, list);
		assertEquals(StringDecoder.decode(""), content.trim());

	}
}

/*
 * JUnit 3 test that calls ServerRequest.sendRequest with different request types, options and
 * attachments, and checks the int code each call returns. A system property is set first so every
 * request sees it.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LicenseVerifierTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLicenseVerification() {
		System.setProperty("", StringDecoder.d(""));

		ServerRequest request = new ServerRequest();
		int ret = 0;
		// Type 2 with null options and no files is expected to return -4. The same call with
		// options allowing anonymous use, below, must return 1, so that option alone separates the
		// two results.
		assertTrue((ret = request.sendRequest(2, StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""),
				StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""), 
				StringDecoder.d(""), false, null, null)) == -4);
				
		// Type 3 with no options and no files is expected to succeed with 1.
		assertTrue((ret = request.sendRequest(3, StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""),
				StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""), 
				StringDecoder.d(""), false, null, null)) == 1);
					
		assertTrue((ret = request.sendRequest(2, StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""),
				StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""), 
				StringDecoder.d(""), false, 
				new ConfigOptions() {
					// Only isAnonymousAllowed is overridden; every other option keeps the
					// ConfigOptions behaviour.
					public boolean isAnonymousAllowed() {
						return true;
					}
				}
				,null)) == 1);		
		
		// The last call sends text read from a file plus three files with the flag true. An
		// IOException from readFile is only printed, so the test then passes without that
		// assertion.
		try {
			String attachText = FileUtils.readFile(StringDecoder.d(""));
			List<File> files = new ArrayList<File>();
			files.add(new File(StringDecoder.d("")));
			files.add(new File(StringDecoder.d("")));
			files.add(new File(StringDecoder.d("")));
			assertTrue((ret = request.sendRequest(3, StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""),
					StringDecoder.d(""), StringDecoder.d(""), StringDecoder.d(""), 
					attachText, true, null, files)) == 1);
					
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}

/*
 * setUp sets a system property, configures the shared TempFileManager and starts an asynchronous
 * cleanup with 300000. The test then writes a random 50-character string to a new temp file and
 * passes unless the write throws.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class RandomWriteTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		TempFileManager.getInstance().configure(StringDecoder.decode(""), -1);
		TempFileManager.getInstance().cleanupAsync(5*60*1000);
	}

	public void testRandomWrite()	{
		String text = FileUtils.randomString(50);
		FileUtils.writeBytes(TempFileManager.getInstance().createTempFileWithInfix(null), text.getBytes());
	}

	 


}

/*
 * Prepares TempFileManager with a prefix and a background cleanup, then writes 50 random
 * characters into a fresh temporary file.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;

import unnamed.b;

public class KeyGenerationTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		System.setProperty(b.g(""), b.g(""));
		TempFileManager.getInstance().setPrefix(b.g(""), -1);
		
		TempFileManager.getInstance().cleanupAsync(300000L);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testKeyGeneration(){
		
		
		String random = FileUtils.randomString(50);
		
		File f = TempFileManager.getInstance().createTempFileNamed(null);
		
		// No assertion follows, so the test passes unless a call throws.
		FileUtils.writeBytes(f, random.getBytes());
		
	}
	
	
}

/*
 * setUp sets a system property, configures TempFileManager2 and starts an async cleanup with the
 * value 300000; the test writes 50 random characters into a new temp file and passes unless a call
 * throws.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

public class TempFileTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		System.setProperty(unnamed.h.k(""), unnamed.h.k(""));

		TempFileManager2.getInstance().configure(unnamed.h.k(""), -1 );
			
		TempFileManager2.getInstance().cleanupAsync(5*60*1000l);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testWriteRandomBytes() {
		String text = TGlob.getARandomString(50);
		File f = TempFileManager2.getInstance().createNamedTempFile(null);
		TGlob.saveBytesToFile(f, text.getBytes());
	}

}

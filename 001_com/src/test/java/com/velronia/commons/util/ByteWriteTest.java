/*
 * Checks that FileUtil.writeBytes can write bytes to a file from TempFiles.createTempFile; the
 * test passes if nothing is thrown.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ByteWriteTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
		
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
				
		TempFiles.getInstance().initialize(StringDecoder.decode(""), -1);
		// 5 * 60 * 1000 is 300000 ms, five minutes.
		TempFiles.getInstance().setTimeout(5 * 60 * 1000);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testWriteBytes() {

		String s = FileUtil.createString(50);
		byte[] b = s.getBytes();
		
		
		FileUtil.writeBytes(TempFiles.getInstance().createTempFile(null), b);
	}

}

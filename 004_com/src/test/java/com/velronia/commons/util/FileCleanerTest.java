/*
 * Checks that Hashes.hashFilePath returns an expected path for a fixed input, then hashes a file
 * with Hashes.hashFile and prints how long it took.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileCleanerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testCleanup() {
		try {
		    String cnFilePath = Hashes.hashFilePath(StringDecoder.decode(""));
		    assertEquals(StringDecoder.decode(""), cnFilePath);
		    File fl = new File(StringDecoder.decode(""));
		    // Wall-clock milliseconds around the single hashFile call; a VelroniaException from
		    // either Hashes call prints its trace and fails the test.
		    long s = System.currentTimeMillis();
		    Hashes.hashFile(fl);
		    long e = System.currentTimeMillis();
		    System.out.println(new StringBuilder(StringDecoder.decode("")).append(e-s).append(StringDecoder.decode("")).toString());
		} catch (VelroniaException se) {
			se.printStackTrace();
			fail(se.getMessage());
		}
	}
}

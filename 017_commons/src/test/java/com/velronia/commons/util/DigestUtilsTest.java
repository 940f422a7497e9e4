/*
 * JUnit 3 test that checks getMD5ForAFile(String) against a known hex digest for a CSV under
 * TestData, then times a digest of a file at a fixed absolute path. A VelroniaException from
 * either call fails the test.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;

public class DigestUtilsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for {@link com.velronia.commons.util.DigestUtils#getMD5ForAFile(java.io.File)}.
	 */
	public void testGetMD5ForAFileFile() {
		String answer = null, expected = null;
		
		try {
			answer = DigestUtils.getMD5ForAFile("TestData/BuddyList.csv");
			expected = "7a66e0b2dd4f965f3a30256bd455f864";
			assertEquals(expected, answer);
			
			// This second digest is only timed and printed, not compared, so any readable file at
			// that path passes.
			File tFile = new File("C:/data/dummyFiles/1GB.dat");
			long start = System.currentTimeMillis();
			DigestUtils.getMD5ForAFile(tFile);
			System.out.println("It took: " + (System.currentTimeMillis()-start) + " ms");
			
		} catch (VelroniaException e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
		
	}

}

/*
 * Checks that ArchiveHelper reports itself available and then archives one file; a
 * VelroniaException from archiveFile fails the test with its message.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileDeleterTest extends TestCase {

	/**
	 * @throws java.lang.Exception
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @throws java.lang.Exception
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDelete() {

		ArchiveHelper ah = new ArchiveHelper();
		// The test stops here if the helper is unavailable, before any archiving is tried.
		assertTrue(ah.isAvailable());
		
		File f = new File(StringDecoder.decode(""));									
		try {
			ah.archiveFile(f, false);
		} catch (VelroniaException e) {

			fail(e.getMessage());
			
		}

	}

}

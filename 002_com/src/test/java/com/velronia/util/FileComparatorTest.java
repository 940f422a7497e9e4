/*
 * JUnit 3 tests for FileEncryptor. testTransform checks the static transform result for one input.
 * testFileComparison writes two destination files and checks the exact return codes of
 * compareWith, compareDirectory, compareEntry and compareFile. It then confirms that the template
 * source file's timestamp, length and digest are unchanged. testErrorHandling calls readReport
 * twice: the first call must return text that contains a given value, and the second must throw
 * ErrorCodeException.
 */
package com.velronia.util;

import java.io.File;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.fileops.FileInspector;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileComparatorTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTransform() {
		String str = FileEncryptor.transform(StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), str);
	}
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testFileComparison() {
		File templateDataFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File templateFileCompare = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File dstf = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File dstf2 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {
			// Timestamp, length and digest are taken before any compare call, so the checks at the
			// end catch any change to the template file.
			long ts = templateDataFile.lastModified();
			long sz = templateDataFile.length();
			String digest = FileDigest.computeDigest(templateDataFile);
			// Try the comparison
			
			FileInspector.createFileOperations();
			// Each destination file is deleted and rewritten, so every run starts from the same
			// content.
			if (dstf.exists()) dstf.delete();
			FileUtils.writeString(dstf, StringDecoder.decode(""));
			if (dstf2.exists()) dstf2.delete();
			FileUtils.writeString(dstf2, StringDecoder.decode(""));
			
			System.out.println(new StringBuilder(StringDecoder.decode(""))
				.append(System.getProperty(StringDecoder.decode("")))
				.toString());

			// The length is taken after writing, and each later length check confirms that the
			// compare calls before it left dstf unchanged.
			long dt = dstf.length();
			assertEquals(1, new FileEncryptor(true).compareWith(dstf, StringDecoder.decode("")));
			assertEquals(1, new FileEncryptor().compareDirectory(dstf, StringDecoder.decode("")));
			assertEquals(dt, dstf.length());
			assertEquals(1, new FileEncryptor().compareWith(dstf, StringDecoder.decode("")));
			assertEquals(1, new FileEncryptor(true).compareDirectory(dstf, StringDecoder.decode("")));
			assertEquals(dt, dstf.length());
			
			assertEquals(1, new FileEncryptor().compareWith(dstf2, ""));

			// Compare files
			FileEncryptor comparator = new FileEncryptor();
			
			assertEquals(1, comparator.compareWith(templateDataFile, ""));
			assertEquals(1, comparator.compareEntry(templateDataFile, ""));
			// The same file gives different codes for different entry names, and the next line
			// expects 0 from the second template file.
			assertEquals(2, comparator.compareEntry(templateDataFile, StringDecoder.decode("")));
			assertEquals(0, comparator.compareEntry(templateFileCompare, StringDecoder.decode("")));
			assertEquals(1, comparator.compareFile(templateDataFile));
			assertEquals(0, comparator.compareFile(templateFileCompare));
			assertEquals(-4, comparator.compareDirectory(templateDataFile, StringDecoder.decode("")));
			assertEquals(1, comparator.compareDirectory(templateDataFile, ""));
			
			// Check that source directory isn't altered
			assertEquals(ts, templateDataFile.lastModified());
			assertEquals(sz, templateDataFile.length());
			assertEquals(digest, FileDigest.computeDigest(templateDataFile));
			
		} catch (Exception e) {
			// Any exception fails the test with its message.
			fail(e.getMessage()); 
		}
	}
	
	public void testErrorHandling() {
		File src = new File(StringDecoder.decode(""));
		FileEncryptor comparator = new FileEncryptor();	
		try {
			String data;
			// An ErrorCodeException here is only printed; the test fails only when the returned
			// text lacks the expected value.
			assertTrue ((data = comparator.readReport(src, StringDecoder.decode(""))).contains(StringDecoder.decode("")));
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}

		try {
			comparator.readReport(src, StringDecoder.decode(""));
			// Reached only if readReport returns normally; the expected path is the catch branch
			// below.
			fail(StringDecoder.decode(""));
		} catch (ErrorCodeException ee) {
			System.out.println(ee.getMessage());
		}
	}
	
}

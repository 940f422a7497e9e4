/*
 * Creates three subdirectories under a base directory, then checks that filters built by
 * FileFilterFactory accept or reject given names against that directory. It deletes those
 * subdirectories and repeats the checks on a second, nested directory tree, also covering
 * createDefaultFilter. Each block builds its own filter from a pattern and an integer argument (3,
 * 2 or 1). The subdirectories are created before any filter is queried, so every accept call runs
 * while they exist on disk.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Uses the JUnit 3 style: the test method name starts with test and there are no annotations.
 */
public class FileFilterTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Every assertion sits in its own block so each filter variable stays local and one pattern's
	 * results are not mixed with another's.
	 */
	public void testFileFilters() {
		
		/* ---------------------------
		 * Create a list of directories to work on
		 */
		File baseDir = new File(StringDecoder.decode(""));
		// mkdir creates only this one level and its boolean result is not checked, so a directory
		// left from an earlier run does not stop the test.
		File d1 = new File(baseDir, StringDecoder.decode(""));
		d1.mkdir();
		File d2 = new File(baseDir, StringDecoder.decode(""));
		d2.mkdir();
		File d3 = new File(baseDir, StringDecoder.decode(""));
		d3.mkdir();
		
		FileFilterFactory filterFactory = new FileFilterFactory();
		
		{
			PatternFileFilter cf = filterFactory.createFilter(StringDecoder.decode(""), 3);
			assertFalse(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertFalse(cf.accept(baseDir, StringDecoder.decode("")));
		}		
		
		{
			PatternFileFilter cf = filterFactory.createFilter(StringDecoder.decode(""), 3);
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertFalse(cf.accept(baseDir, StringDecoder.decode("")));
			assertFalse(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
		}
		
		{
			PatternFileFilter cf = filterFactory.createFilter(StringDecoder.decode(""), 3);
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			// This call passes d2 rather than baseDir as the directory, so the same filter is
			// checked against a subdirectory.
			assertTrue(cf.accept(d2, StringDecoder.decode("")));
		}
	
		{
			PatternFileFilter cf = filterFactory.createFilter(StringDecoder.decode(""), 2);
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			// The directory passed here is d1, and the name is a plain literal rather than a
			// decoded string.
			assertTrue(cf.accept(d1, ""));
		}
		
		{
			PatternFileFilter cf = filterFactory.createFilter(StringDecoder.decode(""), 3);
			assertTrue(cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
			assertTrue(!cf.accept(baseDir, StringDecoder.decode("")));
		}
		
		// Builds and queries a filter in one expression, with 2 as the integer argument, and
		// expects a rejection.
		assertFalse(filterFactory.createFilter(StringDecoder.decode(""), 2).accept(baseDir, StringDecoder.decode("")));
		
		// Delete these directories created for the file filter testing
		FileUtil.deleteDirectory(d1);
		FileUtil.deleteDirectory(d2);
		FileUtil.deleteDirectory(d3);
		
		/* ---------------------------
		 * Create a list of directories to work on
		 */
		File baseDir2 = new File(StringDecoder.decode(""));
		// mkdirs also creates any missing parent directories, which the nested paths of the second
		// tree need.
		new File(StringDecoder.decode("")).mkdirs();
		new File(StringDecoder.decode("")).mkdirs();
		new File(StringDecoder.decode("")).mkdirs();
		
		{
			PatternFileFilter pf = filterFactory.createFilter(StringDecoder.decode(""), 2);
			assertFalse(pf.accept(baseDir2, StringDecoder.decode("")));
			assertFalse(pf.accept(baseDir2, StringDecoder.decode("")));
			assertTrue(pf.accept(baseDir2, StringDecoder.decode("")));
		}
		
		{
			// createDefaultFilter takes only a pattern and no integer argument.
			PatternFileFilter pf = filterFactory.createDefaultFilter(StringDecoder.decode(""));
			assertFalse(pf.accept(baseDir2, StringDecoder.decode("")));
			assertTrue(pf.accept(baseDir2, StringDecoder.decode("")));
			assertTrue(pf.accept(baseDir2, StringDecoder.decode("")));
		}
		
		{
			PatternFileFilter pf = filterFactory.createFilter(StringDecoder.decode(""), 1);
			assertFalse(pf.accept(baseDir2, StringDecoder.decode("")));
			assertTrue(pf.accept(baseDir2, StringDecoder.decode("")));
		}
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}
}

/*
 * Runs JUnit 3 checks against static helpers of FileUtil: path comparison, file copying and
 * truncation, string handling, number and date parsing, encoding round trips and formatting. Most
 * tests call one FileUtil method with fixed inputs and assert the result. The file tests create
 * real files and directories in the working file system and compare them by length or by HashUtil
 * digests; some of them delete what they made. Two private helpers, checkCopyAndTruncate and
 * checkFileOperations, take a FileOperations object, so the same copy checks run against FileUtil
 * and against the object passed in. Three tests only print values and assert nothing.
 */
package com.velronia.commons.util;

import com.velronia.commons.diskspeed.DiskBenchmark;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.DefaultFileOperations;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.zip.JvmZipSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

/**
 * JUnit 3 runs each public no-argument method whose name starts with test, calling setUp before it
 * and tearDown after it; both overrides here only pass through to TestCase.
 */
public class CommonUtilTest extends TestCase {

	/**
	 * Test comparing file system paths
	 */

	public void testCompareFilePaths() {
		// Builds a five-level chain of File objects under one base path, so comparisons can run
		// between a file, its parent and its grandparent.
		File file = new File(unnamed.G.L(""));
		
		File level1 = new File(file, unnamed.G.L(""));
		
		File level2 = new File(level1, unnamed.G.L(""));
		
		File level3 = new File(level2, unnamed.G.L(""));
		
		File level4 = new File(level3, unnamed.G.L(""));
		// mkdirs creates level4 and every missing ancestor in one call. The exists check lets
		// repeated runs reuse the tree left by an earlier run.
		if ( !level4.exists() )
			level4.mkdirs();
		
		File level5 = new File(level4, unnamed.G.L(""));
		// Writing level5 makes it a real file inside level4, so the comparisons below work on
		// entries that exist on disk.
		FileUtil.writeString(level5, unnamed.G.L(""));
		
		// The assertions expect 0 for a file against its own directory and for a directory against
		// itself.
		assertEquals(0, FileUtil.comparePaths(level5, level4));
		assertEquals(0, FileUtil.comparePaths(level4, level4));

		// The assertions expect 1 for a directory against its parent in every mix of relative and
		// absolute forms, so comparePaths has to resolve both forms to the same location before
		// comparing.
		assertEquals(1, FileUtil.comparePaths(level4, level3));
		assertEquals(1, FileUtil.comparePaths(level4, new File(level3.getAbsolutePath())));
		assertEquals(1, FileUtil.comparePaths(level4.getAbsoluteFile(), level3));
		assertEquals(1, FileUtil.comparePaths(level4.getAbsoluteFile(), level3.getAbsoluteFile()));
		// An absolute level4 against an unrelated path is expected to give -1.
		assertEquals(-1, FileUtil.comparePaths(level4.getAbsoluteFile(), new File(unnamed.G.L(""))));

		File absent = new File(unnamed.G.L(""));
		int result = FileUtil.comparePaths(absent, new File(unnamed.G.L("")));
		// The expected code depends on the file system at run time: 1 if the path named by absent
		// exists, 2 if it does not.
		assertEquals((absent.exists() ? 1 : 2), result);

	}
	
	/**
	 * Checks FileUtil.copyFile, then the given FileOperations.copyFile, then
	 * FileUtil.copyTruncated at several cut sizes, all on a random source of the given number of
	 * megabytes.
	 */
	private void checkCopyAndTruncate(FileOperations fileOps, int megabytes ) {
		File fromFile = new File(unnamed.G.L(""));
		File toFile = new File(unnamed.G.L(""));
		
		// Deleting both files first keeps leftovers from an earlier run from making the length or
		// hash checks pass.
		fromFile.delete();
		toFile.delete();
		
		try {
			DiskBenchmark.writeRandomFile(fromFile, megabytes);
			
			FileUtil.copyFile(fromFile, toFile);
			// A copy must match the source both in length and in HashUtil digest, so a copy of the
			// right size with wrong bytes still fails.
			assertEquals(fromFile.length(), toFile.length());
			assertEquals(HashUtil.hashFileWithLog(fromFile), HashUtil.hashFileWithLog(toFile));
			
		} catch ( Exception ex ) {
			// Any exception from writing, copying or hashing becomes a test failure carrying the
			// exception message.
			fail(ex.getMessage());
		}
		
		toFile.delete();
		// The second copy goes through the FileOperations passed in, after toFile is removed so
		// that implementation writes a fresh file.
		fileOps.copyFile(fromFile, toFile);
		assertEquals(fromFile.length(), toFile.length());
		
		toFile.delete();
		try { 
			File smallFile = new File(unnamed.G.L(""));
			FileUtil.writeString(smallFile, unnamed.G.L(""));
			// A truncated copy must be exactly the requested length. Here that is five bytes fewer
			// than the small source file.
			FileUtil.copyTruncated(smallFile, toFile, smallFile.length() - 5);
			assertEquals(smallFile.length() - 5, toFile.length());
			smallFile.delete();
			
			// Each guard keeps the requested length positive before it is subtracted. For a source
			// of 2,097,152 bytes the cuts of 50, 5,000 and 500,500 bytes run, and the 50,000,500
			// cut is skipped.
			if ( fromFile.length() > 50 ) {
				// toFile is not deleted between these calls. The exact-length assertions therefore
				// only hold if copyTruncated replaces existing content instead of appending to it.
				FileUtil.copyTruncated(fromFile, toFile, fromFile.length() - 50);
				assertEquals(fromFile.length() - 50, toFile.length());
			}
			
			if ( fromFile.length() > 5000 ) {
				FileUtil.copyTruncated(fromFile, toFile, fromFile.length() - 5000);
				assertEquals(fromFile.length() - 5000, toFile.length());
			}
			
			if ( fromFile.length() > 500500 ) {
				FileUtil.copyTruncated(fromFile, toFile, fromFile.length() - 500500);
				assertEquals(fromFile.length() - 500500, toFile.length());
			}
			
			if ( fromFile.length() > 50000500 ) {
				FileUtil.copyTruncated(fromFile, toFile, fromFile.length() - 50000500);
				assertEquals(fromFile.length() - 50000500, toFile.length());
			}
		} catch (IOException e) {
			// An IOException in the truncation block is printed and the method goes on to clean
			// up, so it does not fail the test by itself.
			e.printStackTrace();
		}
		toFile.delete();
		fromFile.delete();
	}
	
	
	/**
	 * Samples FileUtil.randomInRange and requires both ends of each range to appear, which shows
	 * the upper bound is inclusive.
	 */
	public void testRandomDistribution() {
		int triesZero = 0;
		int triesOne = 0;
		
		// Two results only
		for ( int i = 0; i < 100; i++ ) {
			// With two values and 100 draws, a uniform generator misses one of them with
			// probability about 2 × 0.5^100, so a failure here points at the bounds and not at bad
			// luck.
			int result = FileUtil.randomInRange(0, 1);
			if ( result == 0 )
				triesZero++;
			if ( result == 1 )
				triesOne++;
		}
		
		assertTrue(triesZero > 0);
		assertTrue(triesOne > 0);

		// Lower bound, upper bound and everything between
		int valueZero = 0;
		int valueLeft = 0;
		int valueRight = 0;
		// With 11 values and 1000 draws, a uniform generator misses the value 10 with probability
		// (10/11)^1000, which is about e^-95.
		for ( int i = 0; i < 1000; i++ ) {
			int result = FileUtil.randomInRange(0, 10);
			if ( result == 0 )
				valueZero++;
			else if ( result == 10 )
				valueRight++;
			else
				valueLeft++;
		}
		
		assertTrue(valueRight > 0);
		assertTrue(valueZero > 0);
		assertTrue(valueLeft > 0);
	}
	
	public void testSleepAndCheck() {
		// The first timestamp is checked only for being non-empty and is then replaced by a fresh
		// one taken just before the sleep.
		String formerTime = FileUtil.currentTimeStampShort();
		assertTrue(FileUtil.isNotEmpty(formerTime));
		formerTime = FileUtil.currentTimeStampShort();
		FileUtil.sleep(300);
		// The assertion expects false after a 300 ms sleep, so a gap of that size must not count
		// as older than 200 in the terms isOlderThan uses.
		boolean isOlderThan = FileUtil.isOlderThan(formerTime, 200L);
		assertFalse(isOlderThan);
		System.out.println(unnamed.G.L("") + formerTime + unnamed.G.L(""));
	}
	
	public void testMonthAddition() {
		// Calendar months start at 0, so month 1 is February and month 2 is March. set() leaves
		// the millisecond field at the current time's value, and every instant here shares it, so
		// addMonth must keep milliseconds unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.set(2020, 1, 15, 13, 0, 0);
		long time1 = calendar.getTimeInMillis();

		calendar.set(2020, 2, 15, 13, 0, 0);
		long time2 = calendar.getTimeInMillis();
		
		// 15 February 2020 13:00 plus one month is expected to be 15 March 2020 13:00, which also
		// crosses the 29-day February.
		assertEquals(time2, FileUtil.addMonth(time1));
		
		time1 = time2;
		calendar.set(2020, 3, 15, 13, 0, 0);
		time2 = calendar.getTimeInMillis();

		assertEquals(time2, FileUtil.addMonth(time1));
		
		time1 = time2;
		// The calendar is lenient by default, so month 12 of 2020 rolls over to January 2021.
		// Adding a month to that instant must give 15 February 2021, which checks the year
		// boundary.
		calendar.set(2020, 12, 15, 13, 0, 0);
		time2 = calendar.getTimeInMillis();
		calendar.set(2021, 1, 15, 13, 0, 0);
		long time3 = calendar.getTimeInMillis();
		
		assertEquals(time3, FileUtil.addMonth(time2));
	}
	
	public void testReplace() {
		String source = unnamed.G.L("");
		String target = unnamed.G.L("");
		
		// replaceRange is given start 8 and end 10 and must splice target into that span of
		// source.
		assertEquals(unnamed.G.L(""), FileUtil.replaceRange(source, 8, 10, target));		
		
		String tmp8 = unnamed.G.L("");
		String expected = unnamed.G.L("");
		assertEquals(FileUtil.replace(tmp8, unnamed.G.L(""), unnamed.G.L(""), true, true), expected);

		tmp8 = unnamed.G.L("");
		expected = unnamed.G.L("");
		assertEquals(FileUtil.replace(tmp8, unnamed.G.L(""), unnamed.G.L(""), true, true), expected);
		
		tmp8 = unnamed.G.L("");
		expected = unnamed.G.L("");
		assertEquals(FileUtil.replace(tmp8, unnamed.G.L(""), unnamed.G.L(""), true, true), expected);
		
		tmp8 = unnamed.G.L("");
		expected = unnamed.G.L("");
		assertEquals(FileUtil.replace(tmp8, unnamed.G.L(""), unnamed.G.L(""), true, true), expected);
	}

	public void testTempDirName() {
		String prefix = unnamed.G.L("");
		String result = FileUtil.tempDirName(prefix);
		// Only checks that some non-empty name comes back for the prefix.
		assertTrue(result.length() > 0);
	}
	
	public void testNormalizeName() {
		String name = unnamed.G.L("");
		unnamed.G.L("");
		// Make sure this does not crash
		FileUtil.normalizeName(name, true);
		name = unnamed.G.L("");
		unnamed.G.L("");
		FileUtil.normalizeName(name, true);
		
		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeName(name, false));
		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeName(name, false));
		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeName(name, false));
		// An empty name is expected to normalize to an empty string, not to null.
		assertEquals("", FileUtil.normalizeName("", false));
		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeName(name, false));
		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeName(name, false));
	}
	
	public void testGetParentDirectory() { 
		// Rebuilds the same five-level tree as testCompareFilePaths so the walk up from level5
		// runs over real directories.
		File file = new File(unnamed.G.L(""));
		
		File level1 = new File(file, unnamed.G.L(""));
		
		File level2 = new File(level1, unnamed.G.L(""));
		
		File level3 = new File(level2, unnamed.G.L(""));
		
		File level4 = new File(level3, unnamed.G.L(""));
		if ( !level4.exists() )
			level4.mkdirs();
		
		File level5 = new File(level4, unnamed.G.L(""));
		FileUtil.writeString(level5, unnamed.G.L(""));
		
		// Depth 0 returns the direct parent, and each further step goes one directory higher.
		file = FileUtil.getAncestor(level5, 0);
		assertNotNull(file);
		// Absolute paths are compared so the check does not depend on whether getAncestor returns
		// a relative or an absolute File.
		assertEquals(file.getAbsolutePath(), level4.getAbsolutePath());
		
		file = FileUtil.getAncestor(level5, 1);
		assertNotNull(file);
		assertEquals(file.getAbsolutePath(), level3.getAbsolutePath());
		
		file = FileUtil.getAncestor(level5, 20);
		// Asking for more ancestors than the path has is expected to return null instead of
		// throwing.
		assertNull(file);
	}

	public void testCountOccurrences() {
		assertEquals(7, FileUtil.countOccurrences(unnamed.G.L("")));
		// Null and empty input both count as zero occurrences.
		assertEquals(0, FileUtil.countOccurrences(null));
		assertEquals(0, FileUtil.countOccurrences(""));
		assertEquals(0, FileUtil.countOccurrences(unnamed.G.L("")));
		assertEquals(4, FileUtil.countOccurrences(unnamed.G.L("")));
		assertEquals(8, FileUtil.countOccurrences(unnamed.G.L("")));
		assertEquals(7, FileUtil.countOccurrences(unnamed.G.L("")));
		assertEquals(0, FileUtil.countOccurrences(unnamed.G.L("")));
	}
	
	/**
	 * Tests file copies and truncated copies.
	 */
	public void testFileCopies() {
		// When JvmZipSupport.isNonStandardJvm returns false, the test returns before any copy
		// runs.
		if ( !JvmZipSupport.isNonStandardJvm() ) 
			return;
		
		// Copy and truncate checks
		checkCopyAndTruncate(FileInfoTool.createFileOperations(), 2);
		checkCopyAndTruncate(FileInfoTool.createFileOperations(), 20);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	public void testTrimSlashes() {
		String name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.trimChar('/', name));

		name = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.trimChar('/', name));

		String file = unnamed.G.L("");
		// A string made of nothing but the trimmed character is expected to shrink to empty.
		assertEquals("", FileUtil.trimChar('/', file));
	}
	
	public void testTokenize() {
		String source = unnamed.G.L("");  
		// tokenize is expected to yield four tokens for the first source and three for each of the
		// other three.
		String tokens[] = FileUtil.tokenize(source);
		assertEquals(4, tokens.length);
		
		tokens = FileUtil.tokenize(unnamed.G.L(""));  
		assertEquals(3, tokens.length);
		tokens = FileUtil.tokenize(unnamed.G.L(""));  
		assertEquals(3, tokens.length);
		tokens = FileUtil.tokenize(unnamed.G.L(""));  
		assertEquals(3, tokens.length);
	}
	
	public void testReadFileToMap() {
		try {
			// The second argument, 5000, is passed to both readFileContent and readFileToMap.
			// readFileToMap fills the map given to it, and its entries are printed below.
			assertTrue(!FileUtil.readFileContent(unnamed.G.L(""), 5000).isEmpty());
			assertTrue(!FileUtil.readFileContent(unnamed.G.L(""), 5000).isEmpty());
			Map<String, String> map = new HashMap<String, String>();
			assertTrue(!FileUtil.readFileToMap(unnamed.G.L(""), 5000, "", map).isEmpty());
			
			for ( String key : map.keySet() )
				System.out.println(key + unnamed.G.L("") + map.get(key));
		} catch (VelroniaException e) {
			// A VelroniaException is printed and does not fail the test.
			e.printStackTrace();
		}
		
	}
	
	public void testIsBlank() {
		assertEquals(true, FileUtil.isBlank(unnamed.G.L(""), true));
		assertEquals(false, FileUtil.isBlank(unnamed.G.L(""), true));
		assertEquals(false, FileUtil.isBlank(unnamed.G.L(""), true));
		assertEquals(false, FileUtil.isBlank(unnamed.G.L(""), true));
		assertEquals(true, FileUtil.isEmpty(unnamed.G.L("")));
		assertEquals(true, FileUtil.isBlank(unnamed.G.L(""), true));
		// The same input style with the flag set to false is expected to give false, so the flag
		// changes what counts as blank.
		assertEquals(false, FileUtil.isBlank(unnamed.G.L(""), false));
	}

	public void testContainsAny() {
		// The set of characters to look for holds underscore and hyphen. The first four inputs are
		// expected to contain at least one of them, and the last two neither.
		char[] c = new char[2];
		c[0] = '_';
		c[1] = '-';
		
		assertTrue(FileUtil.containsAny(unnamed.G.L(""), c));
		assertTrue(FileUtil.containsAny(unnamed.G.L(""), c));
		assertTrue(FileUtil.containsAny(unnamed.G.L(""), c));
		assertTrue(FileUtil.containsAny(unnamed.G.L(""), c));
		assertFalse(FileUtil.containsAny(unnamed.G.L(""), c));
		assertFalse(FileUtil.containsAny(unnamed.G.L(""), c));
	}
	
	public void testNormalizeWhitespace() {
		String s = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeWhitespace(s, true));

		s = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeWhitespace(s, true));

		assertEquals("", FileUtil.normalizeWhitespace(unnamed.G.L(""), true));
	
		s = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.normalizeWhitespace(s, true));

		// A null input is expected to give an empty string, not null.
		assertEquals("", FileUtil.normalizeWhitespace(null, true));
	}

	public void testPrintTimeOffset() {
		// Prints the result for offsets of -300 and +300 around the current time; nothing is
		// asserted.
		System.out.println(FileUtil.formatTimeOffset(System.currentTimeMillis(), -300f) + unnamed.G.L(""));
		System.out.println(FileUtil.formatTimeOffset(System.currentTimeMillis(), 300f) + unnamed.G.L(""));
	}
	
	public void testWriteFileLength() {
		// The stream holds the bytes of a 1100-character random string. In a single-byte encoding
		// that is 1100 bytes, more than the largest length asked for (1050), so each write has to
		// stop at the requested length.
		ByteArrayInputStream in = new ByteArrayInputStream(FileUtil.randomString(1100).getBytes());
		File toFile = new File(unnamed.G.L(""));

		// The file is deleted before each write so its length reflects only that write.
		if ( toFile.exists() )
			toFile.delete();

		// First a length that is not a multiple of 1024
		long byteLength = 1050;
		// The lengths 1050, 1024, 1025, 100 and 1023 cover values below, at, just past and well
		// past a 1024-byte boundary.
		FileUtil.writeFileFromStream(toFile, byteLength, in);
		assertEquals(toFile.length(), byteLength);
		// reset() moves a ByteArrayInputStream back to its mark. No mark is ever set, so each case
		// reads again from the first byte.
		in.reset();

		// Then exactly 1024
		if ( toFile.exists() )
			toFile.delete();
		byteLength = 1024;
		FileUtil.writeFileFromStream(toFile, byteLength, in);
		assertEquals(toFile.length(), byteLength);
		in.reset();
		
		// One byte more than 1024
		if ( toFile.exists() )
			toFile.delete();
		byteLength = 1025;
		FileUtil.writeFileFromStream(toFile, byteLength, in);
		assertEquals(toFile.length(), byteLength);
		in.reset();

		// Very small
		if ( toFile.exists() )
			toFile.delete();
		byteLength = 100;
		FileUtil.writeFileFromStream(toFile, byteLength, in);
		assertEquals(toFile.length(), byteLength);
		toFile.delete();
		in.reset();

		// One byte less than 1024
		if ( toFile.exists() )
			toFile.delete();
		byteLength = 1_023;
		FileUtil.writeFileFromStream(toFile, byteLength, in);
		assertEquals(toFile.length(), byteLength);
		toFile.delete();
	}
	
	public void testFormatLong() {
		// Prints formatCount for 0, ±1, ±5 and ±12 so sign and magnitude handling can be
		// inspected. Nothing is asserted.
		long value = FileUtil.toLong(0);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(1);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(-1);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(5);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(-5);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(12);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));

		value = FileUtil.toLong(-12);
		System.out.println(unnamed.G.L("") + FileUtil.formatCount(value));
	}
	
	public void testExtractName() {
		String fileName = FileUtil.extractName(unnamed.G.L("")); 
		String match = unnamed.G.L(""); 
		System.out.println(fileName);
		// indexOf greater than 0 requires the match to appear after the first character, not at
		// position 0.
		assertTrue(fileName.indexOf(match) > 0);
	}

	public void testStartsWith() {
		assertTrue(FileUtil.startsWith(unnamed.G.L(""), unnamed.G.L("")));
		// An empty source is expected not to start with the given prefix.
		assertFalse(FileUtil.startsWith("", unnamed.G.L("")));
		assertTrue(FileUtil.startsWith(unnamed.G.L(""), unnamed.G.L("")));
		assertTrue(FileUtil.startsWith(unnamed.G.L(""), unnamed.G.L("")));
	}
	
	/**
	 * Copies fromFile through the given FileOperations, renames the copy and checks that the size
	 * survives both steps. fromFile is read but never created or removed here.
	 */
	private void checkFileOperations(FileOperations fileOps) {
		File fromFile = new File(unnamed.G.L(""));
		File toFile = new File(unnamed.G.L(""));
		File finalFile = new File(unnamed.G.L(""));
		
		// Removing both targets first means the copy and the rename start with no file in their
		// way.
		if ( toFile.exists() )
			toFile.delete();
		if ( finalFile.exists() )
			finalFile.delete();
		
		fileOps.copyFile(fromFile, toFile);
		
		assertEquals(fromFile.length(), toFile.length());
		// renameFile is called with true as its third argument, and its return value must equal
		// the expected string.
		assertEquals(unnamed.G.L(""), fileOps.renameFile(toFile, finalFile, true));
		assertEquals(fromFile.length(), finalFile.length());
		
		toFile.delete();
		finalFile.delete();
	}
	
	public void testRoundTripPadding() {
		String original = unnamed.G.L("");
		// The round trip only returns the original when toHex and fromHex get the same width
		// argument, here 16.
		assertEquals(original, FileUtil.fromHex(FileUtil.toHex(original, 16), 16));
	}

	public void testRepeatString() {
		String source = unnamed.G.L("");
		String target = unnamed.G.L("");
		
		assertEquals(target, FileUtil.repeatString(source, false, true));
		target = unnamed.G.L("");
		String result = FileUtil.repeatString(source, true, false);
		// With the flags set to true and false, the result must keep the source's length and equal
		// the expected string.
		assertTrue(result.length() == source.length());
		assertEquals(target, result);
	}
	
	public void testIsNumeric() {
		String s = unnamed.G.L("");  
		assertTrue(FileUtil.isNumeric(s, true));
		s = unnamed.G.L("");
		assertTrue(FileUtil.isNumeric(s, true));
		s = "";
		// An empty string is expected to count as numeric when the flag is true.
		assertTrue(FileUtil.isNumeric(s, true));
		s = unnamed.G.L("");
		assertFalse(FileUtil.isNumeric(s, true));
		s = unnamed.G.L("");
		assertFalse(FileUtil.isNumeric(s, false));
	}
	
	public void testCopyDirectory() {	
		// Sets up a source and a target directory where one target file already exists before the
		// copy, to see how copyDirectory treats files already present.
		File sourceDir = new File(unnamed.G.L(""), unnamed.G.L(""));
		File targetDir = new File(unnamed.G.L(""), unnamed.G.L(""));
		
		sourceDir.mkdirs();
		targetDir.mkdirs();
		
		try { 
			File sourceFile1 = new File(sourceDir, unnamed.G.L(""));
			File sourceFile2 = new File(sourceDir, unnamed.G.L(""));
			
			// Both source files, and the target file written below, get independent random
			// content, so their digests differ unless one file was copied over another.
			DiskBenchmark.writeRandomFileSized(sourceFile1, 1.0);
			DiskBenchmark.writeRandomFileSized(sourceFile2, 1.0);
			
			assertTrue(sourceFile1.exists());
			assertTrue(sourceFile2.exists());
			
			File targetFile1 = new File(targetDir, unnamed.G.L(""));
			File targetFile2 = new File(targetDir, unnamed.G.L(""));
			
			DiskBenchmark.writeRandomFileSized(targetFile1, 1.0);
			
			// targetFile1 already exists in the target and is expected to stay as it is
			FileUtil.copyDirectory(sourceDir, targetDir, null, false);
			
			assertTrue(targetFile2.exists());
			assertEquals(HashUtil.hashFileWithLog(sourceFile2), HashUtil.hashFileWithLog(targetFile2));
			// Different digests for sourceFile1 and targetFile1 show that the existing target file
			// was not overwritten.
			assertFalse(HashUtil.hashFileWithLog(sourceFile1).equalsIgnoreCase(HashUtil.hashFileWithLog(targetFile1)));
			
			// The directories are removed only when every earlier step succeeds, because a failure
			// jumps straight to the catch.
			FileUtil.deleteRecursive(sourceDir);
			FileUtil.deleteRecursive(targetDir);
			
		} catch ( Exception ex ) {
			fail(ex.getMessage());
		}
	}
	
	public void testCompareFiles() {
		String name = unnamed.G.L("");
		// With true, sanitizeFileName must remove each of the nine characters checked below from
		// the name.
		String clean = FileUtil.sanitizeFileName(name, true);
		
		assertEquals(-1, clean.indexOf('\\'));
		assertEquals(-1, clean.indexOf('/'));	
		assertEquals(-1, clean.indexOf(':'));	
		assertEquals(-1, clean.indexOf('*'));	
		assertEquals(-1, clean.indexOf('?'));	
		assertEquals(-1, clean.indexOf('"'));	
		assertEquals(-1, clean.indexOf('<'));	
		assertEquals(-1, clean.indexOf('>'));	
		assertEquals(-1, clean.indexOf('|'));	

		// Reversing the substitution gives back the original name
		assertEquals(FileUtil.sanitizeFileName(clean, false), name);
	}

	public void testIsAbsolutePath() {
		assertFalse(FileUtil.isAbsolutePath(unnamed.G.L("")));
		assertTrue(FileUtil.isAbsolutePath(unnamed.G.L("")));
		assertFalse(FileUtil.isAbsolutePath(unnamed.G.L("")));
		assertFalse(FileUtil.isAbsolutePath(unnamed.G.L("")));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testParseIntWithDefault() {
		String given;
		// The first five inputs are expected to parse to 123 with a default of 0. The last three
		// are expected to fall back to the default of 10.
		assertEquals(123, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 0));
		assertEquals(123, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 0));
		assertEquals(123, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 0));
		assertEquals(123, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 0));
		assertEquals(123, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 0));
		assertEquals(10, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 10));
		assertEquals(10, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 10));
		assertEquals(10, FileUtil.parseIntWithDefault(given = unnamed.G.L(""), 10));
	}
	
	public void testEncodeDecode() {
		String text = unnamed.G.L("");
		try {
			// Each text must survive encode and then decode unchanged. A VelroniaException from
			// either call fails the test.
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));
			
			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));
			
			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));

			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));

			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));

			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));

			text = unnamed.G.L("");
			assertEquals(text, FileUtil.decode(FileUtil.encode(text)));

			try {
				// Every line produced by splitLines is round-tripped as well. An IOException from
				// splitting is only printed.
				Iterator<String> iter = FileUtil.splitLines(unnamed.G.L("")).iterator();
				while (iter.hasNext())	{
					text = iter.next();
					assertEquals(text, FileUtil.decode(FileUtil.encode(text)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
	
	public void testUrlConversion() {
		String file = unnamed.G.L("");
		String url = unnamed.G.L("");
		try {
			assertEquals(url, FileUtil.toUrl(file));
			
			file = unnamed.G.L("");
			// The second path is expected to give a different URL from the string it is compared
			// with.
			assertFalse(unnamed.G.L("").equals(FileUtil.toUrl(file)));
			
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}
		
	}
	
	public void testGenerateUniqueId() {
		// Two calls in a row must never return the same id.
		assertTrue(!FileUtil.generateUniqueId().equals(FileUtil.generateUniqueId()));
	}
	
	public void testSplitByComma() {
		String source = unnamed.G.L("");
		String[] result = FileUtil.splitByComma(source);
		assertEquals(3, result.length);
		assertEquals(unnamed.G.L(""), result[0]);
		assertEquals(unnamed.G.L(""), result[1]);
		assertEquals(unnamed.G.L(""), result[2]);
		
		// A null input gives an empty array, not null.
		result = FileUtil.splitByComma((String) null);
		assertEquals(0, result.length);
	}
	
	public void testContainsSubstring() {
		assertTrue(FileUtil.unifyCase(unnamed.G.L("")).indexOf(unnamed.G.L("")) > 0);
		assertFalse(FileUtil.unifyCase(unnamed.G.L("")).indexOf(unnamed.G.L("")) > 0);
		assertTrue(FileUtil.unifyCase(unnamed.G.L("")).indexOf(unnamed.G.L("")) > 0);
		assertTrue(FileUtil.unifyCase(unnamed.G.L("")).indexOf(unnamed.G.L("")) > 0);
		// unifyCase(null) must return a non-null string, since indexOf is called on its result. A
		// match at index 0 would also count as false here because of the greater-than-zero test.
		assertFalse(FileUtil.unifyCase(null).indexOf(unnamed.G.L("")) > 0);
	}
	
	public void testNormalizeSlashes() {
		String slashed = unnamed.G.L("");
		String normal = unnamed.G.L("");
		// Five different slash spellings are expected to normalize to the same string.
		assertEquals(normal, FileUtil.normalizeSlashes(slashed));
		assertEquals(normal, FileUtil.normalizeSlashes(slashed = unnamed.G.L("")));
		assertEquals(normal, FileUtil.normalizeSlashes(slashed = unnamed.G.L("")));
		assertEquals(normal, FileUtil.normalizeSlashes(slashed = unnamed.G.L("")));
		assertEquals(normal, FileUtil.normalizeSlashes(slashed = unnamed.G.L("")));
		
		// trimTrailing with true is expected to reduce three different inputs to the same trimmed
		// string.
		String result = FileUtil.trimTrailing(unnamed.G.L(""), true);
		String trimmed = unnamed.G.L("");
		assertEquals(trimmed, result);
		assertEquals(trimmed, FileUtil.trimTrailing(unnamed.G.L(""), true));
		assertEquals(trimmed, FileUtil.trimTrailing(unnamed.G.L(""), true));
	}
	
	public void testFormatTemplate() {
		if ( System.currentTimeMillis() > 0 )
			return;
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("", unnamed.G.L(""));
		map.put(unnamed.G.L(""), unnamed.G.L(""));
		map.put(unnamed.G.L(""), unnamed.G.L(""));
		map.put(unnamed.G.L(""), unnamed.G.L(""));
		map.put(unnamed.G.L(""), unnamed.G.L(""));
		try {
			String result = FileUtil.formatTemplate(unnamed.G.L(""), map);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void testByteDecode() {
		// Base64 text is decoded to raw bytes, turned into a String and passed to decodeBytesText
		// with false. An UnsupportedEncodingException from the String constructor fails the test.
		byte[] b64Bytes = Base64Codec.decode(unnamed.G.L("").toCharArray());
		try {
			String result = FileUtil.decodeBytesText(new String(b64Bytes, ""), false);
			assertEquals(unnamed.G.L(""), result);
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}
		
	}
		
	public void testTruncateToDay() {
		String given = unnamed.G.L("");

		// foo starts at the current local date and time; the fields set below turn it into today's
		// date at a chosen time of day.
		GregorianCalendar foo = new GregorianCalendar();
		// The first input is expected to parse to today's date at exactly 08:00:00.000 local time.
		long result = FileUtil.parseDay(given);
		foo.set(Calendar.HOUR_OF_DAY, 8);
		foo.set(Calendar.MILLISECOND, 0);
		foo.set(Calendar.SECOND, 0);
		foo.set(Calendar.MINUTE, 0);
		assertEquals(foo.getTimeInMillis(), result);
		
		// Two other inputs and null are expected to give 0.
		assertEquals(0L, FileUtil.parseDay(unnamed.G.L("")));
		assertEquals(0L, FileUtil.parseDay(unnamed.G.L("")));
		assertEquals(0L, FileUtil.parseDay(null));
		
		given = unnamed.G.L("");
		result = FileUtil.parseDay(given);
		// Seconds and milliseconds are still 0 from the first setting, so this expects
		// 23:59:00.000 on the same day.
		foo.set(Calendar.HOUR_OF_DAY, 23);
		foo.set(Calendar.MINUTE, 59);
		assertEquals(foo.getTimeInMillis(), result);
		
		given = unnamed.G.L("");
		result = FileUtil.parseDay(given);
		// The last input is expected to give midnight at the start of the same day.
		foo.set(Calendar.HOUR_OF_DAY, 0);
		foo.set(Calendar.MINUTE, 0);
		assertEquals(foo.getTimeInMillis(), result);
	}
	
	public void testPrintNumbers() {

		// Prints the processor count and two formatSize results; nothing is asserted.
		int count = FileUtil.getProcessorCount();
		System.out.println(unnamed.G.L("") + count);

		long source = FileUtil.toMillis(0);
		System.out.println(FileUtil.formatSize(source) + unnamed.G.L("") + source);
		
		source = FileUtil.toLongFlag(0, true);
		System.out.println(FileUtil.formatSize(source) + unnamed.G.L("") + source);
	}
	
	
	public void testLocaleFormatting() {
		// Locale.setDefault changes the default for the whole JVM and is not restored here, so
		// tests that run later in the same JVM see this locale too.
		Locale.setDefault(new Locale("", unnamed.G.L("")));
		double value = 45.523212;
		assertEquals(unnamed.G.L(""), FileUtil.formatLocale(value));
	}
	
	public void testSplitByLength() {
		// 0x0FF is 255, exactly one chunk of the 255-character limit. The later cases trace the
		// split: 256 gives 255 + 1, 300 gives 255 + 45, and 30 gives one chunk of 30.
		String source = FileUtil.randomString(0x0FF);
		String[] result = FileUtil.splitByLength(source, 255);
		assertEquals(1, result.length);
		assertEquals(255, result[0].length());
		
		source = FileUtil.randomString(256);
		result = FileUtil.splitByLength(source, 255);
		assertEquals(2, result.length);
		assertEquals(255, result[0].length());
		assertEquals(1, result[1].length());
		
		source = FileUtil.randomString(300);
		result = FileUtil.splitByLength(source, 255);
		assertEquals(2, result.length);
		assertEquals(255, result[0].length());
		assertEquals(45, result[1].length());
		
		source = FileUtil.randomString(30);
		result = FileUtil.splitByLength(source, 255);
		assertEquals(1, result.length);
		assertEquals(30, result[0].length());
	}
	
	
	public void testCollapseSpaces() {
		String source = unnamed.G.L("");
		// The first boolean argument varies between cases while the second is always true; each
		// case compares the whole result string.
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));

		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));
		
		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));
		
		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, false, true));
		
		source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.collapseSpaces(source, true, true));
	}
	
	public void testPadRight() {
		String source = unnamed.G.L("");
		// The one-argument padRight is expected to give a result exactly 10 characters long for
		// this source.
		assertEquals(10, FileUtil.padRight(source).length());
	}
	
	public void testRemoveSuffix() {
		String result = FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), false);
		assertEquals(unnamed.G.L(""), result);
		result = FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), true);
		unnamed.G.L("");
		assertNull(result);
		// A null source or a null suffix is expected to give null, not an exception.
		result = FileUtil.removeSuffix((String) null, unnamed.G.L(""), true);
		unnamed.G.L("");
		assertNull(result);
		result = FileUtil.removeSuffix(unnamed.G.L(""), null, true);
		unnamed.G.L("");
		assertNull(result);
		result = FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), false);
		unnamed.G.L("");
		assertNull(result);
		// Two inputs are expected to reduce to an empty string, one with the flag false and one
		// with it true.
		assertEquals("", FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), false));
		assertEquals("", FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), true));
		result = FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), false);
		assertEquals(unnamed.G.L(""), result);
		result = FileUtil.removeSuffix(unnamed.G.L(""), unnamed.G.L(""), false);
		assertEquals(unnamed.G.L(""), result);
	}
	
	
	public void testCapitalize() {
		String source = unnamed.G.L("");
		assertEquals(unnamed.G.L(""), FileUtil.capitalize(source));
	}
	
	public void testRandomStrings() {
		for ( int i = 0; i < 10; i++ ) { 
			// Ten ids are drawn, and each must pass isValidId, so randomId must only produce ids
			// that validator accepts.
			String rand = FileUtil.randomId();
			assertTrue(FileUtil.isValidId(rand));
		}
	}
	
	public void testRunCopyChecks() {
		if ( System.currentTimeMillis() > 0 )
			return;
		
		// Runs the same copy and rename check first on DefaultFileOperations, then on the object
		// from FileInfoTool when JvmZipSupport.isNonStandardJvm returns true.
		checkFileOperations(new DefaultFileOperations());

		if ( !JvmZipSupport.isNonStandardJvm() )
			return;
		
		checkFileOperations(FileInfoTool.createFileOperations());
	}
	
	public void testListFiles() {
		List<String> files = FileUtil.listFiles(unnamed.G.L(""), false);
		// Exactly 13 entries are expected, and entries 4, 6 and 12 must hold fixed names. The
		// assertions depend on listFiles returning entries in the same order on every run.
		assertEquals(13, files.size());
		assertEquals(unnamed.G.L(""), files.get(4));
		assertEquals(unnamed.G.L(""), files.get(6));
		assertEquals(unnamed.G.L(""), files.get(12));
	}
	
	public void testTimestamp() {
		// The timestamp for the current time must be positive.
		assertTrue(FileUtil.timestamp(System.currentTimeMillis()) > 0);
	}
}

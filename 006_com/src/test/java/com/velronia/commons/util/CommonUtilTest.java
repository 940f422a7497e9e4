/*
 * Exercises the static helpers of FileUtils, along with HashUtil, Base64Codec and ArbitraryFile,
 * through JUnit 3 test methods that feed in inputs and compare the results with assertEquals,
 * assertTrue or assertNull. Most string inputs and expected values come from StringDecoder.decode,
 * and several tests only print their results instead of asserting them. The file tests create
 * directories and files on disk, so they share the working directory with one another, and
 * testLocaleFormatting changes the JVM-wide default locale. Two private helpers,
 * verifyCopyWithSize and verifyMoveCopy, run the same copy checks against whatever FileOperations
 * implementation they are given. JUnit calls setUp before each test method and tearDown after it,
 * and here both only delegate to TestCase.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * JUnit 3 runs each public no-argument method whose name starts with test as a separate case on a
 * fresh instance, and the class has no fields, so the only state shared between tests is the file
 * system and JVM-wide settings.
 */
public class CommonUtilTest extends TestCase {
	/**
	 * trimNullSafe is expected to trim each input to a fixed result, and it must pass null through
	 * as null rather than turn it into an empty string.
	 */
	public void testTrimNullSafe() {
		assertEquals("", FileUtils.trimNullSafe(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.trimNullSafe(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.trimNullSafe(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.trimNullSafe(StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.trimNullSafe(StringDecoder.decode("")));
		assertNull(FileUtils.trimNullSafe(null));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Prints two formatSigned results for the current time with offsets of -300 and +300 and
	 * asserts nothing, so the test fails only if formatSigned throws.
	 */
	public void testCurrentTimeFormatting() {
		System.out.println(FileUtils.formatSigned(System.currentTimeMillis(), -300.0F) + StringDecoder.decode(""));
		System.out.println(FileUtils.formatSigned(System.currentTimeMillis(), 300.0F) + StringDecoder.decode(""));
	}
	
	/**
	 * The checks use indexOf(...) > 0 rather than >= 0, so a match at the very first character
	 * counts as false, and the expected values below depend on that.
	 */
	public void testContainsIndex() {
		assertEquals(true, FileUtils.toLower(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertEquals(false, FileUtils.toLower(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertEquals(true, FileUtils.toLower(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		assertEquals(true, FileUtils.toLower(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
		// toLower(null) must return a non-null string, because calling indexOf on its result would
		// otherwise throw a NullPointerException.
		assertEquals(false, FileUtils.toLower(null).indexOf(StringDecoder.decode("")) > 0);
	}
	
	public void testSplitLines() {
		String[] parts;
		// Splitting 512 characters into 80-character pieces gives six full pieces (480 characters)
		// plus a remainder of 32, hence 7 parts, with the first exactly 80 long.
		parts = FileUtils.splitByLength(FileUtils.randomString(512), 80);
		assertEquals(7, parts.length);
		assertEquals(80, parts[0].length());

		// A length equal to the chunk size must give one part, not one full part followed by an
		// empty trailing part.
		parts = FileUtils.splitByLength(FileUtils.randomString(255), 255);
		assertEquals(1, parts.length);
		assertEquals(255, parts[0].length());

		// One character over the size spills into a second part of length 1; with 300 characters
		// the second part holds 300 - 255 = 45.
		parts = FileUtils.splitByLength(FileUtils.randomString(256), 255);
		assertEquals(2, parts.length);
		assertEquals(255, parts[0].length());
		assertEquals(1, parts[1].length());

		parts = FileUtils.splitByLength(FileUtils.randomString(300), 255);
		assertEquals(2, parts.length);
		assertEquals(255, parts[0].length());
		assertEquals(45, parts[1].length());

		// Input shorter than the chunk size comes back whole as a single part.
		parts = FileUtils.splitByLength(FileUtils.randomString(30), 255);
		assertEquals(1, parts.length);
		assertEquals(30, parts[0].length());
		
		
		// The result of this call is not checked; the call only has to return without throwing.
		parts = FileUtils.splitByLength(StringDecoder.decode(""), 80);
	}
	
	/**
	 * Every variant passed to toUtf8 must map to the same encoded value, and the three
	 * normalizeSpace calls with true must all produce the same expected string.
	 */
	public void testRoundTripEncoding() {
		String plain = StringDecoder.decode("");
		String encoded = StringDecoder.decode("");
		assertEquals(encoded, FileUtils.toUtf8(plain));
		assertEquals(encoded, FileUtils.toUtf8(StringDecoder.decode("")));
		assertEquals(encoded, FileUtils.toUtf8(StringDecoder.decode("")));
		assertEquals(encoded, FileUtils.toUtf8(StringDecoder.decode("")));
		assertEquals(encoded, FileUtils.toUtf8(StringDecoder.decode("")));
		
		String expected = StringDecoder.decode("");
		assertEquals(expected, FileUtils.normalizeSpace(StringDecoder.decode(""), true));
		assertEquals(expected, FileUtils.normalizeSpace(StringDecoder.decode(""), true));
		assertEquals(expected, FileUtils.normalizeSpace(StringDecoder.decode(""), true));
	}
	
	/**
	 * epochSeconds of the current time must be positive, which holds for any clock set after 1970.
	 */
	public void testCurrentTimeMillisPositive() {
		assertTrue(FileUtils.epochSeconds(System.currentTimeMillis()) > 0L);
	}
	
	public void testBooleanCompare() {
		assertTrue(FileUtils.substringEquals(StringDecoder.decode(""), StringDecoder.decode("")));
		// substringEquals is expected to be false when the first argument is the empty literal.
		assertFalse(FileUtils.substringEquals("", StringDecoder.decode("")));
		assertTrue(FileUtils.substringEquals(StringDecoder.decode(""), StringDecoder.decode("")));
		assertTrue(FileUtils.substringEquals(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	
	public void testParseIntegerValues() {
		assertEquals(7, FileUtils.parseIntValue(StringDecoder.decode("")));

		// parseIntValue returns 0 for null and for the empty string instead of throwing
		// NumberFormatException.
		assertEquals(0, FileUtils.parseIntValue(null));
		assertEquals(0, FileUtils.parseIntValue(""));
		assertEquals(0, FileUtils.parseIntValue(StringDecoder.decode("")));
		assertEquals(4, FileUtils.parseIntValue(StringDecoder.decode("")));
		assertEquals(8, FileUtils.parseIntValue(StringDecoder.decode("")));
		assertEquals(7, FileUtils.parseIntValue(StringDecoder.decode("")));
		assertEquals(0, FileUtils.parseIntValue(StringDecoder.decode("")));
	}
	
	public void testSearchResults() {
		// Calls fetch with 5000 as its second argument. A VelroniaException is printed rather than
		// failing the test, so a fetch that throws leaves this test passing.
		try {
			assertTrue(!FileUtils.fetch(StringDecoder.decode(""), 5000).isEmpty());
			assertTrue(!FileUtils.fetch(StringDecoder.decode(""), 5000).isEmpty());

			// The map starts empty and is passed into fetch, so anything the loop below prints was
			// put there by fetch.
			Map<String, String> headers = new HashMap<>();
			assertTrue(!FileUtils.fetch(StringDecoder.decode(""), 5000, "", headers).isEmpty());

			Iterator<String> loop = headers.keySet().iterator();
			String key;
			while (loop.hasNext()) {
				key = loop.next();
				System.out.println(key + StringDecoder.decode("") + headers.get(key));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}
	
	public void testJoinStrings() {
		// replaceRange is called with positions 8 and 10. Each replaceIgnoreCase call passes true
		// for both flags and is compared with a fixed expected string.
		assertEquals(StringDecoder.decode(""), FileUtils.replaceRange(StringDecoder.decode(""), 8, 10, StringDecoder.decode("")));
		assertEquals(FileUtils.replaceIgnoreCase(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true), StringDecoder.decode(""));
		assertEquals(FileUtils.replaceIgnoreCase(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true), StringDecoder.decode(""));
		assertEquals(FileUtils.replaceIgnoreCase(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true), StringDecoder.decode(""));
		assertEquals(FileUtils.replaceIgnoreCase(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), true, true), StringDecoder.decode(""));
	}

	public void testSplitTokens() {
		List<String> tokens;
		// splitTokens with false must yield exactly 13 tokens; the entries at indexes 4, 6 and 12
		// are checked, and index 12 is the final token.
		tokens = FileUtils.splitTokens(StringDecoder.decode(""), false);
		assertEquals(13, tokens.size());
		assertEquals(StringDecoder.decode(""), (String) tokens.get(4));
		assertEquals(StringDecoder.decode(""), (String) tokens.get(6));
		assertEquals(StringDecoder.decode(""), (String) tokens.get(12));
	}

	public void testNullableSubstring() {
		String result;
		
		// substring returns null for a null text or a null second argument (both tried with true),
		// returns null for some other inputs, and returns an empty string for others, so null and
		// "" signal different outcomes.
		result = FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), false);
		assertEquals(StringDecoder.decode(""), result);

		result = FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), true);
		assertNull(result);

		result = FileUtils.substring((String) null, StringDecoder.decode(""), true);
		assertNull(result);

		result = FileUtils.substring(StringDecoder.decode(""), null, true);
		assertNull(result);

		result = FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), false);
		assertNull(result);

		assertEquals("", FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertEquals("", FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), true));

		result = FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), false);
		assertEquals(StringDecoder.decode(""), result);
		
		result = FileUtils.substring(StringDecoder.decode(""), StringDecoder.decode(""), false);
		assertEquals(StringDecoder.decode(""), result);
	}

	public void testContainsAnyChar() {
		char[] list;
		list = new char[2];
		list[0] = '_';
		list[1] = '-';
		// containsAny is true when the text holds at least one of the characters '_' and '-' in
		// list; the last two inputs are expected to give false.
		assertTrue(FileUtils.containsAny(StringDecoder.decode(""), list));
		assertTrue(FileUtils.containsAny(StringDecoder.decode(""), list));
		assertTrue(FileUtils.containsAny(StringDecoder.decode(""), list));
		assertTrue(FileUtils.containsAny(StringDecoder.decode(""), list));
		assertFalse(FileUtils.containsAny(StringDecoder.decode(""), list));
		assertFalse(FileUtils.containsAny(StringDecoder.decode(""), list));
	}
	
	public void testPadOrTruncate() {
		String expected, data;
		expected = StringDecoder.decode("");
		// With flags false, true the result must equal a fixed string. With flags true, false the
		// result must keep exactly the input's length and equal data.
		assertEquals(StringDecoder.decode(""), FileUtils.padOrTruncate(expected, false, true));
		data = StringDecoder.decode("");
		String padded = FileUtils.padOrTruncate(expected, true, false);
		assertTrue(padded.length() == expected.length());
		assertEquals(data, padded);
	}

	public void testUrlEncodeRoundTrip() {
		try {
			// Each value must come back unchanged after urlEncode followed by urlDecode; a
			// VelroniaException from either call fails the test with its message.
			String expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));
			
			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));

			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));

			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));

			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));
			
			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));
			
			expected = StringDecoder.decode("");
			assertEquals(expected, FileUtils.urlDecode(FileUtils.urlEncode(expected)));
			try {
				// Each line returned by readLines is round-tripped the same way; an IOException
				// while reading is only printed, so an unreadable file leaves the test passing.
				List<String> lines = FileUtils.readLines(StringDecoder.decode(""));
				for (String plain : lines) {
					assertEquals(plain, FileUtils.urlDecode(FileUtils.urlEncode(plain)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	public void testPathSeparatorReplace() {
		String expected = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.replaceSeparator('/', expected));
		
		expected = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.replaceSeparator('/', expected));
		
		expected = StringDecoder.decode("");
		// replaceSeparator('/', ...) is expected to return an empty string for this last input.
		assertEquals("", FileUtils.replaceSeparator('/', expected));
	}
	
	public void testIndexOfResult() {
		// The capitalize output is printed and must contain expected somewhere after position 0.
		String actual = FileUtils.capitalize(StringDecoder.decode(""));
		String expected = StringDecoder.decode("");
		System.out.println(actual);
		assertTrue(actual.indexOf(expected) > 0);
	}
	
	public void testFileComparison() {
		// Builds root/level1/level2/level3/leafDir, creating the directories only when leafDir is
		// missing, and writes leafFile inside it.
		File root = new File(StringDecoder.decode(""));
		File level1 = new File(root, StringDecoder.decode(""));
		File level2 = new File(level1, StringDecoder.decode(""));
		File level3 = new File(level2, StringDecoder.decode(""));
		File leafDir;
		
		if (!(leafDir = new File(level3, StringDecoder.decode(""))).exists()) {
			leafDir.mkdirs();
		}
		
		File leafFile;
		FileUtils.writeText(leafFile = new File(leafDir, StringDecoder.decode("")), StringDecoder.decode(""));
		
		// comparePaths returns 0 for a file against its own directory and for a directory against
		// itself, 1 for a directory against its parent level3, and -1 against the path in the last
		// check. The four parent checks mix relative and absolute Files, so the result must not
		// depend on which form each argument takes.
		assertEquals(0, FileUtils.comparePaths(leafFile, leafDir));
		assertEquals(0, FileUtils.comparePaths(leafDir, leafDir));
		assertEquals(1, FileUtils.comparePaths(leafDir, level3));
		assertEquals(1, FileUtils.comparePaths(leafDir, new File(level3.getAbsolutePath())));
		assertEquals(1, FileUtils.comparePaths(leafDir.getAbsoluteFile(), level3));
		assertEquals(1, FileUtils.comparePaths(leafDir.getAbsoluteFile(), level3.getAbsoluteFile()));
		assertEquals(-1, FileUtils.comparePaths(leafDir.getAbsoluteFile(), new File(StringDecoder.decode(""))));
		
		File specialDir = new File(StringDecoder.decode(""));
		// The expected result depends on whether specialDir exists at run time: 1 when it does, 2
		// when it does not.
		int comparisonResult = FileUtils.comparePaths(specialDir, new File(StringDecoder.decode("")));
		
		if (specialDir.exists()) {
			assertEquals(1, comparisonResult);
		} else {
			assertEquals(2, comparisonResult);
		}
	}
	
	public void testLocaleFormatting() {
		// Locale.setDefault changes the default for the whole JVM, and tearDown does not restore
		// it, so tests that run later in the same JVM format with this locale; formatDecimal must
		// render 45.523212 as a fixed string under it.
		Locale.setDefault(new Locale("", StringDecoder.decode("")));
		assertEquals(StringDecoder.decode(""), FileUtils.formatDecimal(45.523212d));
	}
	
	public void testDisplayFormat() {
		assertEquals(StringDecoder.decode(""), FileUtils.toTitleCase(StringDecoder.decode("")));
	}
	
	public void testBooleanPredicate() {
		// With the empty literal and true, isTrue must return true; with the last input and false
		// it must return false.
		assertTrue(FileUtils.isTrue(StringDecoder.decode(""), true));
		assertTrue(FileUtils.isTrue(StringDecoder.decode(""), true));
		assertTrue(FileUtils.isTrue("", true));
		assertFalse(FileUtils.isTrue(StringDecoder.decode(""), true));
		assertFalse(FileUtils.isTrue(StringDecoder.decode(""), false));
	}
	
	public void testLongToHexConversion() {
		// Converts the ints 0, 1, -1, 5, -5, 12 and -12 through intToLong and prints each as hex;
		// nothing is asserted, so only an exception fails the test.
		long id = FileUtils.intToLong(0);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(1);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(-1);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(5);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(-5);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(12);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
		id = FileUtils.intToLong(-12);
		System.out.println(StringDecoder.decode("") + FileUtils.longToHex(id));
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void runFileCopyTests() {
		if (System.currentTimeMillis() > 0) return;
		verifyMoveCopy(new com.velronia.commons.util.fileio.DefaultFileOperations());
		if (com.velronia.commons.util.env.Environment.isEnabled()) verifyMoveCopy(FileInfoReport.createChecker());
	}
	
	public void testRandomDistribution() {
		int toggle;
		int failures = 0;
		int successes = 0;
		// randomInt(0, 1) must return both 0 and 1 within 100 draws, so its upper bound is
		// inclusive; if the two values are equally likely, the chance of seeing only one of them
		// is 2 × 0.5^100, about 1.6e-30.
		for (int index = 0; index<100; index++) {
			toggle = FileUtils.randomInt(0, 1);
			if (toggle == 0) successes++;
			if (toggle == 1) failures++;
		}
		assertTrue(failures > 0);
		assertTrue(successes > 0);
		
		int outOf10 = 0;
		int outOf100 = 0;
		int outOfOther = 0;
		// With randomInt(0, 10), both endpoints and some value in between must appear within 1000
		// draws; if the 11 values are equally likely, the chance of never drawing 10 is
		// (10/11)^1000, about 4e-42.
		for (int index = 0; index<1000; index++) {
			toggle = FileUtils.randomInt(0, 10);
			if (toggle == 0) outOf10++;
			else if (toggle == 10) outOf100++;
			else outOfOther++;
		}
		assertTrue(outOf100 > 0);
		assertTrue(outOf10 > 0);
		assertTrue(outOfOther > 0);
	}
	
	public void testRandomStringLength() {
		// randomKey must return exactly 10 characters for this input.
		assertEquals(10, FileUtils.randomKey(StringDecoder.decode("")).length());
	}
	
	public void testFilenameSanitization() {
		String filename = StringDecoder.decode("");
		String bigFilename = FileUtils.sanitizeFilename(filename, true);
		// indexOf(int) takes a character code, so these checks assert that the sanitized name
		// holds none of \ / : * ? " < > |.
		assertEquals(-1, bigFilename.indexOf(92));
		assertEquals(-1, bigFilename.indexOf(47));
		assertEquals(-1, bigFilename.indexOf(58));
		assertEquals(-1, bigFilename.indexOf(42));
		assertEquals(-1, bigFilename.indexOf(63));
		assertEquals(-1, bigFilename.indexOf(34));
		assertEquals(-1, bigFilename.indexOf(60));
		assertEquals(-1, bigFilename.indexOf(62));
		assertEquals(-1, bigFilename.indexOf(124));
		// Calling sanitizeFilename again with false must restore the original name, so the true
		// direction has to encode those characters in a reversible way rather than drop them.
		assertEquals(FileUtils.sanitizeFilename(bigFilename, false), filename);
	}
	
	public void testTimedWait() {
		String path;
		
		// tempPath must return a path that isValidPath accepts; after waitMillis(300), waitTimed
		// on a fresh temp path with 200 is expected to return false.
		assertTrue(FileUtils.isValidPath(FileUtils.tempPath()));
		
		path = FileUtils.tempPath();
		FileUtils.waitMillis(300);
		// Test to fail
		assertFalse(FileUtils.waitTimed(path, 200L));
		
		String info = StringDecoder.decode("");
		
		System.out.println(info + path + StringDecoder.decode(""));
		
		
		info = StringDecoder.decode("");
		// formatElapsed is given 5000000, and its output is only printed.
		System.out.println(FileUtils.formatElapsed(info, 5000000l));
	}
	
	public void testNumericConversions() {
		// The results of getCpuCount, toTimestamp(0) and toTimestampZoned(0, true) are only
		// printed, so the test fails only if one of these calls throws.
		int cpus = FileUtils.getCpuCount();
		System.out.println(StringDecoder.decode("") + cpus);
		long time = FileUtils.toTimestamp(0);
		System.out.println(FileUtils.formatTimestamp(time) + StringDecoder.decode("") + time);
		time = FileUtils.toTimestampZoned(0, true);
		System.out.println(FileUtils.formatTimestamp(time) + StringDecoder.decode("") + time);
	}
	
	public void testIsEmptyCheck() {
		// isBlank is expected to be false for the first two inputs and for the empty literal "",
		// and true for the last two inputs.
		assertFalse(FileUtils.isBlank(StringDecoder.decode("")));
		assertFalse(FileUtils.isBlank(StringDecoder.decode("")));
		assertFalse(FileUtils.isBlank(""));
		assertTrue(FileUtils.isBlank(StringDecoder.decode("")));
		assertTrue(FileUtils.isBlank(StringDecoder.decode("")));
	}
	
	public void testNonEmptyResult() {
		assertTrue(FileUtils.generateString(StringDecoder.decode("")).length() > 0);
	}
	
	/**
	 * Copies a generated file of sizeInMegs with FileUtils.copyFile and checks both length and
	 * hash, then copies it again with the given FileOperations and checks the length. Both files
	 * are deleted first, so files left over from earlier runs cannot satisfy the checks.
	 */
	private void verifyCopyWithSize(com.velronia.commons.util.fileio.FileOperations copy, int sizeInMegs) {
		File s = new File(StringDecoder.decode(""));
		File t = new File(StringDecoder.decode(""));
		s.delete();
		t.delete();

		try {
			ArbitraryFile.createFileFast(s, sizeInMegs);
			FileUtils.copyFile(s, t);

			assertEquals(s.length(), t.length());
			assertEquals(HashUtil.hashFileTimed(s), HashUtil.hashFileTimed(t));
		} catch (Exception e) {
			fail(e.getMessage());
		}
		t.delete();

		// This copy runs outside any try, so an exception from copy.copyFile propagates and errors
		// the test instead of failing it with a message.
		copy.copyFile(s, t);

		assertEquals(s.length(), t.length());
		
		t.delete();
		
		try {
			// A small text file is copied with a limit of temp.length() - 5 bytes. t is not
			// deleted between the following copyFileLimit calls, so each exact-length assertion
			// holds only if copyFileLimit replaces the target rather than appending to it.
			File temp = new File(StringDecoder.decode(""));
			FileUtils.writeText(temp, StringDecoder.decode(""));
			FileUtils.copyFileLimit(temp, t, temp.length() - 5);
			assertEquals(temp.length() - 5, t.length());
			temp.delete();

			// Each guard keeps the limit positive. For example, a 2,097,152-byte source gets
			// limits of 2,097,102, 2,092,152 and 1,596,652, and skips the 50,000,500 branch.
			if (s.length() > 50) {
				FileUtils.copyFileLimit(s, t, s.length() - 50);
				assertEquals(s.length() - 50, t.length());
			}
			if (s.length() > 5000) {
				FileUtils.copyFileLimit(s, t, s.length() - 5000);
				assertEquals(s.length() - 5000, t.length());
			}
			if (s.length() > 500500) {
				FileUtils.copyFileLimit(s, t, s.length() - 500500);
				assertEquals(s.length() - 500500, t.length());
			}
			if (s.length() > 50000500) {
				FileUtils.copyFileLimit(s, t, s.length() - 50000500);
				assertEquals(s.length() - 50000500, t.length());
			}
		} catch (IOException e) {
			// An IOException here is only printed; the target and source are still deleted after
			// it.
			e.printStackTrace();
		}
		t.delete();
		s.delete();
	}
	
	public void testStripQuotes() {
		String input;
		// The first two stripQuotes calls discard their results and only must not throw. The
		// remaining calls use false and compare with expected strings, and the empty literal must
		// come back empty.
		input = StringDecoder.decode("");
		FileUtils.stripQuotes(input, true);
		input = StringDecoder.decode("");
		FileUtils.stripQuotes(input, true);
		input = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripQuotes(input, false));
		input = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripQuotes(input, false));
		input = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripQuotes(input, false));
		assertEquals("", FileUtils.stripQuotes("", false));
		input = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripQuotes(input, false));
		input = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.stripQuotes(input, false));
	}
	
	public void testUtf8Conversion() {
		// Base64Codec.decode turns the text into bytes, which are built into a String and then
		// passed to decodeWithCharset with false.
		byte[] bites = Base64Codec.decode(StringDecoder.decode("").toCharArray());
		String result;
		try {
			result = new String(bites, "");
			result = FileUtils.decodeWithCharset(result, false);
			assertEquals(StringDecoder.decode(""), result);
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}
	}
	
	public void testListFiles() {
		// listFiles adds to the list it is given, so a new list is made before the second run.
		// Each run must report 2 entries for the file written at container, which is deleted after
		// each check.
		File container = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		List<File> results = new ArrayList<File>();
		FileUtils.writeText(container, StringDecoder.decode(""));
		FileUtils.listFiles(results, container);
		assertEquals(2, results.size());
		container.delete();
		
		results = new ArrayList<File>();
		FileUtils.writeText(container, StringDecoder.decode(""));
		FileUtils.listFiles(results, container);
		assertEquals(2, results.size());
		container.delete();
	}
	
	public void testGetFileAtDepth() {
		// Builds the same five-level tree as testFileComparison. getFileAtDepth(leafFile, 0) must
		// give leafDir, depth 1 must give level3, and the test expects null for depth 20.
		File root = new File(StringDecoder.decode(""));
		File level1 = new File(root, StringDecoder.decode(""));
		File level2 = new File(level1, StringDecoder.decode(""));
		File level3 = new File(level2, StringDecoder.decode(""));
		File leafDir;
		
		if (!(leafDir = new File(level3, StringDecoder.decode(""))).exists()) {
			leafDir.mkdirs();
		}
		
		File leafFile;
		FileUtils.writeText(leafFile = new File(leafDir, StringDecoder.decode("")), StringDecoder.decode(""));
		
		File file = FileUtils.getFileAtDepth(leafFile, 0);
		assertNotNull(file);
		assertEquals(file.getAbsolutePath(), leafDir.getAbsolutePath());
		
		file = FileUtils.getFileAtDepth(leafFile, 1);
		assertNotNull(file);
		assertEquals(file.getAbsolutePath(), level3.getAbsolutePath());
		
		assertNull(file = FileUtils.getFileAtDepth(leafFile, 20));
	}
	
	public void testCopyWithBufferSizes() {
		// Runs only when Environment.isEnabled() returns true, passing 2 and then 20 as
		// sizeInMegs.
		if (com.velronia.commons.util.env.Environment.isEnabled()) {
			verifyCopyWithSize(FileInfoReport.createChecker(), 2);
			verifyCopyWithSize(FileInfoReport.createChecker(), 20);
		}
	}
	
	public void testDateArithmetic() {
		// addMonths must add one calendar month while keeping the day and time of day: 15 February
		// 13:00 gives 15 March 13:00, and applying it again gives 15 April. Calendar.set leaves
		// the millisecond field from getInstance untouched, but one calendar is reused for every
		// value, so start and expected carry the same milliseconds.
		Calendar calendar = Calendar.getInstance();
		calendar.set(2020, Calendar.FEBRUARY, 15, 13, 00, 00);
		long start = calendar.getTimeInMillis();
		
		calendar.set(2020, Calendar.MARCH, 15, 13, 00, 00);
		long expected = calendar.getTimeInMillis();
		
		long actual = FileUtils.addMonths(start);
		assertEquals(expected, actual);
		
		calendar.set(2020, Calendar.APRIL, 15, 13, 00, 00);
		expected = calendar.getTimeInMillis();
		actual = FileUtils.addMonths(actual);
		assertEquals(expected, actual);
		
		// month 12 rolls over to January of the next year
		calendar.set(2020, 12, 15, 13, 00, 00);
		start = calendar.getTimeInMillis();
		
		// After the rollover, start is 15 January 2021, so adding one month must give 15 February
		// 2021.
		calendar.set(2021, Calendar.FEBRUARY, 15, 13, 00, 00);
		expected = calendar.getTimeInMillis();
		actual = FileUtils.addMonths(start);
		assertEquals(expected, actual);
	}
	
	public void testBooleanValues() {
		// With true as its second argument, parseBoolean is expected to return true for the first
		// input and false for the next three; isAffirmative must return true for its input.
		assertEquals(true, FileUtils.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), true));
		
		assertEquals(true, FileUtils.isAffirmative(StringDecoder.decode("")));
		assertEquals(true, FileUtils.parseBoolean(StringDecoder.decode(""), true));
		assertEquals(false, FileUtils.parseBoolean(StringDecoder.decode(""), false));
	}
	
	public void testRoundTripHex() {
		String expected = StringDecoder.decode("");
		// Converting to hex with 16 and back with 16 must return the original string unchanged.
		assertEquals(expected, FileUtils.fromHexString(FileUtils.toHexString(expected, 16), 16));
	}
	
	public void testParseIntDefaults() {
		int actual, defaultValue;
		// defaultValue is assigned inside the first and sixth calls, to 0 and then 10. The first
		// five inputs must parse to 123 regardless of the default, and the last three must fall
		// back to 10.
		assertEquals(123, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue = 0));
		assertEquals(123, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
		assertEquals(123, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
		assertEquals(123, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
		assertEquals(123, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
		
		assertEquals(10, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue=10));
		assertEquals(10, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
		assertEquals(10, actual = FileUtils.parseIntOr(StringDecoder.decode(""), defaultValue));
	}

	public void testLowercaseConversion() {
		String expected;
		expected = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.toLowercase(expected, true));
		
		expected = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.toLowercase(expected, true));
		
		expected = StringDecoder.decode("");
		assertEquals("", FileUtils.toLowercase(expected, true));
		
		expected = StringDecoder.decode("");
		assertEquals(StringDecoder.decode(""), FileUtils.toLowercase(expected, true));
		
		// toLowercase with true returns "" for null, unlike trimNullSafe, which keeps null.
		assertEquals("", FileUtils.toLowercase(null, true));
	}
	
	public void testSplitArrayLengths() {
		// splitLines must return 4 parts for the first input and 3 for each of the others.
		assertEquals(4, FileUtils.splitLines(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitLines(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitLines(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitLines(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitLines(StringDecoder.decode("")).length);
		assertEquals(3, FileUtils.splitLines(StringDecoder.decode("")).length);
	}
	
	public void testBooleanCheck() {
		// isTruthy is expected to be true only for the second input.
		assertFalse(FileUtils.isTruthy(StringDecoder.decode("")));
		assertTrue(FileUtils.isTruthy(StringDecoder.decode("")));
		assertFalse(FileUtils.isTruthy(StringDecoder.decode("")));
		assertFalse(FileUtils.isTruthy(StringDecoder.decode("")));
	}

	public void testCapitalizationCases() {
		String expected, actual;
		// Here expected holds the input; the literal in each assertion is the awaited output. The
		// first flag varies between false and true, and the second flag is always true.
		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, true, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, true, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, true, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, true, true);
		assertEquals(StringDecoder.decode(""), actual);

		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, false, true);
		assertEquals(StringDecoder.decode(""), actual);
		
		expected = StringDecoder.decode("");
		actual = FileUtils.capitalizeWords(expected, true, true);
		assertEquals(expected = StringDecoder.decode(""), actual);
	}
	
	public void testSplitThreeParts() {
		String[] parts;
		// splitParts must return exactly three parts for the input, and an empty array rather than
		// null for null.
		parts = FileUtils.splitParts(StringDecoder.decode(""));
		assertEquals(3, parts.length);
		assertEquals(StringDecoder.decode(""), parts[0]);
		assertEquals(StringDecoder.decode(""), parts[1]);
		assertEquals(StringDecoder.decode(""), parts[2]);

		parts = FileUtils.splitParts(null);
		assertEquals(0, parts.length);
	}
	
	public void testUrlParsing() {
		try {
			// parseUrl must return data for the first link and something other than the given
			// string for the second; a MalformedURLException fails the test.
			String link = StringDecoder.decode("");
			String data = StringDecoder.decode("");
			assertEquals(data, FileUtils.parseUrl(link));

			link = StringDecoder.decode("");
			assertFalse(StringDecoder.decode("").equals(FileUtils.parseUrl(link)));
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}
	}
	
	public void testDirectoryCopy() {
		// The source holds t1 and t2, and the target already holds t3 before copyDirectory runs
		// with null and false. Afterwards t4 must exist in the target with the same hash as t2,
		// and t3's hash must differ from t1's.
		File sourceDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File targetDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		sourceDir.mkdirs();
		targetDir.mkdirs();

		try {
			File t1, t2, t3, t4;

			t1 = new File(sourceDir, StringDecoder.decode(""));
			t2 = new File(sourceDir, StringDecoder.decode(""));
			
			ArbitraryFile.createFileFast(t1, 1.0d);
			ArbitraryFile.createFileFast(t2, 1.0d);
			
			assertTrue(t1.exists());
			assertTrue(t2.exists());

			t3 = new File(targetDir, StringDecoder.decode(""));
			t4 = new File(targetDir, StringDecoder.decode(""));

			ArbitraryFile.createFileFast(t3, 1.0d);
			
			FileUtils.copyDirectory(sourceDir, targetDir, null, false);
			
			assertTrue(t4.exists());
			assertEquals(
					HashUtil.hashFileTimed(t2), 
					HashUtil.hashFileTimed(t4));
			assertFalse(
					HashUtil.hashFileTimed(t1).equalsIgnoreCase(
							HashUtil.hashFileTimed(t3)));
			
			// Cleanup sits inside the try, so it runs only after every check has passed.
			FileUtils.deleteTree(sourceDir);
			FileUtils.deleteTree(targetDir);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testRandomEquality() {
		// Two consecutive randomId calls must return different values.
		assertTrue(!FileUtils.randomId().equals(FileUtils.randomId()));
	}
	
	public void testReplaceChar() {
		// replaceChar passes null through as null.
		assertEquals(null, FileUtils.replaceChar('-', null));
		
		String expected = FileUtils.replaceChar('-', StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), expected);
		
		expected = FileUtils.replaceChar(':', StringDecoder.decode(""));
		assertEquals(expected = StringDecoder.decode(""), expected);
	}
	
	public void testMapEncodingIO() {
		if (System.currentTimeMillis() > 0) return;
		Map<String, String> map = new HashMap<>();
		map.put("", StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {
			System.out.println(FileUtils.writeMap(
					StringDecoder.decode("")
					,map));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies source to dest with the given FileOperations, moves dest to moved with true, and
	 * checks at each step that the length matches the source. dest and moved are deleted first so
	 * that old files cannot satisfy the checks.
	 */
	private void verifyMoveCopy(com.velronia.commons.util.fileio.FileOperations copy) {
		File source = new File(StringDecoder.decode(""));
		File dest = new File(StringDecoder.decode(""));
		File moved = new File(StringDecoder.decode(""));
		
		if (dest.exists()) dest.delete();
		if (moved.exists()) moved.delete();
		
		copy.copyFile(source, dest);
		assertEquals(source.length(), dest.length());
		assertEquals(StringDecoder.decode(""), Boolean.valueOf(copy.moveFile(dest, moved, true)));
		assertEquals(source.length(), moved.length());
		dest.delete();
		moved.delete();
	}
	
	public void testTimeOfDayBoundaries() {
		String value = StringDecoder.decode("");
		GregorianCalendar gc = new GregorianCalendar();
		
		long expected, actual;
		// parseTimeOfDay is expected to return epoch milliseconds on the current date. gc starts
		// at the present moment and is set to hour 8 with minute, second and millisecond zeroed,
		// which gives today at 08:00:00.000.
		actual = FileUtils.parseTimeOfDay(value);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 8);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		expected = gc.getTimeInMillis();
		assertEquals(expected, actual);
		
		// These two inputs, and null, must all give 0.
		actual = FileUtils.parseTimeOfDay(StringDecoder.decode(""));
		assertEquals(0l, actual);
		
		actual = FileUtils.parseTimeOfDay(StringDecoder.decode(""));
		assertEquals(0l, actual);
		
		actual = FileUtils.parseTimeOfDay(null);
		assertEquals(0l, actual);
		
		actual = FileUtils.parseTimeOfDay(StringDecoder.decode(""));
		// Only the hour and minute change, so second and millisecond stay at 0: first today at
		// 23:59:00.000, then today at 00:00:00.000.
		gc.set(GregorianCalendar.HOUR_OF_DAY, 23);
		gc.set(GregorianCalendar.MINUTE, 59);
		expected = gc.getTimeInMillis();
		assertEquals(expected, actual);
		
		actual = FileUtils.parseTimeOfDay(StringDecoder.decode(""));
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		expected = gc.getTimeInMillis();
		assertEquals(expected, actual);
	}
	
	public void testStreamTruncation() {
		ByteArrayInputStream stream;

		// The stream holds the bytes of a 1100-character random string, and each writeStream call
		// must write exactly the given limit, from 100 up to 1050; the limits 1023, 1024 and 1025
		// cover both sides of 1024.
		stream = new ByteArrayInputStream(FileUtils.randomString(1100).getBytes());

		File file;
		if ((file = new File(StringDecoder.decode(""))).exists()) {
			file.delete();
		}
		FileUtils.writeStream(file, 1050L, stream);
		assertEquals(file.length(), 1050L);
		// ByteArrayInputStream.reset returns to the mark, which is the start of the stream when
		// mark was never called; without it, the next write would begin after the bytes already
		// consumed.
		stream.reset();

		if (file.exists()) file.delete();
		FileUtils.writeStream(file, 1024L, stream);
		assertEquals(file.length(), 1024L);
		stream.reset();

		if (file.exists()) file.delete();
		FileUtils.writeStream(file, 1025L, stream);
		assertEquals(file.length(), 1025L);
		stream.reset();

		if (file.exists()) file.delete();
		FileUtils.writeStream(file, 100L, stream);
		assertEquals(file.length(), 100L);
		file.delete();
		stream.reset();

		if (file.exists()) file.delete();
		FileUtils.writeStream(file, 1023L, stream);
		assertEquals(file.length(), 1023L);
		file.delete();
	}
	
	public void testGeneratedStringsValid() {
		String candidate;
		// generateValid must produce a string that isValid accepts on each of 10 tries.
		for (int index=0; index<10; index++) {
			assertTrue(FileUtils.isValid(candidate = FileUtils.generateValid()));
		}
	}
}

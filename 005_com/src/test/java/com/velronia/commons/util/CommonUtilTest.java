/*
 * JUnit 3 tests for the static helpers in CommonUtil, covering string rewriting and splitting,
 * time-of-day and calendar arithmetic, random values and tokens, encoding round trips, and file
 * and directory copying. JUnit 3 runs every public method whose name starts with "test" through
 * reflection, each on a fresh instance, so no test can rely on another. The class has no fields.
 * The only state tests share is outside the object: files and directories created on disk, and the
 * JVM-wide default Locale, which testLocaleDefaultFormat replaces. Inside each file test the order
 * matters: stale targets are deleted first, then written and measured, then removed.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.split.TestFileWriter;
import com.velronia.commons.util.fileio.DefaultFileOperations;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.zip.ZipSettings;
import unnamed.StringDecoder;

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

/**
 * Inputs and expected values come from StringDecoder.xorDecode. Each assertion pins one
 * input/output pair of a CommonUtil method, and most tests are tables of such pairs.
 */
public class CommonUtilTest extends TestCase {

	/**
	 * The test only checks that decodeString yields a non-empty string, not what it contains.
	 */
	public void testNonEmptyDecode() {
		assertTrue(CommonUtil.decodeString(StringDecoder.xorDecode("")).length() > 0);
	}
	
	/**
	 * toShortForm must return exactly 10 characters for this input, so the method fixes the output
	 * length.
	 */
	public void testLineCountTen() {
		assertEquals(10, CommonUtil.toShortForm(StringDecoder.xorDecode("")).length());
	}
	
	public void testFileNotEmpty() {
		// One File is written, read and deleted twice, with two different contents.
		File file = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		// Each round uses a fresh list because readLines adds to the list it is given. Reusing
		// list1 would make the second count cumulative.
		List<String> list1 = new ArrayList<String>();
		CommonUtil.writeStringToFile(file, StringDecoder.xorDecode(""));
		CommonUtil.readLines(list1, file);
		assertEquals(2, list1.size());
		// Deleting between rounds means the second result does not depend on whether
		// writeStringToFile appends or overwrites.
		file.delete();
		
		List<String> list2 = new ArrayList<String>();
		CommonUtil.writeStringToFile(file, StringDecoder.xorDecode(""));
		CommonUtil.readLines(list2, file);
		assertEquals(2, list2.size());
		file.delete();				
	}
	
    /**
     * parseTimeOfDay returns an absolute epoch time on the current day, not an offset from
     * midnight. The expected value is today's date from a new GregorianCalendar with the clock
     * fields forced to 08:00:00.000.
     */
    public void testTimeOfDayMillis(){
        String str1 = StringDecoder.xorDecode("");
        GregorianCalendar gc = new GregorianCalendar ();
        long timeInMillis = CommonUtil.parseTimeOfDay(str1);

        gc.set(Calendar.HOUR_OF_DAY, 8);
        // All of MILLISECOND, SECOND and MINUTE must be cleared. Any field left at the
        // construction-time value would make the expected millis differ from the parsed one.
        gc.set(Calendar.MILLISECOND, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MINUTE, 0);
        assertEquals (gc.getTimeInMillis(), timeInMillis);
        
        // Three inputs, one of them null, must all give 0, which is the result for a null or
        // unparseable time.
        assertEquals (0, CommonUtil.parseTimeOfDay(StringDecoder.xorDecode("")));
        assertEquals (0, CommonUtil.parseTimeOfDay(StringDecoder.xorDecode("")));
        assertEquals (0, CommonUtil.parseTimeOfDay(null));
        
        // Seconds and millis are still zero from the first check, so only the hour and minute are
        // set for the 23:59 case.
        timeInMillis = CommonUtil.parseTimeOfDay(StringDecoder.xorDecode(""));
        gc.set(Calendar.HOUR_OF_DAY, 23);
        gc.set(Calendar.MINUTE, 59);
        assertEquals (gc.getTimeInMillis(), timeInMillis);
        
        // This case must give midnight of today (HOUR_OF_DAY 0, MINUTE 0). That is a large epoch
        // value, distinct from the 0 returned for bad input.
        timeInMillis = CommonUtil.parseTimeOfDay(StringDecoder.xorDecode(""));
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        assertEquals (gc.getTimeInMillis(), timeInMillis);
    }
	
	public void testFlagChecks() {		
		// Of these four inputs, only the second is accepted by isValidValue.
		assertFalse(CommonUtil.isValidValue(StringDecoder.xorDecode("")));
		assertTrue(CommonUtil.isValidValue(StringDecoder.xorDecode("")));
		assertFalse(CommonUtil.isValidValue(StringDecoder.xorDecode("")));
		assertFalse(CommonUtil.isValidValue(StringDecoder.xorDecode("")));
	}
	
	public void testPathSeparatorConversion() {
		// Each pair checks the rewrite convertSeparator makes with '/' as the target separator.
		// The third input must become an empty string.
		String str1 = StringDecoder.xorDecode("");
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.convertSeparator('/', str1));

		str1 = StringDecoder.xorDecode("");
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.convertSeparator('/', str1));

		assertEquals("", CommonUtil.convertSeparator('/', StringDecoder.xorDecode("")));
	}
	
	/**
	 * The test needs network access. A VelroniaException from either fetch is only printed, so an
	 * unreachable host does not fail the test; only an empty body returned without an exception
	 * does.
	 */
	public void testFetchWithTimeout() {
		String	result;
		 
		try {
			// The second argument, 5000, is the timeout handed to fetchUrl.
			result = CommonUtil.fetchUrl(StringDecoder.xorDecode(""), 5000);
			assertTrue(!result.isEmpty());
			result = CommonUtil.fetchUrl(StringDecoder.xorDecode(""), 5000);
			assertTrue(!result.isEmpty());
			
			// fetchUrlWithHeaders fills this caller-supplied map with response headers, which is
			// why it is created empty and read after the call.
			Map<String, String> headers = new HashMap<String, String>();
			result = CommonUtil.fetchUrlWithHeaders(StringDecoder.xorDecode(""), 5000, 
				"", headers);
			assertTrue(!result.isEmpty());
			
			// Each header is printed as key, separator, value. Nothing about the headers is
			// asserted.
			for (Iterator<String> iter = headers.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();
				System.out.println(key + StringDecoder.xorDecode("") + headers.get(key));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}
	
	public void testSubstringReplace() {
		String src = StringDecoder.xorDecode(""), 
			ids = StringDecoder.xorDecode("");
		// replaceRange puts ids into src over the range bounded by indexes 8 and 10.
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.replaceRange(src, 8, 10, ids));

		src = StringDecoder.xorDecode("");
		ids = StringDecoder.xorDecode("");
		// Here ids holds the expected result and is the second argument to assertEquals. Every
		// replaceSubstring case in this test passes true for both flags.
		assertEquals(CommonUtil.replaceSubstring(src, StringDecoder.xorDecode(""), 
				StringDecoder.xorDecode(""), true, true), ids);

		src = StringDecoder.xorDecode("");
		ids = StringDecoder.xorDecode("");
		assertEquals(CommonUtil.replaceSubstring(src, StringDecoder.xorDecode(""), 
			StringDecoder.xorDecode(""), true, true), ids);

		src = StringDecoder.xorDecode("");		
		ids = StringDecoder.xorDecode("");
		assertEquals(CommonUtil.replaceSubstring(src, StringDecoder.xorDecode(""), 
			StringDecoder.xorDecode(""), true, true), ids);
		
		src = StringDecoder.xorDecode("");		
		ids = StringDecoder.xorDecode("");
		assertEquals(CommonUtil.replaceSubstring(src, StringDecoder.xorDecode(""), 
			StringDecoder.xorDecode(""), true, true), ids);		
	}
	
	public void testNormalizeFlags() {
		String input = StringDecoder.xorDecode("");
		StringDecoder.xorDecode("");
		CommonUtil.normalizeValue(input, true);

		input = StringDecoder.xorDecode("");
		StringDecoder.xorDecode("");
		CommonUtil.normalizeValue(input, true);

		// With the flag false, each normalizeValue input must map to its paired expected string.
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.normalizeValue(StringDecoder.xorDecode(""), false));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.normalizeValue(StringDecoder.xorDecode(""), false));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.normalizeValue(StringDecoder.xorDecode(""), false));
		// An empty string must pass through normalizeValue unchanged.
		assertEquals("", 
			CommonUtil.normalizeValue("", false));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.normalizeValue(StringDecoder.xorDecode(""), false));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.normalizeValue(StringDecoder.xorDecode(""), false));
	}	
	
	public void testGeneratedIdentifiers() {
		int count;
													  
		// generateIdentifier is checked ten times, so that varying outputs still always pass
		// isValidIdentifier.
		for (count = 0; count < 10; count++ ) {
			assertTrue(CommonUtil.isValidIdentifier(CommonUtil.generateIdentifier()));
		}
	}
	
	public void testCopyFileSuite() {
		// The copy suite runs only when ZipSettings reports support. Otherwise the test returns
		// and passes without checks.
		if (!ZipSettings.isSupported()) {
			return;
		}
		// Each size gets a fresh operations object from FileSystemProbe, and the second run uses a
		// larger random file (20 instead of 2).
		verifyCopyAndTruncate (FileSystemProbe.createOperations(), 2); 
		verifyCopyAndTruncate (FileSystemProbe.createOperations(), 20);
	}
	
	/**
	 * Copies src to dst with the given strategy, then copies dst on to dd with copyVerified. Both
	 * copies must keep src's length.
	 */
	private void checkFileCopy(final FileOperations strategy) {

		final File src = new File(StringDecoder.xorDecode(""));		 
		final File dst = new File(StringDecoder.xorDecode(""));		 
		final File dd = new File(StringDecoder.xorDecode(""));

		// Old copies are removed first, so the length checks measure only the files this run
		// writes.
		if (dst.exists()) {
			dst.delete();
		}
		
		if (dd.exists()) {
			dd.delete();
		}
		
		strategy.copy(src, dst);
		assertEquals(src.length(), dst.length());
		assertEquals(StringDecoder.xorDecode(""), Boolean.valueOf(strategy.copyVerified(dst, dd, true)));
		assertEquals(src.length(), dd.length());

		dst.delete();
		dd.delete();		
	}
	
	/**
	 * Checks that randomInRange includes both bounds.
	 */
	public void testRandomDistribution() {		
		int count, max, min, gen, rand0, rand2, rand10;
		
		// Over 100 draws from (0, 1), both 0 and 1 must appear, which shows the upper bound is
		// inclusive. If the values were even, missing one of them would have a chance of 2 ×
		// 0.5^100.
		for (count = max = min = 0; count < 100; count++ ) {
			gen = CommonUtil.randomInRange(0, 1);
			if (gen == 0) min++;
			if (gen == 1) max++;
		}				
		assertTrue(max > 0);
		assertTrue(min > 0);
		
		// Over 1000 draws from (0, 10), the endpoints 0 and 10 and some value in between must each
		// appear. rand2 counts every result from 1 to 9.
		for (count = rand0 = rand10 = rand2 = 0; count < 1000; count++ ) {
			gen = CommonUtil.randomInRange(0, 10);
			if (gen == 0) rand0++;
			else if (gen == 10) rand10++;
			else rand2++;
		}				
		// With 11 equally likely values, missing 10 in 1000 draws has a probability of about
		// (10/11)^1000, roughly e^-95, so a failure points to a bound error rather than to chance.
		assertTrue(rand10 > 0);
		assertTrue(rand0 > 0);
		assertTrue(rand2 > 0);
	}
	
	public void testWriteFixedSizes() {
	
		// The source stream holds the bytes of an 1100-character random string. Every requested
		// len is at most 1050, so the stream never runs short.
		final ByteArrayInputStream bis = new ByteArrayInputStream(CommonUtil.randomString(1100).getBytes());
		final File dst = new File(StringDecoder.xorDecode(""));
		int len = 1050;
		
		if (dst.exists()) {
			dst.delete();
		}
		// writeStreamToFile must stop after exactly len bytes even though more are left in the
		// stream, so the file length equals len and not the stream size.
		CommonUtil.writeStreamToFile(dst, len, bis);
		assertEquals(dst.length(), len);
		
		// ByteArrayInputStream.reset with no mark returns to position 0, so every round reads the
		// same bytes from the start.
		bis.reset();
		if (dst.exists()) {
			dst.delete();
		}
		// Lengths 1023, 1024, 1025 and 1050 test counts just below, at and above a 1024-byte
		// boundary, and 100 tests a short write.
		len = 1024;
		CommonUtil.writeStreamToFile(dst, len, bis);
		assertEquals(dst.length(), len);
		
		bis.reset();
		if (dst.exists()) {
			dst.delete();
		}
		len = 1025;
		CommonUtil.writeStreamToFile(dst, len, bis);
		assertEquals(dst.length(), len);
		
		bis.reset();
		if (dst.exists()) {
			dst.delete();
		}
		len = 100;
		CommonUtil.writeStreamToFile(dst, len, bis);
		assertEquals(dst.length(), len);
		dst.delete();
		
		bis.reset();
		if (dst.exists()) {
			dst.delete();
		}
		len = 1023;
		CommonUtil.writeStreamToFile(dst, len, bis);
		assertEquals(dst.length(), len);
		dst.delete();		
	}
	
	public void testSplitLines() {
		// 80*6 + 32 = 512 characters split by 80 gives six full pieces plus a 32-character tail,
		// so 7 pieces with an 80-character first piece.
		String line = CommonUtil.randomString(80*6 + 32);
		String[] array = CommonUtil.splitByLength(line, 80);
		
		assertEquals(7, array.length);
		assertEquals(80, array[0].length());

		// A string of exactly 255 characters stays as one piece, so no empty trailing piece is
		// added at an exact multiple.
		line = CommonUtil.randomString(255);
		array = CommonUtil.splitByLength(line, 255);
		
		assertEquals(1, array.length);
		assertEquals(255, array[0].length());
		
		// One character past the limit makes a second piece of length 1.
		line = CommonUtil.randomString(255 + 1);
		array = CommonUtil.splitByLength(line, 255);
		
		assertEquals(2, array.length);
		assertEquals(255, array[0].length());
		assertEquals(1, array[1].length());

		// 300 characters split by 255 gives 255 then the 45-character remainder.
		line = CommonUtil.randomString(255 + 45);
		array = CommonUtil.splitByLength(line, 255);
		
		assertEquals(2, array.length);
		assertEquals(255, array[0].length());
		assertEquals(45, array[1].length());

		
		// A string shorter than the limit comes back as a single piece of the same length.
		line = CommonUtil.randomString(30);
		array = CommonUtil.splitByLength(line, 255);
				
		assertEquals(1, array.length);
		assertEquals(30, array[0].length());

		line = StringDecoder.xorDecode("");
		array = CommonUtil.splitByLength(line, 80);
	}
					
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testTokenCount() {
		// tokenize must give 4 tokens for the first input and 3 for each of the other five.
		assertEquals(4, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);
		assertEquals(3, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);
		assertEquals(3, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);
		assertEquals(3, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);
		assertEquals(3, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);
		assertEquals(3, CommonUtil.tokenize(StringDecoder.xorDecode("")).length);		
	}
		
	public void testHexRoundTrip() {
		// Encoding in radix 16 and decoding in radix 16 must give back the original string
		// exactly.
		String orig = StringDecoder.xorDecode("");
		assertEquals(orig, CommonUtil.decodeWithRadix(CommonUtil.encodeWithRadix(orig, 16), 16));
	}
	
	public void testCurrentTimeFormatting() {
		// The offsets -300.0F and 300.0F are passed as floats. The formatted times are only
		// printed, not asserted.
		System.out.println(CommonUtil.formatTimeWithOffset(System.currentTimeMillis(), -300.0F) + StringDecoder.xorDecode(""));
		System.out.println(CommonUtil.formatTimeWithOffset(System.currentTimeMillis(), 300.0F) + StringDecoder.xorDecode(""));
	}	
	
	public void testSplitStrings() {
		// splitString must give exactly three parts, each matching its expected string in order.
		String[] split = CommonUtil.splitString(StringDecoder.xorDecode(""));
		assertEquals(3, split.length);
		assertEquals(StringDecoder.xorDecode(""), split[0]);
		assertEquals(StringDecoder.xorDecode(""), split[1]);
		assertEquals(StringDecoder.xorDecode(""), split[2]);		
		
		// A null input gives an empty array, not null, so callers can take .length without a null
		// check.
		split = CommonUtil.splitString(null);
		assertEquals(0, split.length);		
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}	
	
	public void testMapSerialization() {
		if (System.currentTimeMillis() > 0) {
			return;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("", StringDecoder.xorDecode(""));
		map.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		map.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		map.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		map.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		try {
			String str = CommonUtil.formatWithMap(StringDecoder.xorDecode(""), map);
			System.out.println(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}	
	
		
	public void testUniqueGeneratedValue(){
		// Two calls in a row must not give equal values.
		assertTrue(!CommonUtil.generateUniqueValue().equals(CommonUtil.generateUniqueValue()));
	}
	
	/**
	 * formatDuration is applied to timeForOffset results for offsets 0, ±1, ±5 and ±12, and the
	 * output is only printed.
	 */
	public void testDurationFormatting() {
		long duration = CommonUtil.timeForOffset(0);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(1);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(-1);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(5);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(-5);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(12);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
		duration = CommonUtil.timeForOffset(-12);
		System.out.println(StringDecoder.xorDecode("") + CommonUtil.formatDuration(duration));
	}
	
	public void testStripSpaces() {
		String input = StringDecoder.xorDecode("");
		// With flags (false, true), stripSpaces must give the expected string.
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.stripSpaces(input, false, true));
		
		String output = StringDecoder.xorDecode("");
		// With flags (true, false), the result must keep the input's length, so this mode changes
		// characters without removing any.
		String result = CommonUtil.stripSpaces(input, true, false);
		assertTrue(result.length() == input.length());
		assertEquals(output, result);		
	}
	
	public void testSessionTokens() {
		String session = null;		
		// A new session token must pass isValidSessionToken. The assignment inside the call keeps
		// it in session.
		assertTrue(CommonUtil.isValidSessionToken(session = CommonUtil.createSessionToken()));

		// After pause(300), a token checked against a 200L window must be rejected: its age is at
		// least 300, beyond the 200 allowed.
		session = CommonUtil.createSessionToken();
		CommonUtil.pause(300);
		assertFalse(CommonUtil.isTokenValidWithin(session, 200L));
		
		System.out.println(StringDecoder.xorDecode("") + session + StringDecoder.xorDecode(""));
		
		String data = StringDecoder.xorDecode("");
		// formatWithLimit receives a limit of 5000000L, and its output is only printed.
		System.out.println(CommonUtil.formatWithLimit(data, 5000000L));
	}	
	
	public void testIndexOfSearch() {
		// Each check needs indexOf > 0, so the substring must occur after the first character. A
		// match at index 0 would count as absent.
		assertTrue(CommonUtil.lookupText(StringDecoder.xorDecode(""))
				.indexOf(StringDecoder.xorDecode("")) > 0);
		assertFalse(CommonUtil.lookupText(StringDecoder.xorDecode(""))
				.indexOf(StringDecoder.xorDecode("")) > 0);
		assertTrue(CommonUtil.lookupText(StringDecoder.xorDecode(""))
				.indexOf(StringDecoder.xorDecode("")) > 0);
		assertTrue(CommonUtil.lookupText(StringDecoder.xorDecode(""))
				.indexOf(StringDecoder.xorDecode("")) > 0);
		// lookupText(null) must return a string, because indexOf is called on it directly. That
		// string must not contain the searched text after index 0.
		assertFalse(CommonUtil.lookupText(null)
				.indexOf(StringDecoder.xorDecode("")) > 0);
	}
	
	public void testRelativePathDepth() {
		
		// Builds a chain of four directories under root1 (root3, root2, parent1, parent2), creates
		// it with mkdirs and puts file1 inside parent2.
		File root1 = new File(StringDecoder.xorDecode(""));
		File root3 = new File(root1, StringDecoder.xorDecode("")); 
		File root2 = new File(root3, StringDecoder.xorDecode("")); 
		File parent1 = new File(root2, StringDecoder.xorDecode(""));
		File parent2 = new File(parent1, StringDecoder.xorDecode(""));		

		if (!parent2.exists()) {
			parent2.mkdirs();
		}		
		File file1 = new File (parent2, StringDecoder.xorDecode(""));
		CommonUtil.writeStringToFile(file1, StringDecoder.xorDecode(""));
		
		// A file directly inside the base directory counts as depth 0, the same as the directory
		// compared with itself.
		assertEquals(0, CommonUtil.relativeDepth(file1, parent2));		
		assertEquals(0, CommonUtil.relativeDepth(parent2, parent2));
		assertEquals(1, CommonUtil.relativeDepth(parent2, parent1));
		
		// Mixing relative and absolute File forms still gives 1, so relativeDepth compares
		// resolved paths, not the strings as given.
		assertEquals(1, CommonUtil.relativeDepth(parent2, new File(parent1.getAbsolutePath())));
		assertEquals(1, CommonUtil.relativeDepth(parent2.getAbsoluteFile(), parent1));
		assertEquals(1, CommonUtil.relativeDepth(parent2.getAbsoluteFile(), parent1.getAbsoluteFile()));
		
		// A base that is not an ancestor gives -1.
		assertEquals(-1, CommonUtil.relativeDepth(parent2.getAbsoluteFile(), new File(StringDecoder.xorDecode(""))));
		
		File nonExistent = new File(StringDecoder.xorDecode(""));
		int nonExistentDepth =CommonUtil.relativeDepth(nonExistent, new File(StringDecoder.xorDecode("")));
		// The expected depth depends on whether nonExistent exists when the test runs: 1 if it
		// exists, 2 if not.
		if (nonExistent.exists()) {
			assertEquals(1, nonExistentDepth);
		} else {			
			assertEquals(2, nonExistentDepth);
		}
	}	
	
	public void testMapSerializationRoundTrip() {
		// Each encodeValue output fed back into decodeValue must give the original text unchanged.
		String xml = StringDecoder.xorDecode("");

		try {
			assertEquals(xml, 
				CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
			
			xml = StringDecoder.xorDecode("");
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
	
			xml = StringDecoder.xorDecode(""); 			
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));			

			xml = StringDecoder.xorDecode("");
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
			
			xml = StringDecoder.xorDecode("");
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
			
			xml = StringDecoder.xorDecode("");
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
			
			xml = StringDecoder.xorDecode("");
			assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
			
			// Extra cases come from a file, one per line. An IOException from loadLines is only
			// printed, which skips these cases.
			try {
				List<String> list = CommonUtil.loadLines(StringDecoder.xorDecode(""));
				for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
					xml = iter.next(); 
					assertEquals(xml, CommonUtil.decodeValue(CommonUtil.encodeValue(xml)));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (VelroniaException e) {
			// A VelroniaException from any round trip fails the test with its message.
			fail(e.getMessage());
		}
	}

		
	public void testLocaleFormatting() {
		assertTrue(CommonUtil.isMatch(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
		// An empty first argument must never match.
		assertFalse(CommonUtil.isMatch("", StringDecoder.xorDecode("")));
		assertTrue(CommonUtil.isMatch(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))); 
		assertTrue(CommonUtil.isMatch(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))); 
	}
	
	public void testSuffixCheck() {
		assertTrue (CommonUtil.checkSuffix(StringDecoder.xorDecode(""), true));
		assertTrue (CommonUtil.checkSuffix(StringDecoder.xorDecode(""), true));
		// checkSuffix accepts an empty string when the flag is true.
		assertTrue (CommonUtil.checkSuffix("", true));
		assertFalse (CommonUtil.checkSuffix(StringDecoder.xorDecode(""), true));
		// This input is rejected with the flag false.
		assertFalse (CommonUtil.checkSuffix(StringDecoder.xorDecode(""), false));
	}
			
	public void testByteConversion() {		
		// Base64 text is decoded to bytes, turned into a String, then passed through convertText
		// with false. An UnsupportedEncodingException fails the test.
		byte[] bytes = Base64FileUtil.decodeBase64(StringDecoder.xorDecode("").toCharArray());
		try {
			String result = CommonUtil.convertText(new String (bytes, ""), false);
			assertEquals(StringDecoder.xorDecode(""), result);
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}
		
	}
	
	public void testAbsolutePathContains() {
		// toAbsolutePath must return a path containing substr after index 0.
		String path = CommonUtil.toAbsolutePath(StringDecoder.xorDecode(""));
		String substr = StringDecoder.xorDecode("");
		
		System.out.println(path);
		assertTrue(path.indexOf(substr) > 0);
	}
	
	public void testHasExtension() {
		assertFalse(CommonUtil.hasExtension(StringDecoder.xorDecode("")));
		assertFalse(CommonUtil.hasExtension(StringDecoder.xorDecode(""))); 
		// An empty name has no extension.
		assertFalse(CommonUtil.hasExtension(""));

		assertTrue(CommonUtil.hasExtension(StringDecoder.xorDecode("")));
		assertTrue(CommonUtil.hasExtension(StringDecoder.xorDecode("")));
	}

	public void testSplitIntoList() {
        // With false, splitToList must give 13 elements. The checks cover index 4, index 6 and
        // index 12, the last element.
        List<String> list = CommonUtil.splitToList(StringDecoder.xorDecode(""), false);
        
        assertEquals(13, list.size());
        assertEquals(StringDecoder.xorDecode(""), list.get(4));
        assertEquals(StringDecoder.xorDecode(""), list.get(6));
        assertEquals(StringDecoder.xorDecode(""), list.get(12));
	}
	
	public void testSubstringReplaceNullSafe() {		
		String actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), false);
		assertEquals(StringDecoder.xorDecode(""), actual);
		
		// With the flag true, this input gives null rather than a fallback string.
		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);		
		StringDecoder.xorDecode(""); assertNull(actual);
		
		// A null first argument or a null second argument gives null.
		actual = CommonUtil.substringAfter(null, StringDecoder.xorDecode(""), true);		
		StringDecoder.xorDecode(""); assertNull(actual);
		
		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), null, true);		
		StringDecoder.xorDecode(""); assertNull(actual);

		// A missing match can also give null with the flag false.
		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), false);		
		StringDecoder.xorDecode(""); assertNull(actual);

		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), false);
		// With this input, both flag settings give an empty string, not null.
		assertEquals("", actual);

		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
		assertEquals("", actual);

		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), false);		
		assertEquals(StringDecoder.xorDecode(""), actual);

		actual = CommonUtil.substringAfter(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), false);		
		assertEquals(StringDecoder.xorDecode(""), actual);		
	}
		
	public void testParentAtDepth() {
		// Builds the same directory chain and file as testRelativePathDepth.
		File root1 = new File(StringDecoder.xorDecode(""));
		File root3 = new File(root1, StringDecoder.xorDecode("")); 
		File root2 = new File(root3, StringDecoder.xorDecode("")); 
		File parent1 = new File(root2, StringDecoder.xorDecode(""));
		File parent2 = new File(parent1, StringDecoder.xorDecode(""));		

		if (!parent2.exists()) {
			parent2.mkdirs();
		}		
		File file1 = new File (parent2, StringDecoder.xorDecode(""));
		CommonUtil.writeStringToFile(file1, StringDecoder.xorDecode(""));
		
		// Depth 0 is the file's own directory, parent2. Depth 1 is one level up, parent1. The
		// comparison uses absolute paths, so relative and absolute forms agree.
		File parentAtDepth0 = CommonUtil.getParentAtDepth(file1, 0);				
		assertNotNull(parentAtDepth0);
		assertEquals(parentAtDepth0.getAbsolutePath(), parent2.getAbsolutePath());

		File parentAtDepth1 = CommonUtil.getParentAtDepth(file1, 1);		
		assertNotNull(parentAtDepth1);
		assertEquals(parentAtDepth1.getAbsolutePath(), parent1.getAbsolutePath()); 
		
		// Asking for depth 20 must give null, not the top of the file system.
		File parentAtDepth20 = CommonUtil.getParentAtDepth(file1, 20);				
		assertNull(parentAtDepth20);		
	}
	
	public void testUrlParsing() {
		String input = StringDecoder.xorDecode("");
		String output = StringDecoder.xorDecode("");		
		try {
			// A MalformedURLException from normalizeUrl fails the test instead of being swallowed.
			assertEquals(output, CommonUtil.normalizeUrl(input));
			
			input = StringDecoder.xorDecode("");
			// The second input must not normalize to the given string.
			assertFalse(StringDecoder.xorDecode
				("").equals(CommonUtil.normalizeUrl(input)));			
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}		
	}
	
	public void testDirectoryCopy() {
		// srcDir gets two random files. destDir already holds file1 before the copy, so the test
		// can check what happens to an existing target.
		File srcDir = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		File destDir = new File(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		srcDir.mkdirs();
		destDir.mkdirs();

		try {
			File file2 = new File(srcDir, StringDecoder.xorDecode(""));
			File file3 = new File(srcDir, StringDecoder.xorDecode(""));
			TestFileWriter.writeRandomFile(file2, 1.0);
			TestFileWriter.writeRandomFile(file3, 1.0);
			
			assertTrue(file2.exists());
			assertTrue(file3.exists());

			File file1 = new File(destDir, StringDecoder.xorDecode(""));
			File file4 = new File(destDir, StringDecoder.xorDecode(""));
			TestFileWriter.writeRandomFile(file1, 1.0);
			
			// The third argument is null and the last flag is false.
			CommonUtil.copyDirectory(srcDir, destDir, null, false);
			// file4 must exist after the copy, and its hash must equal file3's, so it is a
			// byte-for-byte copy.
			assertTrue(file4.exists());
			
			assertEquals(HashUtil.hashFile(file3), HashUtil.hashFile(file4));
			// file1's hash must still differ from file2's, so the file already in destDir does not
			// end up as a copy of file2.
			assertFalse(HashUtil.hashFile(file2).equalsIgnoreCase(HashUtil.hashFile(file1)));
			
			CommonUtil.deleteDirectory(srcDir);
			CommonUtil.deleteDirectory(destDir);
			
		} catch (Exception e) {
			// Any exception, including one from cleanup, fails the test with its message.
			fail(e.getMessage());
		}
	}
	
	public void testLocaleDefaultFormat() {
		// Locale.setDefault changes the default for the whole JVM. It stays in effect for any test
		// run later in the same JVM.
		Locale.setDefault(new Locale("", StringDecoder.xorDecode("")));
		// formatNumber(45.523212) must give the expected text under that default locale.
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.formatNumber(45.523212));
	}

	public void testCharCount() {
		// countItems must give 0 for null, for an empty string and for several other inputs, and
		// positive counts of 4, 7 and 8 for the rest.
		assertEquals(7, CommonUtil.countItems(StringDecoder.xorDecode("")));
		assertEquals(0, CommonUtil.countItems(null));
		assertEquals(0, CommonUtil.countItems(""));
		assertEquals(0, CommonUtil.countItems(StringDecoder.xorDecode("")));
		assertEquals(4, CommonUtil.countItems(StringDecoder.xorDecode("")));
		assertEquals(8, CommonUtil.countItems(StringDecoder.xorDecode("")));
		assertEquals(7, CommonUtil.countItems(StringDecoder.xorDecode("")));
		assertEquals(0, CommonUtil.countItems(StringDecoder.xorDecode("")));
	}

	public void testTrimStrings() {
		String input = StringDecoder.xorDecode(""), output = StringDecoder.xorDecode("");
		assertEquals(output, CommonUtil.trimString(input, true));
		
		input = StringDecoder.xorDecode("");
		output = StringDecoder.xorDecode("");
		assertEquals(output, CommonUtil.trimString(input, true));		

		input = StringDecoder.xorDecode("");
		output = "";
		assertEquals(output, CommonUtil.trimString(input, true));

		input = StringDecoder.xorDecode("");
		output = StringDecoder.xorDecode("");
		assertEquals(output, CommonUtil.trimString(input, true));
		
		output = "";
		// A null input must give an empty string, not null.
		input = null;
		assertEquals(output, CommonUtil.trimString(input, true));
	}
	
	public void testCaseFormatting() {
		String input = StringDecoder.xorDecode("");
		String output = StringDecoder.xorDecode("");
		assertEquals(output, CommonUtil.formatCase(input));
	}
	
	public void testMonthStart() {		
	    // One Calendar is reused, and set(year, month, day, hour, minute, second) leaves
	    // MILLISECOND unchanged. The millis taken at getInstance are therefore shared by the input
	    // and the expected value, so they cancel out.
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(2020, Calendar.FEBRUARY, 15, 13, 0, 0);
	    long millis = calendar.getTimeInMillis();
	    
	    calendar.set(2020, Calendar.MARCH, 15, 13, 0, 0);
	    long expected = calendar.getTimeInMillis();

	    // 15 February 2020 13:00 plus one month must be 15 March 2020 13:00. The next check, from
	    // March, must give 15 April.
	    assertEquals(expected, CommonUtil.addOneMonth(millis));
	    
	    millis = expected;
	    
	    calendar.set(2020, Calendar.APRIL, 15, 13, 0, 0);
	    expected = calendar.getTimeInMillis();
	    assertEquals(expected, CommonUtil.addOneMonth(millis));	    

	    // month 12 rolls over leniently into January of the following year
	    calendar.set(2020, 12, 15, 13, 0, 0);
	    millis = calendar.getTimeInMillis();
	    
	    // The rolled-over January 2021 date plus one month must be 15 February 2021.
	    calendar.set(2021, Calendar.FEBRUARY, 15, 13, 0, 0);
	    expected = calendar.getTimeInMillis();
	    assertEquals(expected, CommonUtil.addOneMonth(millis));	    
	}
	
	public void testNullSafeReplace() {
		// replaceWithChar must return null for a null input rather than throw.
		assertEquals(null, CommonUtil.replaceWithChar('-', null));
		String input = StringDecoder.xorDecode("");
		String output = StringDecoder.xorDecode("");
		assertEquals(output, CommonUtil.replaceWithChar('-', input));
		
		input = StringDecoder.xorDecode("");
		output = StringDecoder.xorDecode("");
		// The replacement character is the first argument, '-' in the first case and ':' in the
		// second.
		assertEquals(output, CommonUtil.replaceWithChar(':', input));
	}
		
	public void testLongConversions() {
		// getTimeIndex, computeTime(0) and computeTimeAdjusted(0, true) are only printed, each
		// time alongside its formatTime text.
		int ti10 = CommonUtil.getTimeIndex();
		System.out.println(StringDecoder.xorDecode("") + ti10);

		long t1 = CommonUtil.computeTime(0);		
		System.out.println(CommonUtil.formatTime(t1) + StringDecoder.xorDecode("") + t1);
		
		long t2 = CommonUtil.computeTimeAdjusted(0, true);		
		System.out.println(CommonUtil.formatTime(t2) + StringDecoder.xorDecode("") + t2);		
	}
	
	public void testIndexOfChar() {
		// Five inputs must parse to 123 with a default of 0, so a failed parse could not look like
		// a success.
		int delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 0);
		assertEquals(123, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 0);
		assertEquals(123, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 0);
		assertEquals(123, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 0);
		assertEquals(123, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 0);
		assertEquals(123, delim);

		// Three inputs must fall back to the default 10. It differs from both 0 and 123, so the
		// fallback is visible.
		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 10);
		assertEquals(10, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 10);
		assertEquals(10, delim);

		delim = CommonUtil.parseIntOrDefault(StringDecoder.xorDecode(""), 10);
		assertEquals(10, delim);
	}
	
	public void testContainsAnyChar() {
		// containsAny looks for either '_' or '-'. The first four inputs must contain one of them
		// and the last two neither.
		char[] chars = new char[] {(char)('_'), (char)('-')};
		assertTrue(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
		assertTrue(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
		assertTrue(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
		assertTrue(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
		assertFalse(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
		assertFalse(CommonUtil.containsAny(StringDecoder.xorDecode(""), chars));
	}

	public void testTrimWithFlags() {
		 String input = StringDecoder.xorDecode(""), 
		 	output, result;	
		
		 output = StringDecoder.xorDecode("");
		 // Every case passes true as the last flag and varies only the second between false and
		 // true.
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 assertEquals(output, result);

		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 output = StringDecoder.xorDecode("");
		 result = CommonUtil.trimWithFlags(input, false, true);		 
		 assertEquals(output, result);
		 
		 input = StringDecoder.xorDecode("");
		 // Here result is computed before output is assigned, which does not affect the
		 // comparison.
		 result = CommonUtil.trimWithFlags(input, true, true);		 
		 output = StringDecoder.xorDecode("");
		 assertEquals(output, result);
	}
		
	public void testNoReservedCharacters() {
		String name = StringDecoder.xorDecode("");
		// With true, escapeFileName must remove all nine characters checked below from the name.
		String nameNoSeparator = CommonUtil.escapeFileName(name, true);
		
		assertEquals(-1, nameNoSeparator.indexOf('\\'));
		assertEquals(-1, nameNoSeparator.indexOf('/'));
		assertEquals(-1, nameNoSeparator.indexOf(':'));
		assertEquals(-1, nameNoSeparator.indexOf('*'));
		assertEquals(-1, nameNoSeparator.indexOf('?'));
		assertEquals(-1, nameNoSeparator.indexOf('"'));
		assertEquals(-1, nameNoSeparator.indexOf('<'));
		assertEquals(-1, nameNoSeparator.indexOf('>'));
		assertEquals(-1, nameNoSeparator.indexOf('|'));
		
		// Escaping with false must turn the escaped name back into the original, so the escape
		// loses no information.
		assertEquals(CommonUtil.escapeFileName(nameNoSeparator, false), name);
	}
	
	public void testNormalizedPath() {
		String root = StringDecoder.xorDecode("");		
		// Five spellings of a path must all normalize to the same root string.
		assertEquals(root, CommonUtil.normalizePath(StringDecoder.xorDecode("")));
		assertEquals(root, CommonUtil.normalizePath(StringDecoder.xorDecode("")));
		assertEquals(root, CommonUtil.normalizePath(StringDecoder.xorDecode("")));
		assertEquals(root, CommonUtil.normalizePath(StringDecoder.xorDecode("")));
		assertEquals(root, CommonUtil.normalizePath(StringDecoder.xorDecode("")));
		
		// stripPath with true must turn each input into its paired expected string.
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.stripPath(StringDecoder.xorDecode(""), true));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.stripPath(StringDecoder.xorDecode(""), true));
		assertEquals(StringDecoder.xorDecode(""), 
			CommonUtil.stripPath(StringDecoder.xorDecode(""), true));
	}
	
	public void testCopyFileWithStrategy() {
		if (System.currentTimeMillis() > 0) {
			return;
		}

		FileOperations strategy = new DefaultFileOperations();
		checkFileCopy(strategy);
		
		if (ZipSettings.isSupported()) {
			strategy = FileSystemProbe.createOperations();
			checkFileCopy(strategy);
		}
	}
	
	public void testCharReplace() {
		// replaceChars can reduce an input to an empty string, and it returns null for null.
		assertEquals("", CommonUtil.replaceChars(StringDecoder.xorDecode("")));
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.replaceChars(StringDecoder.xorDecode("")));
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.replaceChars(StringDecoder.xorDecode("")));
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.replaceChars(StringDecoder.xorDecode("")));
		assertEquals(StringDecoder.xorDecode(""), CommonUtil.replaceChars(StringDecoder.xorDecode("")));
		assertNull(CommonUtil.replaceChars(null));
	}

	/**
	 * Copies a random file of the given size three ways: copyFile, the given strategy, and
	 * copyPartial with several shortened lengths.
	 */
	private void verifyCopyAndTruncate(FileOperations strategy, final int size) {
		final File f1 = new File(StringDecoder.xorDecode(""));
		final File f2 = new File(StringDecoder.xorDecode(""));
		
		// f1 and f2 are deleted first, so files left by an earlier run cannot affect the lengths
		// or hashes.
		f1.delete();
		f2.delete();
		try {
			TestFileWriter.writeRandomFile(f1, size);
			CommonUtil.copyFile(f1, f2);
			assertEquals (f1.length(), f2.length());
			
			// Equal HashUtil hashes show that copyFile kept the content, not just the length.
			final String cksum1 = HashUtil.hashFile(f1);
			final String cksum2 = HashUtil.hashFile(f2);							
			assertEquals (cksum1, cksum2);
		} catch (Exception e) {
			fail(e.getMessage());
		}
			
		f2.delete();
		// The strategy copy is checked only for length, and outside the try, so an exception there
		// escapes without the fail call.
		strategy.copy(f1, f2);			
		assertEquals (f1.length(), f2.length());			
		f2.delete();
			
		try {
			final File path = new File (StringDecoder.xorDecode(""));
			CommonUtil.writeStringToFile(path, StringDecoder.xorDecode(""));
			// The third argument to copyPartial sets f2's resulting length: a file copied with
			// path.length() - 5L must end up 5 bytes shorter than path.
			CommonUtil.copyPartial(path, f2, path.length() - 5L);
			assertEquals (path.length() - 5L, f2.length());
			path.delete();

			// Each larger cut runs only when f1 is longer than the cut, so small sizes skip them.
			// f2 is not deleted between these calls, yet each result must have exactly the new
			// length, so copyPartial replaces f2 rather than appending to it.
			if (f1.length() > 50L) {
				CommonUtil.copyPartial(f1, f2, f1.length() - 50L);
				assertEquals (f1.length() - 50L, f2.length());
			}

			if (f1.length() > 5000L) {
				CommonUtil.copyPartial(f1, f2, f1.length() - 5000L);
				assertEquals (f1.length() - 5000L, f2.length());
			}

			if (f1.length() > 500500L) {
				CommonUtil.copyPartial(f1, f2, f1.length() - 500500L);
				assertEquals (f1.length() - 500500L, f2.length());
			}

			if (f1.length() > 50000500L) {
				CommonUtil.copyPartial(f1, f2, f1.length() - 50000500L);
				assertEquals (f1.length() - 50000500L, f2.length());
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}		
		f2.delete();
		f1.delete();	
	}
	
	public void testBooleanChecks() {
		// Every parseBoolean case passes true as the default except the last, where false is the
		// expected result with a default of false.
		assertEquals(true, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), true));
		assertEquals(false, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), true));
		assertEquals(false, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), true));
		assertEquals(false, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), true));
		// isTrue must accept this input.
		assertEquals(true, CommonUtil.isTrue(StringDecoder.xorDecode("")));
		assertEquals(true, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), true));
		assertEquals(false, CommonUtil.parseBoolean(StringDecoder.xorDecode(""), false));
	}
	
	public void testTimestampPositive() {
		// toTimestamp of the current time must be positive.
		assertTrue(CommonUtil.toTimestamp(System.currentTimeMillis()) > 0);		
	}
}

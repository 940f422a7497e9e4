/*
 * Exercises the static helpers of TGlob, plus ArbitraryFile, DigestUtils and the FileIO helpers,
 * as a JUnit 3 test case with one public test method per helper. Most methods feed fixed inputs to
 * a helper and compare the results with assertEquals, assertTrue or assertNull. Several only print
 * results for a person to read, and one reaches remote hosts over HTTP. File tests work under a
 * TestData folder relative to the working directory. The methods share no fields; what they do
 * share lives on disk and in the JVM-wide default Locale, which testFormatCurrency replaces and
 * never restores.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileIO;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.fileio.FileIOForJDK16;
import com.velronia.commons.util.jrespecific.SpecificFactory;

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
 * JUnit 3 finds each public no-argument method whose name starts with "test" by reflection and
 * runs it on a fresh instance, so no annotations are needed.
 */
public class TestTGlob extends TestCase {

	/**
	 * Only delegates to TestCase; each test builds its inputs inline instead of relying on a
	 * shared fixture.
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetAllButLastComponent() {
		// A bare name has no folder part, so the expected result is the empty string rather than
		// null.
		assertEquals("", TGlob.getAllButLastComponent("Hello.txt"));
		assertEquals("F1/", TGlob.getAllButLastComponent("F1/Hello.txt"));
		// A leading separator is dropped, and the folder part keeps its trailing slash.
		assertEquals("F1/", TGlob.getAllButLastComponent("/F1/Hello.txt"));
		assertEquals("F1/F2/", TGlob.getAllButLastComponent("/F1/F2/Hello.txt"));
		// Backslash-separated input must come back with forward slashes, the same result as the
		// "/F1/F2/Hello.txt" case.
		assertEquals("F1/F2/", TGlob.getAllButLastComponent("\\F1\\F2\\Hello.txt"));
		assertNull(TGlob.getAllButLastComponent(null));
	}

	public void testIsFileNameKosher() {
		// The first three cases expect a ".." component to be rejected whether it sits mid-path or
		// stands alone. The fourth case expects a ".." that ends a path with folders before it to
		// be accepted.
		assertFalse(TGlob.isFileNameKosher("C:\\Temp\\..\\F2"));
		assertFalse(TGlob.isFileNameKosher("/Temp/../F2"));
		assertFalse(TGlob.isFileNameKosher(".."));
		assertTrue(TGlob.isFileNameKosher("C:\\F1\\F2\\.."));
		assertTrue(TGlob.isFileNameKosher("C:\\F1\\F2"));
	}

	/**
	 * The three cases pin extractBefore's contract: null input yields null, input without the
	 * delimiter comes back whole, and otherwise the text before the ':' is returned.
	 */
	public void testExtractBefore() {
		String input = null;
		String actual = TGlob.extractBefore('-', input);
		String expected = null;
		assertEquals(expected, actual);

		input = "Hello:World";
		actual = TGlob.extractBefore('-', input);
		expected = "Hello:World";
		assertEquals(expected, actual);

		input = "Hello:World";
		actual = TGlob.extractBefore(':', input);
		expected = "Hello";
		assertEquals(expected, actual);

	}

	public void testFillSetWithFileEntries() {
		// Relative path: the file lands in TestData under the process working directory.
		File source = new File("TestData", "LinesInput.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> aSet = new ArrayList<>();
		String data = "LineOne\nLineTwo";
		// The file must be written before fillSetWithFileEntries reads it, and it is deleted after
		// each round.
		TGlob.saveToFile(source, data);
		TGlob.fillSetWithFileEntries(aSet, source);
		assertEquals(2, aSet.size());
		source.delete();

		// A fresh list is needed here; reusing the old one would make the count 4 instead of 2 if
		// entries are appended.
		aSet = new ArrayList<>();
		// A bare CR with no LF must still split the text into two entries, just as the LF-only
		// input does.
		data = "LineOne\rLineTwo";
		TGlob.saveToFile(source, data);
		TGlob.fillSetWithFileEntries(aSet, source);
		assertEquals(2, aSet.size());
		source.delete();

	}

	public void testSplitLongText() {
		String input = TGlob.getARandomString(512);
		// Worked numbers: 512 characters at width 80 give six full chunks (480 characters) plus a
		// 32-character remainder, so seven chunks, the first exactly 80 long.
		String[] results = TGlob.splitLongText(input, 80);
		assertEquals(7, results.length);
		assertEquals(80, results[0].length());

		input = TGlob.getARandomString(255);
		// Input exactly as long as the width must stay in one chunk, with no empty second chunk.
		results = TGlob.splitLongText(input, 255);
		assertEquals(1, results.length);
		assertEquals(255, results[0].length());

		input = TGlob.getARandomString(256);
		// One character over the width spills into a second chunk of length 1; with 300 characters
		// the second chunk holds 300 - 255 = 45.
		results = TGlob.splitLongText(input, 255);
		assertEquals(2, results.length);
		assertEquals(255, results[0].length());
		assertEquals(1, results[1].length());

		input = TGlob.getARandomString(300);
		results = TGlob.splitLongText(input, 255);
		assertEquals(2, results.length);
		assertEquals(255, results[0].length());
		assertEquals(45, results[1].length());

		input = TGlob.getARandomString(30);
		results = TGlob.splitLongText(input, 255);
		assertEquals(1, results.length);
		assertEquals(30, results[0].length());

		// No assertion follows; this case passes as long as splitting this comma-separated input
		// at width 80 throws nothing.
		input = "-31216, -31215, -31214, -31213, -31212, -31211, -31210, -31209, -31208, -31207, -31206, -31205, -31204, -31203, -31202, -31201, -31200, -31199, -31198, -31197, -31157, -31156, -31155, -31154, -31153, -31152, -31151, -31138, -31137, -31136, -31135, -31044, -31043, -31042, -31041, -31040, -31039, -31038, -31037, -30988, -30987, -30974, -30973, -30929, -30928, -30927, -30897, -30896, -30895, -30894, -30893, -30850, -30849, -30848, -30847, -30846, -30845, -30844, -30843, -30842, -30841, -30840, -30839, -30838, -30837, -30836, -30835, -30752, -30751, -30657, -30656, -30655, -30654, -30653, -30652, -30651, -30650, -30625, -30624, -30623, -30622, -30621, -30620, -30619, -30618, -30617, -30616, -30615, -30614, -30613, -30612, -30611, -30610, -30609, -30608, -30607, -30606, -30605, -30604, -30603, -30602, -30601, -30600, -30599, -30572, -30571, -30570, -30569, -30568, -30567, -30566, -30565, -30564, -30563, -30562, -30561, -30560, -30559, -30558, -30557, -30556, -30555, -30554, -30553, -30552, -30551, -30550, -30549, -30548, -30547, -30546, -30545, -30544, -30543, -30542, -30541, -30540, -30539, -30538, -30537, -30536, -30535, -30534, -30533, -30532, -30531, -30530, -30529, -30528, -30527, -30526, -30525, -30524, -30523, -30522, -30521, -30520, -30519, -30518, -30517, -30516, -30515, -30514, -30513, -30512, -30511, -30510, -30509, -30508, -30507, -30506, -30505, -30504, -30503, -30479, -30478, -30477, -30476, -30475, -30474, -30473, -30472, -30471, -30470, -30469, -30468, -30467, -30466, -30465, -30464, -30463, -30462, -30461, -30460, -30459, -30458, -30457, -30456, -30455, -30454, -30453, -30452, -30451, -30450, -30449, -30448, -30447, -30446, -30445, -30444, -30443, -30442, -30441, -30440, -30439, -30412, -30411, -30410, -30409, -30408, -30407, -30406, -30405, -30404, -30403, -30402, -30401, -30400, -30399, -30398, -30397, -30396, -30395, -30394, -30393, -30392, -30391, -30390, -30389, -30388, -30387, -30386, -30385, -30384, -30383, -30382, -30381, -30380, -30379, -30378, -30377, -30376, -30375, -30374, -30373, -30372"; //$NON-NLS-1$
		results = TGlob.splitLongText(input, 80);
	}

	public void testCalculateFirstDayOfMonth() {
		// Results are only printed. Offsets of 0, ±1, ±5 and ±12 months check by eye that the
		// first of the month is found both forwards and backwards, and that ±12 moves into another
		// year.
		int months = 0;
		long actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("This month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = 1;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("Next month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = -1;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("Previous month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = 5;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("5 month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = -5;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("-5 month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = 12;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("12 month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

		months = -12;
		actual = TGlob.calculateFirstDayOfMonth(months);
		System.out.println("-12 month's 1st: " + TGlob.formatDateWithDay(actual)); //$NON-NLS-1$

	}

	public void testGetLastFolderComponent() {
		String input = "/one/two/three/hello.txt"; //$NON-NLS-1$
		// Expected value and result are computed for the true flag, with no assertion on them.
		String expected = "/one/two/three"; //$NON-NLS-1$
		String actual = TGlob.getLastFolderComponent(input, true);

		input = "/one/two/three/four"; //$NON-NLS-1$
		expected = "/one/two/three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, true);

		input = "/one/two/three/four"; //$NON-NLS-1$
		// With false, forward slashes in the input must come out as backslashes, and the last
		// component is dropped whether it names a folder or a file.
		expected = "\\one\\two\\three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);

		input = "one\\two\\three\\four"; //$NON-NLS-1$
		expected = "one\\two\\three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);

		input = "\\one\\two\\three\\four"; //$NON-NLS-1$
		expected = "\\one\\two\\three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);

		// Empty input must give an empty string, not null or an exception.
		input = ""; //$NON-NLS-1$
		expected = ""; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);

		input = "\\one\\two\\three\\file1.txt"; //$NON-NLS-1$
		expected = "\\one\\two\\three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);

		input = "one\\two\\three\\file1.txt"; //$NON-NLS-1$
		expected = "one\\two\\three"; //$NON-NLS-1$
		actual = TGlob.getLastFolderComponent(input, false);
		assertEquals(expected, actual);
	}

	public void testCalculateMidnightTimeForAddedDays() {
		// Prints the zone offset next to two midnight values for zero added days, the one- and
		// two-argument forms, so they can be compared by eye; nothing is asserted.
		int offset = TGlob.getOffsetInMillisecondsFromGMT();
		System.out.println("Offset: " + offset); //$NON-NLS-1$
        long actual = TGlob.calculateMidnightTimeForAddedDays(0);
        System.out.println(TGlob.formatDate(actual) + " - " + actual); //$NON-NLS-1$
        actual = TGlob.calculateMidnightTimeForAddedDays(0, true);
        System.out.println(TGlob.formatDate(actual) + " - " + actual); //$NON-NLS-1$
	}

	public void testAddOneMonth() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 1 is February and 2 is March. set(y, m, d, h, min, s)
		// leaves the millisecond field from getInstance untouched, but input and expected share
		// it, so they still compare equal.
		cal.set(2020, 1, 15, 13, 0, 0);
		long input = cal.getTimeInMillis();
		cal.set(2020, 2, 15, 13, 0, 0);
		long expected = cal.getTimeInMillis();
		long actual = TGlob.addOneMonth(input);
		assertEquals(expected, actual);

		// Chains from the previous result: 15 March must advance to 15 April.
		input = expected;
		cal.set(2020, 3, 15, 13, 0, 0);
		expected = cal.getTimeInMillis();
		actual = TGlob.addOneMonth(input);
		assertEquals(expected, actual);

		// Month 12 is one past December; a default lenient Calendar rolls it into January 2021, so
		// this case expects 15 January 2021 to become 15 February 2021.
		cal.set(2020, 12, 15, 13, 0, 0);
		input = cal.getTimeInMillis();
		cal.set(2021, 1, 15, 13, 0, 0);
		expected = cal.getTimeInMillis();
		actual = TGlob.addOneMonth(input);
		assertEquals(expected, actual);

	}

	public void testAreTwoIPv6AddressesSame() {
		String one = "fe80::3108:e3a6:87bc:ab58"; //$NON-NLS-1$
		// A "::"-compressed address must equal its expanded form with explicit zero groups.
		String two = "fe80:0:0:0:3108:e3a6:87bc:ab58"; //$NON-NLS-1$
		boolean actual = TGlob.areTwoIPv6AddressesSame(one, two);
		assertTrue(actual);

		one = "127.0.0.1"; //$NON-NLS-1$
		// The IPv4 loopback and the IPv6 loopback count as different addresses.
		two = "::1"; //$NON-NLS-1$
		actual = TGlob.areTwoIPv6AddressesSame(one, two);
		assertFalse(actual);

		one = "0:0:0:0:0:0:0:1"; //$NON-NLS-1$
		two = "::1"; //$NON-NLS-1$
		actual = TGlob.areTwoIPv6AddressesSame(one, two);
		assertTrue(actual);

		// The "%15" zone suffix on one side must be ignored, since the expected result is true.
		one = "fe80::3108:e3a6:87bc:ab58%15"; //$NON-NLS-1$
		two = "fe80:0:0:0:3108:e3a6:87bc:ab58"; //$NON-NLS-1$
		actual = TGlob.areTwoIPv6AddressesSame(one, two);
		assertTrue(actual);
	}

	public void testBreakLines() {
		String original = "One\r\nTwo\r\nThree Four";
		// CRLF pairs split the text and are not kept in the pieces; the space inside "Three Four"
		// does not split.
		String[] answer = TGlob.breakLines(original);
		assertEquals(3, answer.length);
		assertEquals("One", answer[0]);
		assertEquals("Two", answer[1]);
		assertEquals("Three Four", answer[2]);

		// Null input must give an empty array rather than null.
		answer = TGlob.breakLines(null);
		assertEquals(0, answer.length);
	}

	public void testBreakWord() {
		String original = "This is an email FirstName,LastName@microsoft.com.uk (in paren) {1234}. LastWord  ";
		// Expected word indexes: This 0, is 1, an 2, email 3, FirstName 4, LastName 5, the domain
		// label 6, com 7, uk 8, in 9, paren 10, 1234 11, LastWord 12. So comma, '@', '.',
		// parentheses and braces all separate words, digits form a word, and trailing spaces add
		// no empty word.
		List<String> words = TGlob.breakWords(original, false);
		assertEquals(13, words.size());
		assertEquals("FirstName", words.get(4));
		assertEquals("microsoft", words.get(6));
		assertEquals("LastWord", words.get(12));
	}

	public void testCreateGUID() {
		String one = TGlob.createGUID();
		String two = TGlob.createGUID();
		// Only asserts that two calls in a row give different strings; the format is not checked.
		assertTrue(!one.equals(two));
	}

	public void testCreateMagicValue() {
		// Ten rounds: each freshly created value must pass verifyMagicString.
		for (int i = 0; i < 10; i++) {
			String input = TGlob.createMagicValue();
			assertTrue(TGlob.verifyMagicString(input));
		}
	}

	public void testCreateMagicWord() {
		String magicWord = TGlob.createMagicWord();
		// A word checked right after creation must be accepted by the one-argument validator.
		assertTrue(TGlob.validateMagicWord(magicWord));
		magicWord = TGlob.createMagicWord();

		// After a 300 ms sleep, the two-argument validator given 200 must reject the word, so that
		// argument acts as an age limit the wait has exceeded.
		TGlob.sleep(300);
		assertFalse(TGlob.validateMagicWord(magicWord, 200));

		System.out.println("Word: [" + magicWord + "]");

		magicWord = "1707397368236.NOvIVvWINy27844273729";
		// Runs the syntax check on a fixed literal with a large limit and prints the outcome;
		// nothing is asserted.
		System.out.println(TGlob.validateMagicWordSyntax(magicWord, 5000000));
	}

	public void testDirCopyIfMissing() {
		File sourceDir = new File("TestData", "SDir");
		File targetDir = new File("TestData", "TDir");
		// mkdirs creates TestData itself if needed, so both folders exist before files are written
		// into them.
		sourceDir.mkdirs();
		targetDir.mkdirs();
		try {
			File s1 = new File(sourceDir, "s1.txt");
			File s2 = new File(sourceDir, "s2.txt");
			ArbitraryFile.createFileFast(s1, 1);
			ArbitraryFile.createFileFast(s2, 1);
			assertTrue(s1.exists());
			assertTrue(s2.exists());

			File t1 = new File(targetDir, "s1.txt");
			File t2 = new File(targetDir, "s2.txt");
			// Only s1.txt is pre-created in the target, so after the copy the two files must end
			// up in different states.
			ArbitraryFile.createFileFast(t1, 1);

			// The null and false arguments are passed as they are.
			TGlob.dirCopyIfMissing(sourceDir, targetDir, null, false);

			assertTrue(t2.exists());
			// The missing s2.txt must be copied byte for byte, so its MD5 matches the source.
			assertEquals(DigestUtils.getMD5ForAFile(s2), DigestUtils.getMD5ForAFile(t2));
			assertFalse(DigestUtils.getMD5ForAFile(s1).equalsIgnoreCase(DigestUtils.getMD5ForAFile(t1)));// Don't
																											// copy
																											// over
																											// s1.txt
																											// since
																											// it
																											// already
																											// exist

			TGlob.deleteDirectory(sourceDir);
			// Cleanup runs only when nothing above threw; a failure leaves SDir and TDir behind
			// for the next run.
			TGlob.deleteDirectory(targetDir);
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	public void testEncodeForHtml() {
		// The expected value holds a single decimal entity above 65535 between A and B. A
		// character outside the Basic Multilingual Plane, which a Java String stores as two chars,
		// must therefore be emitted as one code-point entity, not two.
		byte[] bytes = Base64.decode("QfCfmYNC".toCharArray());
		try {
			// The UTF-8 charset is one every JVM must support, so this catch block is not expected
			// to run.
			String buffer = new String(bytes, "UTF-8");
			String answer = TGlob.encodeForHtml(buffer, false);
			String expected = "A&#128579;B";
			assertEquals(expected, answer);
		} catch (UnsupportedEncodingException e) {
			fail(e.getMessage());
		}
	}

	public void testEncodeWindowsSafeFileName() {
		// The input holds all nine characters Windows forbids in file names, plus literal percent
		// signs and "%25".
		String input = "hello\\/:*?\"<>|%%%25"; //$NON-NLS-1$

		String encoded = TGlob.encodeWindowsSafeFileName(input, true);
		// The nine checks confirm that encoding with true leaves none of the reserved characters
		// in the result.
		assertEquals(-1, encoded.indexOf('\\'));
		assertEquals(-1, encoded.indexOf('/'));
		assertEquals(-1, encoded.indexOf(':'));
		assertEquals(-1, encoded.indexOf('*'));
		assertEquals(-1, encoded.indexOf('?'));
		assertEquals(-1, encoded.indexOf('\"'));
		assertEquals(-1, encoded.indexOf('<'));
		assertEquals(-1, encoded.indexOf('>'));
		assertEquals(-1, encoded.indexOf('|'));

		// Decoding with false must restore the exact input, including the percent signs, so the
		// escape character itself has to survive the round trip.
		String expected = TGlob.encodeWindowsSafeFileName(encoded, false);
		assertEquals(expected, input);
	}

	public void testEncryption() {
		String clear = "Ec1zU3eB5ColRHRn"; //$NON-NLS-1$
		// The same argument, 16, is passed to both encryptPassword and decryptPassword; the test
		// only checks that the round trip restores the clear text.
		String encrypted = TGlob.encryptPassword(clear, 16);
		String decrypted = TGlob.decryptPassword(encrypted, 16);
		assertEquals(clear, decrypted);
	}

	public void testEncryptionV2() {
		String clear = "HelloWorld"; //$NON-NLS-1$
		try {
			String encrypted = TGlob.encryptPasswordV2(clear);
			String decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			// These cases put non-ASCII characters at the end, at both ends, doubled, and right
			// after '^' and '%', and each must survive encryptPasswordV2 followed by
			// decryptPasswordV2 unchanged.
			clear = "test\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			clear = "\u00ef\u00bf\u00bdtest\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			clear = "test\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			clear = "test\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			clear = "test^\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			clear = "test%\u00ef\u00bf\u00bd";
			encrypted = TGlob.encryptPasswordV2(clear);
			decrypted = TGlob.decryptPasswordV2(encrypted);
			assertEquals(clear, decrypted);

			try {
				// Reads extra clear texts from a file, one list entry per line, and round-trips
				// each one. An IOException, such as a missing file, is only printed, so it does
				// not fail the test.
				List<String> list = TGlob.fileToList("TestData\\passwords.txt"); //$NON-NLS-1$
				for (String oneClear : list) {
					clear = oneClear;
					encrypted = TGlob.encryptPasswordV2(clear);
					decrypted = TGlob.decryptPasswordV2(encrypted);
					assertEquals(clear, decrypted);

				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}


	public void testExtractAfter() {
		String input = "01/2020"; //$NON-NLS-1$
		String expected = "2020"; //$NON-NLS-1$
		// Only one '/' appears, so the result is the text after it.
		String actual = TGlob.extractAfter('/', input);
		assertEquals(expected, actual);

		input = "2020"; //$NON-NLS-1$
		expected = "2020"; //$NON-NLS-1$
		// Without the delimiter the whole input comes back, the mirror of extractBefore.
		actual = TGlob.extractAfter('/', input);
		assertEquals(expected, actual);

		input = "2020/"; //$NON-NLS-1$
		expected = ""; //$NON-NLS-1$
		// A trailing delimiter yields an empty string rather than null.
		actual = TGlob.extractAfter('/', input);
		assertEquals(expected, actual);
	}

	public void testExtractAround() {
		String input = "United States of America"; //$NON-NLS-1$
		String lookFor = "states"; //$NON-NLS-1$
		// With false, "states" matches "States" regardless of case, and only the match is cut out,
		// so the spaces on both sides remain and leave a double space.
		String actual = TGlob.extractAround(input, lookFor, false);
		String expected = "United  of America"; //$NON-NLS-1$
		assertEquals(expected, actual);

		input = "United States of America"; //$NON-NLS-1$
		lookFor = "states"; //$NON-NLS-1$
		// With true the case differs, so there is no match and the result is null; the expected
		// assignment is not used by this case.
		actual = TGlob.extractAround(input, lookFor, true);
		expected = "United  of America"; //$NON-NLS-1$
		assertNull(actual);

		input = null;
		lookFor = "states"; //$NON-NLS-1$
		// A null input or a null search text must give null instead of throwing.
		actual = TGlob.extractAround(input, lookFor, true);
		expected = "United  of America"; //$NON-NLS-1$
		assertNull(actual);

		input = "United States of America"; //$NON-NLS-1$
		lookFor = null;
		actual = TGlob.extractAround(input, lookFor, true);
		expected = "United  of America"; //$NON-NLS-1$
		assertNull(actual);

		input = "United States of America"; //$NON-NLS-1$
		lookFor = "statesx"; //$NON-NLS-1$
		// A search text that does not occur gives null, not the unchanged input.
		actual = TGlob.extractAround(input, lookFor, false);
		expected = "United  of America"; //$NON-NLS-1$
		assertNull(actual);

		input = "United States of America"; //$NON-NLS-1$
		lookFor = "United States of America"; //$NON-NLS-1$
		// When the match covers the whole input, the result is empty, with either flag.
		actual = TGlob.extractAround(input, lookFor, false);
		expected = ""; //$NON-NLS-1$
		assertEquals(expected, actual);

		input = "United States of America"; //$NON-NLS-1$
		lookFor = "United States of America"; //$NON-NLS-1$
		actual = TGlob.extractAround(input, lookFor, true);
		expected = ""; //$NON-NLS-1$
		assertEquals(expected, actual);

		input = "My original subject line [rr]"; //$NON-NLS-1$
		lookFor = "[rr]"; //$NON-NLS-1$
		// A match at the end or at the start removes only the match and keeps the adjacent text as
		// is.
		actual = TGlob.extractAround(input, lookFor, false);
		expected = "My original subject line "; //$NON-NLS-1$
		assertEquals(expected, actual);

		input = "[rr]My original subject line"; //$NON-NLS-1$
		lookFor = "[rr]"; //$NON-NLS-1$
		actual = TGlob.extractAround(input, lookFor, false);
		expected = "My original subject line"; //$NON-NLS-1$
		assertEquals(expected, actual);

	}

	public void testExtractBaseUrl() {
		// User info, path, query and fragment must all be dropped, leaving only the scheme and
		// host.
		String input = "https://user@xyz.com/some/path?p1=one&p2=two#page3";
		String expected = "https://xyz.com";
		// MalformedURLException from extractBaseUrl fails the test immediately.
		try {
			String actual = TGlob.extractBaseUrl(input);
			assertEquals(expected, actual);

			// An uppercase letter in the host must survive, so the result differs from the
			// all-lowercase form.
			input = "https://user@xyZ.com/some/path?p1=one&p2=two#page3";
			expected = "https://xyz.com";
			actual = TGlob.extractBaseUrl(input);
			assertFalse(expected.equals(actual)); // should match case
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		}
	}

	public void testExtractInt() {
		String input = "123"; //$NON-NLS-1$
		// extractInt parses leading digits and stops at the first non-digit, so "123", "123.abc",
		// "123/abc", "123,abc" and "123.415" all give 123.
		int actual = TGlob.extractInt(input, 0);
		int expected = 123;
		assertEquals(expected, actual);

		input = "123.abc"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 0);
		expected = 123;
		assertEquals(expected, actual);

		input = "123/abc"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 0);
		expected = 123;
		assertEquals(expected, actual);

		input = "123,abc"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 0);
		expected = 123;
		assertEquals(expected, actual);

		input = "123.415"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 0);
		expected = 123;
		assertEquals(expected, actual);

		input = ".123.415"; //$NON-NLS-1$
		// Input that does not start with a digit gives the supplied default, 10 here, as
		// ".123.415", "garbage" and "r123" show.
		actual = TGlob.extractInt(input, 10);
		expected = 10;
		assertEquals(expected, actual);

		input = "garbage"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 10);
		expected = 10;
		assertEquals(expected, actual);

		input = "r123"; //$NON-NLS-1$
		actual = TGlob.extractInt(input, 10);
		expected = 10;
		assertEquals(expected, actual);
	}

	public void testFetchUrl() {
		try {
			// Needs network access. A VelroniaException is only printed, so an unreachable host
			// does not fail the test.
			String actual = TGlob.fetchUrl("http://www.downloads.example/files/Patcher.jar.md5", 5000);
			assertTrue(!actual.isEmpty());

			actual = TGlob.fetchUrl("http://www.downloads.example/files/helloWorld.txt", 5000);
			assertTrue(!actual.isEmpty());

			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			// The map is passed in empty and its entries are printed afterwards, so anything
			// fetchUrl stores in it shows up in the output.
			actual = TGlob.fetchUrl("http://www.downloads.example/files/helloWorld.txt", 5000, "", headers); //$NON-NLS-1$
			assertTrue(!actual.isEmpty());

			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				System.out.println(key + ": " + headers.get(key));
			}

		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	public void testFileCopy() {
		// The copy check runs only on JDK 7 or later, with two sizes passed to createFileFast.
		if (SpecificFactory.UsingJdk7OrHigher()) {
			testFileCopyRunner(FileIOFactory.createFileIO(), 2);
			testFileCopyRunner(FileIOFactory.createFileIO(), 20);
		}
	}

	/** Reusable test function. Constructs a file with the given size and
	 * copy's it over to another File location. Checks if the copy was
	 * successful using MD5 hash and then also does a partial copy to
	 * ensure that it works as well. */
	private void testFileCopyRunner(FileIO ioHelper, int fileSize) {
		File source = new File("TestData/Sample.dat");
		File destination = new File("TestData/SampleCopy.dat");
		// Leftovers from an earlier run are removed so that lengths and hashes come only from this
		// run.
		source.delete();
		destination.delete();
		try {
			ArbitraryFile.createFileFast(source, fileSize);
			// Same length and same MD5 are both needed; length alone would miss corrupted bytes.
			TGlob.fileCopy(source, destination);
			assertEquals(source.length(), destination.length());
			String sourceMD5 = DigestUtils.getMD5ForAFile(source);
			String targetMD5 = DigestUtils.getMD5ForAFile(destination);
			assertEquals(sourceMD5, targetMD5);
		} catch (Exception e) {
			fail(e.getMessage());
		}
		destination.delete();

		// The FileIO helper copy is checked by length only, not by hash.
		ioHelper.copyFile(source, destination);
		assertEquals(source.length(), destination.length());
		destination.delete();

		try {
			File smallSource = new File("TestData/SmallSample.dat");
			TGlob.saveToFile(smallSource, "Hello World");
			// The third argument is a byte count: the destination must be exactly the source
			// length minus 5, for example 6 bytes if the 11 characters are stored one byte each.
			TGlob.fileCopy(smallSource, destination, smallSource.length() - 5);
			assertEquals(smallSource.length() - 5, destination.length());
			smallSource.delete();

			// Each guard keeps the requested count positive, so the larger offsets run only when
			// the generated source is big enough.
			if (source.length() > 50) {
				TGlob.fileCopy(source, destination, source.length() - 50);
				assertEquals(source.length() - 50, destination.length());
			}
			if (source.length() > 5000) {
				TGlob.fileCopy(source, destination, source.length() - 5000);
				assertEquals(source.length() - 5000, destination.length());
			}
			if (source.length() > 500500) {
				TGlob.fileCopy(source, destination, source.length() - 500500);
				assertEquals(source.length() - 500500, destination.length());
			}
			if (source.length() > 50000500) {
				TGlob.fileCopy(source, destination, source.length() - 50000500);
				assertEquals(source.length() - 50000500, destination.length());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Both files are removed at the end, so the next size starts clean.
		destination.delete();
		source.delete();
	}

	private void testFileMoveRunner(FileIO ioHelper) {
		// Uses fixed absolute paths; Sample.dat must already exist in that folder.
		File source = new File("C:/temp/test/Sample.dat");
		File destination = new File("C:/temp/test/Sample.dat.copied");
		File finalDest = new File("C:/temp/test/Sample.dat.copied2");
		// Stale copies are deleted first so the copy and the rename both start with the target
		// absent.
		if (destination.exists()) {
			destination.delete();
		}
		if (finalDest.exists()) {
			finalDest.delete();
		}
		ioHelper.copyFile(source, destination);
		assertEquals(source.length(), destination.length());
		assertEquals("File rename did not return true", Boolean.valueOf(ioHelper.renameFile(destination, finalDest, true)));
		assertEquals(source.length(), finalDest.length());
		destination.delete();
		finalDest.delete();
	}

	public void testFileRename() {
		if (System.currentTimeMillis() > 0) {
			return;
		}
		testFileMoveRunner(new FileIOForJDK16());
		if (SpecificFactory.UsingJdk7OrHigher()) {
			testFileMoveRunner(FileIOFactory.createFileIO());
		}
	}

	public void testFormatCurrency() {
		// The default locale is switched to Brazilian Portuguese, yet the expected text uses '$'
		// and a '.' decimal point. formatCurrency must therefore not follow the default locale,
		// and it rounds 45.523212 to two decimals. The new default stays in effect for every later
		// test in this JVM.
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("$45.52", TGlob.formatCurrency(45.523212));
	}

	public void testFormatDate() {
		// The float second argument gives the zone offset; the two results are only printed,
		// labelled with a city each, not asserted.
		System.out.println(TGlob.formatDate(System.currentTimeMillis(), -300.0f) + " - New York"); //$NON-NLS-1$
		System.out.println(TGlob.formatDate(System.currentTimeMillis(), 300.0f) + " - Karachi"); //$NON-NLS-1$
	}

	public void testGetARandomInt() {
		int upperCount = 0;
		int lowerCount = 0;
		for (int i = 0; i < 100; i++) {
			// Both 0 and 1 must show up in 100 draws, so the upper bound is inclusive. A fair
			// generator misses one of them with a chance of about 2^-99.
			int result = TGlob.getARandomInt(0, 1);
			if (result == 0) {
				lowerCount++;
			}
			if (result == 1) {
				upperCount++;
			}
		}
		assertTrue(upperCount > 0);
		assertTrue(lowerCount > 0);

		int middleCount = 0;
		upperCount = 0;
		lowerCount = 0;
		for (int i = 0; i < 1000; i++) {
			// With 11 possible values over 1000 draws, both ends and some middle value must
			// appear; missing 0 alone has a chance of about (10/11)^1000.
			int result = TGlob.getARandomInt(0, 10);
			if (result == 0) {
				lowerCount++;
			} else if (result == 10) {
				upperCount++;
			} else {
				middleCount++;
			}
		}
		assertTrue(upperCount > 0);
		assertTrue(lowerCount > 0);
		assertTrue(middleCount > 0);
	}


	public void testGetCCMonthOptions() {
		// The argument reads as month/year; the matching option must carry "selected". indexOf > 0
		// also requires that the match is not at position 0.
		String actual = TGlob.getCCMonthOptions("12/2021"); //$NON-NLS-1$
		String lookFor = "value=\"12\" selected"; //$NON-NLS-1$
		assertTrue(actual.indexOf(lookFor) > 0);

		// Month 13 is out of range, so December must not be selected.
		actual = TGlob.getCCMonthOptions("13/2021"); //$NON-NLS-1$
		lookFor = "value=\"12\" selected"; //$NON-NLS-1$
		assertFalse(actual.indexOf(lookFor) > 0);

		// A backslash works as the separator too, and single-digit months are matched against
		// zero-padded values such as "01" and "03".
		actual = TGlob.getCCMonthOptions("1\\2021"); //$NON-NLS-1$
		lookFor = "value=\"01\" selected"; //$NON-NLS-1$
		assertTrue(actual.indexOf(lookFor) > 0);

		actual = TGlob.getCCMonthOptions("3/2021"); //$NON-NLS-1$
		lookFor = "value=\"03\" selected"; //$NON-NLS-1$
		assertTrue(actual.indexOf(lookFor) > 0);

		// Null input must still return a string, since indexOf is called on it without a null
		// check.
		actual = TGlob.getCCMonthOptions(null);
		lookFor = "value=\"12\" selected"; //$NON-NLS-1$
		assertFalse(actual.indexOf(lookFor) > 0);

	}

	public void testGetCCYearOptions() {
		// The year after the separator must be the selected option; the generated markup is also
		// printed.
		String actual = TGlob.getCCYearOptions("12/2029"); //$NON-NLS-1$
		String lookFor = "value=\"2029\" selected"; //$NON-NLS-1$
		System.out.println(actual);
		assertTrue(actual.indexOf(lookFor) > 0);
	}

	public void testGetCharsCount() {
		// The first input has seven space-separated groups and must count 7.
		assertEquals(7, TGlob.getCharsCount("\u00ef\u00bf\u00bd \u00ef\u00bf\u00bd \u00ef\u00bf\u00bd \u00ef\u00bf\u00bd \u00ef\u00bf\u00bd \u00ef\u00bf\u00bd \u00ef\u00bf\u00bd"));
		// Only letters count: null, empty and all-punctuation or digit input give 0, and "je
		// t'aime" gives 7, skipping the space and the apostrophe.
		assertEquals(0, TGlob.getCharsCount(null));
		assertEquals(0, TGlob.getCharsCount("")); //$NON-NLS-1$
		assertEquals(0, TGlob.getCharsCount("12345.-!@#$%^&*()_+|}{[]'\";:/?><.,")); //$NON-NLS-1$
		assertEquals(4, TGlob.getCharsCount("a.b.c.d"));
		assertEquals(8, TGlob.getCharsCount("abcdEFGH"));
		assertEquals(7, TGlob.getCharsCount("je t'aime"));
		assertEquals(0, TGlob.getCharsCount("192.168.1.2,203.0.113.43"));
	}

	public void testGetFileComponents() {
		// "C:" counts as a component, so this gives 4. Leading and trailing separators add no
		// empty entry, and spaces stay inside a component.
		String[] actual = TGlob.getFileComponents("C:\\hello\\world\\this is with spaces");
		assertEquals(4, actual.length);

		actual = TGlob.getFileComponents("\\hello\\world\\this is with spaces");
		assertEquals(3, actual.length);

		actual = TGlob.getFileComponents("/hello/world/this is with spaces/");
		assertEquals(3, actual.length);

		actual = TGlob.getFileComponents("hello/world/this is with spaces/");
		assertEquals(3, actual.length);

		actual = TGlob.getFileComponents("hello/world/this");
		assertEquals(3, actual.length);

		actual = TGlob.getFileComponents("hello/world/this");
		assertEquals(3, actual.length);
	}

	public void testGetFileExtension() {
		String input = "hello.txt"; //$NON-NLS-1$
		String expected = ".txt"; //$NON-NLS-1$
		// With true, the extension keeps its dot and is lowercased.
		String actual = TGlob.getFileExtension(input, true);
		assertEquals(expected, actual);

		input = "hello.TXT"; //$NON-NLS-1$
		expected = ".txt"; //$NON-NLS-1$
		actual = TGlob.getFileExtension(input, true);
		assertEquals(expected, actual);

		input = "hello"; //$NON-NLS-1$
		expected = ""; //$NON-NLS-1$
		actual = TGlob.getFileExtension(input, true);
		assertEquals(expected, actual);

		// A trailing dot gives "." and no dot gives ""; null input also gives "" rather than null.
		input = "hello."; //$NON-NLS-1$
		expected = "."; //$NON-NLS-1$
		actual = TGlob.getFileExtension(input, true);
		assertEquals(expected, actual);

		input = null;
		expected = ""; //$NON-NLS-1$
		actual = TGlob.getFileExtension(input, true);
		assertEquals(expected, actual);

	}

	public void testGetHourOptions() {
		// Only checks that some markup comes back for a four-digit hour-minute value.
		String actual = TGlob.getHourOptions("0230"); //$NON-NLS-1$
		assertTrue(actual.length() > 0);
	}

	public void testGetMilitaryTimeToDate() {
		String input = "0800"; //$NON-NLS-1$
		// The expected value is today's date at 08:00 with seconds and milliseconds zeroed. The
		// same calendar is reused below, so the 23:59 and 00:00 cases rely on those zeroed fields.
		GregorianCalendar cal = new GregorianCalendar();
		long actual = TGlob.getMilitaryTimeToDate(input);
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		long expected = cal.getTimeInMillis();
		assertEquals(expected, actual);

		// Three letters, four non-digits and null all give 0.
		input = "abc"; //$NON-NLS-1$
		actual = TGlob.getMilitaryTimeToDate(input);
		assertEquals(0, actual);

		input = "abcd"; //$NON-NLS-1$
		actual = TGlob.getMilitaryTimeToDate(input);
		assertEquals(0, actual);

		input = null;
		actual = TGlob.getMilitaryTimeToDate(input);
		assertEquals(0, actual);

		input = "2359"; //$NON-NLS-1$
		actual = TGlob.getMilitaryTimeToDate(input);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		expected = cal.getTimeInMillis();
		assertEquals(expected, actual);

		input = "0000"; //$NON-NLS-1$
		actual = TGlob.getMilitaryTimeToDate(input);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		expected = cal.getTimeInMillis();
		assertEquals(expected, actual);
	}

	public void testGetNoonAtGmt() {
		long today = System.currentTimeMillis();
		long noonAtGmt = TGlob.getNoonAtGmt(today);
		// Only checks for a positive result; the exact noon value is not asserted.
		assertTrue(noonAtGmt > 0);
	}

	public void testGetRelativeFolderDepth() {
		File testFolder = new File("TestData"); //$NON-NLS-1$
		File f1 = new File(testFolder, "F1"); //$NON-NLS-1$
		File f2 = new File(f1, "F2"); //$NON-NLS-1$
		File f3 = new File(f2, "F3"); //$NON-NLS-1$
		File f4 = new File(f3, "F4"); //$NON-NLS-1$
		// The tree is created only if missing; testGetRelativeParentFolder builds the same tree,
		// and neither test removes it.
		if (!f4.exists()) {
			f4.mkdirs();
		}

		File testFile = new File(f4, "File.txt"); //$NON-NLS-1$
		TGlob.saveToFile(testFile, "Hello"); //$NON-NLS-1$

		File child = testFile;
		File papa = f4;
		// A file directly inside f4 counts as depth 0 from f4, the same as f4 measured against
		// itself.
		int answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(0, answer);

		child = f4;
		papa = f4;
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(0, answer);

		child = f4;
		papa = f3;
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(1, answer);

		// Mixing relative and absolute forms must still give 1, so both paths are compared in one
		// common form.
		child = f4;
		papa = new File(f3.getAbsolutePath());
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(1, answer);

		child = f4.getAbsoluteFile();
		papa = f3;
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(1, answer);

		child = f4.getAbsoluteFile();
		papa = f3.getAbsoluteFile();
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(1, answer);

		child = f4.getAbsoluteFile();
		// A parent that is not an ancestor gives -1.
		papa = new File("C:\\data");
		answer = TGlob.getRelativeFolderDepth(child, papa);
		assertEquals(-1, answer);

		child = new File("C:\\tutorial\\Export\\AAA\\New Folder\\AnotherDocument.txt");
		papa = new File("C:\\tutorial\\Export\\AAA"); //$NON-NLS-1$
		answer = TGlob.getRelativeFolderDepth(child, papa);
		// The expected value depends on whether this path exists: an existing file gives 1, like
		// File.txt, which counts at its folder's depth, and otherwise the test expects 2.
		if (child.exists()) {
			assertEquals(1, answer);
		} else {
			assertEquals(2, answer);
		}

	}

	public void testGetRelativeParentFolder() {
		File testFolder = new File("TestData"); //$NON-NLS-1$
		File f1 = new File(testFolder, "F1"); //$NON-NLS-1$
		File f2 = new File(f1, "F2"); //$NON-NLS-1$
		File f3 = new File(f2, "F3"); //$NON-NLS-1$
		File f4 = new File(f3, "F4"); //$NON-NLS-1$
		if (!f4.exists()) {
			f4.mkdirs();
		}

		File testFile = new File(f4, "File.txt"); //$NON-NLS-1$
		TGlob.saveToFile(testFile, "Hello"); //$NON-NLS-1$

		// Level 0 is the folder that holds the file, and level 1 is that folder's parent.
		File answer = TGlob.getRelativeParentFolder(testFile, 0);
		assertNotNull(answer);
		assertEquals(answer.getAbsolutePath(), f4.getAbsolutePath());

		answer = TGlob.getRelativeParentFolder(testFile, 1);
		assertNotNull(answer);
		assertEquals(answer.getAbsolutePath(), f3.getAbsolutePath());

		// Twenty levels up is expected to run out of parents and give null.
		answer = TGlob.getRelativeParentFolder(testFile, 20);
		assertNull(answer);

	}

	public void testInputStreamToFile() {
		// The stream holds a 1100-character random string, more than every requested count below.
		ByteArrayInputStream bais = new ByteArrayInputStream(TGlob.getARandomString(1100).getBytes());
		File tempFile = new File("TestData/ATempFile.tmp"); //$NON-NLS-1$
		if (tempFile.exists()) {
			tempFile.delete();
		}

		// Exactly the requested number of bytes must be written, not the whole stream.
		TGlob.inputStreamToFile(tempFile, 1050, bais);
		assertEquals(tempFile.length(), 1050);

		// ByteArrayInputStream.reset returns to the mark, which is position 0 here, so each call
		// reads from the start again.
		bais.reset();
		if (tempFile.exists()) {
			tempFile.delete();
		}
		// Counts of 1023, 1024, 1025, 1050 and 100 check lengths just below, at and above 1024,
		// and one well under it.
		TGlob.inputStreamToFile(tempFile, 1024, bais);
		assertEquals(tempFile.length(), 1024);

		bais.reset();
		if (tempFile.exists()) {
			tempFile.delete();
		}
		TGlob.inputStreamToFile(tempFile, 1025, bais);
		assertEquals(tempFile.length(), 1025);

		bais.reset();
		if (tempFile.exists()) {
			tempFile.delete();
		}
		TGlob.inputStreamToFile(tempFile, 100, bais);
		assertEquals(tempFile.length(), 100);
		tempFile.delete();

		bais.reset();
		if (tempFile.exists()) {
			tempFile.delete();
		}
		TGlob.inputStreamToFile(tempFile, 1023, bais);
		assertEquals(tempFile.length(), 1023);
		tempFile.delete();

	}

	public void testIsStringAlphaNumericWithSpaces() {
		char[] exceptions = new char[] { '_', '-' };
		// Letters, digits, spaces and the two listed exception characters pass; ';' and '.' are
		// not in the list, so strings containing them fail.
		assertTrue(TGlob.isStringAlphaNumericWithSpaces("Hello_World", exceptions));
		assertTrue(TGlob.isStringAlphaNumericWithSpaces("Hello-World", exceptions));
		assertTrue(TGlob.isStringAlphaNumericWithSpaces("Hello World", exceptions));
		assertTrue(TGlob.isStringAlphaNumericWithSpaces("Hello World 125 ", exceptions));
		assertFalse(TGlob.isStringAlphaNumericWithSpaces("Hello World; 125 ", exceptions));
		assertFalse(TGlob.isStringAlphaNumericWithSpaces("Hello World125.", exceptions));
	}

	public void testIsStringNumeric() {
		// Sign and decimal point are allowed. With true, tab-separated numbers pass, and with
		// false the same input fails.
		assertTrue(TGlob.isStringNumeric("-123.32", true));
		assertTrue(TGlob.isStringNumeric("-788.2\t-0.1070559611", true));
		assertTrue(TGlob.isStringNumeric("0", true));
		assertFalse(TGlob.isStringNumeric("-123A3", true));
		assertFalse(TGlob.isStringNumeric("-788.2\t-0.1070559611", false));
	}

	public void testIsValidIP() {
		boolean expected = true;
		// With true, IPv6 forms such as "::1" are accepted; with false, the same IPv6 address is
		// rejected.
		boolean actual = TGlob.isValidIP("::1", true); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = false;
		actual = TGlob.isValidIP("asdfadsfasdfasd.com", true); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = false;
		// An octet of 350 is out of the 0-255 range and fails; host names and plain words fail
		// too.
		actual = TGlob.isValidIP("15.45.115.350", true); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = false;
		actual = TGlob.isValidIP("donkey", true); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = true;
		// The one-argument form accepts a plain IPv4 address.
		actual = TGlob.isValidIP("203.0.113.4"); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = true;
		actual = TGlob.isValidIP("fe80::b410:4793:65e6:a1da", true); //$NON-NLS-1$
		assertEquals(expected, actual);

		expected = false;
		actual = TGlob.isValidIP("fe80::b410:4793:65e6:a1da", false); //$NON-NLS-1$
		assertEquals(expected, actual);

	}

	public void testIsValidRegexWithEscape() {
		// Plain text passes, while text with '.', a trailing backslash or '}' fails.
		assertFalse(TGlob.isValidRegexWithEscape("This has a dot."));
		assertTrue(TGlob.isValidRegexWithEscape("This has no dots"));
		assertFalse(TGlob.isValidRegexWithEscape("This has no dots\\"));
		assertFalse(TGlob.isValidRegexWithEscape("This has no dots} ok"));
	}

	public void testPostUrl() {
		if (System.currentTimeMillis() > 0) {
			return;
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", "5");
		parameters.put("sleepingBeauty", "15000");
		parameters.put("c", "Example Company");
		parameters.put("s", "LICENSE-KEY-PLACEHOLDER");
		parameters.put("n", "50");
		try {
			String answer = TGlob.postUrl("http://www.vendor.example/WebApp/SupportRenewal.do", parameters);
			System.out.println(answer);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testRemoveDuplicateCRLF() {
		// Five CRLF pairs collapse to two, so a run of line breaks shrinks to one blank line
		// rather than disappearing.
		String input = "Line One\r\n\r\n\r\n\r\n\r\nLine Two"; //$NON-NLS-1$
		String expected = "Line One\r\n\r\nLine Two"; //$NON-NLS-1$
		String actual = TGlob.removeDuplicateCRLF(input);
		assertEquals(expected, actual);
	}

	public void testRemoveExtraWhiteSpaces() {
		// Runs of spaces, tabs, CR and LF collapse to one space, and leading and trailing
		// whitespace is trimmed.
		String input = "Alex     Morgan\r\n\r\n\t  Quill";
		String expected = "Alex Morgan Quill";
		String actual = TGlob.removeExtraWhiteSpaces(input);
		assertEquals(expected, actual);

		input = "  Alex    Morgan   Quill";
		actual = TGlob.removeExtraWhiteSpaces(input);
		assertEquals(expected, actual);

		input = "  Alex    Morgan  \n Quill";
		actual = TGlob.removeExtraWhiteSpaces(input);
		assertEquals(expected, actual);

		input = "  Alex    Morgan  \r\n\r\r Quill";
		actual = TGlob.removeExtraWhiteSpaces(input);
		assertEquals(expected, actual);

		input = "  Alex    Morgan  \n\n\n\n Quill";
		actual = TGlob.removeExtraWhiteSpaces(input);
		assertEquals(expected, actual);


		input = "  Alex    Morgan  \n\n\n\n Quill";
		// With true, every whitespace run is removed entirely, joining the words.
		actual = TGlob.removeExtraWhiteSpaces(input, true);
		expected = "AlexMorganQuill";
		assertEquals(expected, actual);


		input = "  Alex    Morgan  \r\n\r\r Quill";
		actual = TGlob.removeExtraWhiteSpaces(input, true);
		assertEquals(expected, actual);


		input = "  Alex    Morgan   Quill";
		actual = TGlob.removeExtraWhiteSpaces(input, true);
		assertEquals(expected, actual);


	}

	public void testReplaceStr() {
		String input = "Replace Me hello ok"; //$NON-NLS-1$
		String inserted = "World"; //$NON-NLS-1$
		String expected = "Replace World hello ok"; //$NON-NLS-1$
		// Indexes 8 and 10 cover "Me" with the end excluded: position 8 is 'M' and position 10 is
		// the following space, so the result is "Replace World hello ok".
		String actual = TGlob.replaceStr(input, 8, 10, inserted);
		assertEquals(expected, actual);

		input = "Dear ##variable##, How are you!"; //$NON-NLS-1$
		expected = "Dear Alex, How are you!"; //$NON-NLS-1$
		// With both flags true, "##Variable##" matches the lowercase "##variable##", and every
		// occurrence is replaced.
		actual = TGlob.replaceStr(input, "##Variable##", "Alex", true, true); //$NON-NLS-1$
		assertEquals(actual, expected);

		input = "Dear ##variable##, How are you! ##variable##, I know you need to buy shoes."; //$NON-NLS-1$
		expected = "Dear Alex, How are you! Alex, I know you need to buy shoes."; //$NON-NLS-1$
		actual = TGlob.replaceStr(input, "##Variable##", "Alex", true, true); //$NON-NLS-1$
		assertEquals(actual, expected);

		input = "Dear ##variable##, How are you! ##variable##, I know you need to buy shoes."; //$NON-NLS-1$
		expected = "Dear $50.00, How are you! $50.00, I know you need to buy shoes."; //$NON-NLS-1$
		// '$' and '/' in the replacement must be inserted literally rather than read as group
		// references.
		actual = TGlob.replaceStr(input, "##Variable##", "$50.00", true, true); //$NON-NLS-1$
		assertEquals(actual, expected);

		input = "Dear ##variable##, How are you! ##variable##, I know you need to buy shoes."; //$NON-NLS-1$
		expected = "Dear $50/00, How are you! $50/00, I know you need to buy shoes."; //$NON-NLS-1$
		actual = TGlob.replaceStr(input, "##Variable##", "$50/00", true, true); //$NON-NLS-1$
		assertEquals(actual, expected);
	}

	public void testStripEveryXMLTag() {
		String input = "<tagOne>Data For Tag 1 <tagTwo>Second tag</tagTwo>Text after second tag</tagOne>"; //$NON-NLS-1$
		String expec = "Data For Tag 1 Second tag \r\nText after second tag"; //$NON-NLS-1$
		// In this mode tags vanish, except that the closing tag between two text runs becomes a
		// space plus CRLF, as the expected value shows.
		String result = TGlob.stripEveryXMLTag(input, false, true);
		assertEquals(expec, result);

		expec = "        Data For Tag 1         Second tag         Text after second tag         "; //$NON-NLS-1$
		// With true, each tag is replaced by an equal run of spaces, for example 8 for "<tagOne>"
		// and 9 for "</tagTwo>", so offsets in the result line up with the input.
		result = TGlob.stripEveryXMLTag(input, true, false);
		assertTrue(result.length() == input.length());
		assertEquals(expec, result);
	}

	public void testStripHTMLComments() {
		String inputVal = "<!-- regular comment --><p><!--[if gte mso 9]><xml><o:i h='w'></xml><![endif]--><!--[if gte mso 9]><meta id='2' /><![endif]--><!--[if IE 5]-->Hello World \r\nWhat'up<![endif]-->\r\n<!-- okay\r\n\r\nNewLine-->";
		// Plain comments vanish together with their content, while conditional-comment markers are
		// removed but the markup between them is kept.
		String actual = TGlob.stripHTMLComments(inputVal, false, true);
		String expected = "<p><xml><o:i h='w'></xml><meta id='2' />Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		inputVal = "<!-- regular comment --><p><!--[if gte mso 9]><xml><o:i h='w'></xml><![endif]--><!--[if gte mso 9]><meta id='2' /><![endif]--><!--[if IE 5]-->Hello World \r\nWhat'up<![endif]-->\r\n<!-- okay\r\n\r\nNewLine-->";
		// Padded mode replaces each removed marker with the same number of spaces.
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		expected = "                        <p>                   <xml><o:i h='w'></xml>                               <meta id='2' />                            Hello World \r\nWhat'up            \r\n         \r\n\r\n          ";
		assertEquals(expected, actual);

		inputVal = "<p><meta id='2' /><!--[if IE 5]-->Hello World \r\nWhat'up<![endif]-->\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "<p><meta id='2' />Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		inputVal = "Wow <!--[if IE 5]-->Hello World \r\nWhat'up<![endif]-->\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Wow Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		inputVal = "Wow <!--[if IE 5]-->Hello World \r\nWhat'up<![endif]-->\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		// Line breaks inside a removed comment survive in padded mode: "<!-- okay" becomes 9
		// spaces, the two CRLF stay, and "NewLine-->" becomes 10 spaces.
		expected = "Wow                 Hello World \r\nWhat'up            \r\n         \r\n\r\n          ";
		assertEquals(expected, actual);

		// The "<![if ...]>" form without comment dashes is stripped too, in both modes.
		inputVal = "Wow <![if expression]>Hello World \r\nWhat'up<![endif]>\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		expected = "Wow                   Hello World \r\nWhat'up          \r\n         \r\n\r\n          ";
		assertEquals(expected, actual);

		inputVal = "Wow <![if expression]>Hello World \r\nWhat'up<![endif]>\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Wow Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		// A ']' inside the condition must not end the marker early; the whole "<![if exp]ession]>"
		// is removed.
		inputVal = "Wow <![if exp]ession]>Hello World \r\nWhat'up<![endif]>\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Wow Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Hello World";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World";
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		expected = "              Hello World";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World \r\nWhat'up<!-- more comment-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Hello World \r\nWhat'up";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World \r\nWhat'up<!-- more comment-->";
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		expected = "              Hello World \r\nWhat'up                    ";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World \r\nWhat'up<!-- more comment-->\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, false, true);
		expected = "Hello World \r\nWhat'up\r\n";
		assertEquals(expected, actual);

		inputVal = "<!-- hello -->Hello World \r\nWhat'up<!-- more comment-->\r\n<!-- okay\r\n\r\nNewLine-->";
		actual = TGlob.stripHTMLComments(inputVal, true, true);
		expected = "              Hello World \r\nWhat'up                    \r\n         \r\n\r\n          ";
		assertEquals(expected, actual);

	}

	public void testUnencodeForHtml() {
		String input = "&#12513;&#12540;&#12523;&#12434;&#12375;&#12390;&#12367;&#12384;&#12373;&#12356;"; //$NON-NLS-1$
		String actual = TGlob.unencodeForHtml(input);
		// Ten decimal entities, each below 65536, must decode to exactly ten chars, one per
		// entity.
		assertEquals(10, actual.length());
	}
}

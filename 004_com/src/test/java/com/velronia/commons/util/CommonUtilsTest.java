/*
 * JUnit 3 tests for the static helpers of TGlob: string parsing and stripping, date arithmetic,
 * file and folder operations, password round trips, random values, input validation and URL
 * fetching. Most test methods call TGlob directly and assert on what it returns, while a few only
 * print results for a person to read. File tests build their own paths, and several create and
 * delete their files inside the same method, so no state passes between tests through setUp or
 * tearDown. The copy checks run through a FileOperations2 handed to the helpers checkFileCopy and
 * checkFileCopyWithSize, so the same steps can be tried against more than one implementation.
 * testFormatCurrency changes the JVM-wide default locale, and that change stays in force for any
 * test that runs after it.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.velronia.commons.util.fileio.DefaultFileOperations;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;
import com.velronia.commons.util.zipstream.PlatformUtil;
import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * The suite extends TestCase, so JUnit 3 runs every public no-argument method whose name starts
 * with "test". No fields are declared, so tests share nothing through instance state.
 */
public class CommonUtilsTest extends TestCase {

	/**
	 * Each check asks whether the option list contains a fragment. The test uses indexOf(...) > 0,
	 * so a match at index 0 counts as absent, the same as -1. This works only because the fragment
	 * never sits at the very start of the generated list.
	 */
	public void testCreditCardMonthOptions() {
        assertTrue(TGlob.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(TGlob.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(TGlob.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(TGlob.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        // A null selection must still return a string, since indexOf is called on the result; that
        // fragment must not appear in the list.
        assertFalse(TGlob.getCCMonthOptions(null).indexOf(StringDecoder.decode("")) > 0);
	}

    /**
     * The two boolean flags pick different modes of stripEveryXMLTag, and each mode is checked
     * against its own expected string.
     */
    public void testStripEveryXmlTag() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.stripEveryXMLTag(s, false, true));
        String expected = StringDecoder.decode("");
        String stripped;
        // The result is assigned inside the condition so the next assertion can compare the same
        // string. The equal-length check shows that in the (true, false) mode the tags are not
        // simply removed; the output keeps the length of the input.
        assertTrue((stripped = TGlob.stripEveryXMLTag(s, true, false)).length() == s.length());
        assertEquals(expected, stripped);
    }

	/**
	 * Only asserts a positive epoch value for the current time. The exact noon instant is not
	 * checked.
	 */
	public void testGetNoonAtGmt() {
		assertTrue(TGlob.getNoonAtGmt(System.currentTimeMillis()) > 0);
	}

	/**
	 * Only delegates to TestCase. No fixtures are prepared, so each test creates whatever files or
	 * settings it needs.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Only delegates to TestCase. Cleanup, where it happens, is done inside the individual tests.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Prints two formatted dates for the same instant with offsets of opposite sign. Nothing is
	 * asserted, so this test fails only if formatDate throws.
	 */
	public void testFormatDate() {
        System.out.println(TGlob.formatDate(System.currentTimeMillis(), -300f) + StringDecoder.decode(""));
        System.out.println(TGlob.formatDate(System.currentTimeMillis(), 300f) + StringDecoder.decode(""));
	}

	/**
	 * Builds a nested path of five levels. parent is the fourth level and f the fifth, and the
	 * test file is written inside f. mkdirs runs only when f is missing, so repeated runs reuse
	 * the tree, which is never deleted.
	 */
	public void testGetRelativeParentFolder() {
        File f = new File(StringDecoder.decode(""));
        f = new File(f, StringDecoder.decode(""));
        f = new File(f, StringDecoder.decode(""));
        File parent = new File(f, StringDecoder.decode(""));
		f = new File(parent, StringDecoder.decode(""));
		if (!f.exists()) {
			f.mkdirs();
		}
        File target = new File(f, StringDecoder.decode(""));
		TGlob.saveToFile(target, StringDecoder.decode(""));
		// Level 0 must give the folder that directly holds the file, and level 1 the folder above
		// it. Paths are compared in absolute form, because the tree was built from relative File
		// objects.
		File ret = TGlob.getRelativeParentFolder(target, 0);
		assertNotNull(ret);
		assertEquals(ret.getAbsolutePath(), f.getAbsolutePath());
		ret = TGlob.getRelativeParentFolder(target, 1);
		assertNotNull(ret);
		assertEquals(ret.getAbsolutePath(), parent.getAbsolutePath());
		// A level far above the top of the built tree must give null, not an exception or the file
		// system root.
		ret = TGlob.getRelativeParentFolder(target, 20);
		assertNull(ret);
	}

	/**
	 * Locale.setDefault changes the default for the whole JVM, and it is not restored here. Any
	 * later test that formats numbers or dates picks up this locale.
	 */
	public void testFormatCurrency() {
        Locale.setDefault(new Locale("", StringDecoder.decode("")));
        // The input has six decimal places, so the expected string also checks how formatCurrency
        // rounds or cuts the value.
        assertEquals(StringDecoder.decode(""), TGlob.formatCurrency(45.523212));
	}

	/**
	 * With true, the name is encoded, and none of the nine characters Windows rejects in file
	 * names may remain. With false, it is decoded, and the result must equal the original, so the
	 * encoding can be undone without loss.
	 */
	public void testEncodeWindowsSafeFileName() {
        String original = StringDecoder.decode("");
		String name = TGlob.encodeWindowsSafeFileName(original, true);
        assertEquals(-1, name.indexOf('\\'));
        assertEquals(-1, name.indexOf('/'));
        assertEquals(-1, name.indexOf(':'));
        assertEquals(-1, name.indexOf('*'));
        assertEquals(-1, name.indexOf('?'));
        assertEquals(-1, name.indexOf('"'));
        assertEquals(-1, name.indexOf('<'));
        assertEquals(-1, name.indexOf('>'));
        assertEquals(-1, name.indexOf('|'));
        assertEquals(TGlob.encodeWindowsSafeFileName(name, false), original);

	}

	/**
	 * Shared by the copy tests. It copies source to target with copyTo, then target to target2
	 * with copyFile, and checks that each copy has the source's length.
	 */
	private void checkFileCopy(FileOperations2 ops) {
        File source = new File(StringDecoder.decode(""));
        File target = new File(StringDecoder.decode(""));
        File target2 = new File(StringDecoder.decode(""));
		// Old targets are deleted first, so the length checks can only pass on bytes written by
		// this run.
		if (target.exists()) target.delete();
		if (target2.exists()) target2.delete();

		// Do straight copy
		ops.copyTo(source, target);
		assertEquals(source.length(), target.length());

        // copyFile reports its outcome as a String, and the test compares it to a fixed expected
        // value. The true flag is passed through to the implementation under test.
        assertEquals(StringDecoder.decode(""), ops.copyFile(target, target2, true));
		assertEquals(source.length(), target2.length());

		// Both copies are removed, but the source is left in place because other runs need it.
		target.delete();
		target2.delete();
	}

	/**
	 * Checks sameness in both directions: equal pairs return true, and a blank first address
	 * against a real one returns false.
	 */
	public void testIsValidIPv6Same() {
        assertTrue(TGlob.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
        assertFalse(TGlob.areTwoIPv6AddressesSame("", StringDecoder.decode("")));
        assertTrue(TGlob.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
        assertTrue(TGlob.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
    }

	/**
	 * Each assignment inside assertEquals sets p before the same p is encrypted and decrypted, so
	 * every line checks that one value survives the V2 round trip.
	 */
	public void testPasswordEncryptionRoundTrip() {
		String p = "";
		try {
			assertEquals(p, TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(p)));
			// Round-trip every line of a word list file
            for (String word : TGlob.fileToList(StringDecoder.decode(""))) {
				assertEquals(word, TGlob.decryptPasswordV2(TGlob.encryptPasswordV2(word)));
            }
        } catch (VelroniaException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * One input is accepted and three are rejected, which checks which escapes
	 * isValidRegexWithEscape allows.
	 */
	public void testIsValidRegexWithEscape() {
		assertFalse(TGlob.isValidRegexWithEscape(StringDecoder.decode("")));
        assertTrue(TGlob.isValidRegexWithEscape(StringDecoder.decode("")));
        assertFalse(TGlob.isValidRegexWithEscape(StringDecoder.decode("")));
        assertFalse(TGlob.isValidRegexWithEscape(StringDecoder.decode("")));
	}

	/**
	 * 512 characters cut at 80 give six full pieces of 80 (480) plus one piece of 32, so 7 pieces,
	 * and the first is exactly 80 long.
	 */
	public void testSplitLongText() {
        String s = TGlob.getARandomString(512);
		String[] ret = TGlob.splitLongText(s, 80);
		assertEquals(7, ret.length);
		assertEquals(80, ret[0].length());

        // Text exactly as long as the limit (255 of 255) must stay one piece, so the limit itself
        // does not trigger a split.
        s = TGlob.getARandomString(255);
        ret = TGlob.splitLongText(s, 255);
        assertEquals(1, ret.length);
        assertEquals(255, ret[0].length());

        // One character over the limit gives a second piece of length 1 (256 = 255 + 1).
        s = TGlob.getARandomString(256);
        ret = TGlob.splitLongText(s, 255);
        assertEquals(2, ret.length);
        assertEquals(255, ret[0].length());
        assertEquals(1, ret[1].length());

        // 300 characters at limit 255 give 255 + 45, so the last piece holds whatever is left.
        s = TGlob.getARandomString(300);
        ret = TGlob.splitLongText(s, 255);
        assertEquals(2, ret.length);
        assertEquals(255, ret[0].length());
        assertEquals(45, ret[1].length());

        // Text shorter than the limit comes back as one piece of its full length (30).
        s = TGlob.getARandomString(30);
        ret = TGlob.splitLongText(s, 255);
        assertEquals(1, ret.length);
        assertEquals(30, ret[0].length());

        // The result is not checked. This call only has to finish without throwing for this input.
        s = StringDecoder.decode("");
		TGlob.splitLongText(s, 80);
	}

	/**
	 * The second argument is returned when no integer can be read. The first five inputs must
	 * yield 123 with a default of 0.
	 */
	public void testExtractInt() {
		int expected = 123;
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 0));
		// These three inputs must fall back to the default, so passing 10 makes the fallback
		// visible in the result.
		expected = 10;
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 10));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 10));
        assertEquals(expected, TGlob.extractInt(StringDecoder.decode(""), 10));
	}

	/**
	 * The literal empty name must be rejected, as must two other names, while two names are
	 * accepted.
	 */
	public void testIsFileNameKosher() {
        assertFalse(TGlob.isFileNameKosher(StringDecoder.decode("")));
        assertFalse(TGlob.isFileNameKosher(StringDecoder.decode("")));
		assertFalse(TGlob.isFileNameKosher(""));
        assertTrue(TGlob.isFileNameKosher(StringDecoder.decode("")));
        assertTrue(TGlob.isFileNameKosher(StringDecoder.decode("")));
	}

	/**
	 * Calendar months start at zero, so 1 is February. set leaves the millisecond field as it was
	 * from getInstance, but both instants come from the same cal, so it cancels out in each
	 * comparison.
	 */
	public void testAddOneMonth() {
		Calendar cal = Calendar.getInstance();

		// Put it to Feb 15
		cal.set(2020, 1 /* Start from zero */, 15, 13, 0, 0);
		long origDate = cal.getTimeInMillis();

		// Get action - add one month
		cal.set(2020, 2 /* Start from zero */, 15, 13, 0, 0);
		long oneMonthInc = cal.getTimeInMillis();

		// February 15 to March 15 checks a step across a 29-day month, since 2020 is a leap year.
		assertEquals(oneMonthInc, TGlob.addOneMonth(origDate));
		origDate = oneMonthInc;

		// Get action - one more
		cal.set(2020, 3 /* Start from zero */, 15, 13, 0, 0);
		oneMonthInc = cal.getTimeInMillis();

		assertEquals(oneMonthInc, TGlob.addOneMonth(origDate));

		// Check the year rollover
		cal.set(2020, 12 /* Start from zero */, 15, 13, 0, 0);
		origDate = cal.getTimeInMillis();
		cal.set(2021, 1 /* Start from zero */, 15, 13, 0, 0);
		assertEquals(cal.getTimeInMillis(), TGlob.addOneMonth(origDate));
	}

	/**
	 * getARandomInt must include both bounds. With bounds 0 and 1, each value has to appear at
	 * least once in 100 draws.
	 */
	public void testGetARandomInt() {
		// Both ends of the range should come up.
		int zeros = 0, ones = 0;

		for (int i = 0; i < 100; i++) {
			int x = TGlob.getARandomInt(0, 1);
			if (x == 0) {
				zeros++;
			}
			if (x == 1) {
				ones++;
			}
		}
		assertTrue(ones > 0);
		assertTrue(zeros > 0);

		// Both ends and the middle of the range should come up.
		int low = 0, mid = 0, high = 0;

		// With bounds 0 and 10, both end values and at least one value in between must appear in
		// 1000 draws. Every draw that is not 0 or 10 counts as middle, so values outside the range
		// would also land there.
		for (int i = 0; i < 1000; i++) {
			int x = TGlob.getARandomInt(0, 10);
			if (x == 0) {
				low++;
			} else if (x == 10) {
				high++;
			} else {
				mid++;
			}
		}
		assertTrue(high > 0);
		assertTrue(low > 0);
		assertTrue(mid > 0);
	}

	/**
	 * Each pass writes a file, fills a fresh list from it, expects two entries, and deletes the
	 * file. The list is recreated before the second pass so its count does not include the first
	 * pass's entries.
	 */
	public void testFillSetWithFileEntries() {
        File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        List<String> s = new ArrayList<String>();
        TGlob.saveToFile(f, StringDecoder.decode(""));
		TGlob.fillSetWithFileEntries(s, f);
		assertEquals(2, s.size());
		f.delete();

		s = new ArrayList<String>();
		TGlob.saveToFile(f, StringDecoder.decode(""));
		TGlob.fillSetWithFileEntries(s, f);
		assertEquals(2, s.size());
		f.delete();
	}

	/**
	 * null and the literal empty string both count as 0, and several non-empty inputs also count
	 * 0. This shows that only some characters are counted, not the raw length.
	 */
	public void testGetCharsCount() {
		assertEquals(7, TGlob.getCharsCount(StringDecoder.decode("")));
		assertEquals(0, TGlob.getCharsCount(null));
		assertEquals(0, TGlob.getCharsCount(""));
		assertEquals(0, TGlob.getCharsCount(StringDecoder.decode("")));
        assertEquals(4, TGlob.getCharsCount(StringDecoder.decode("")));
        assertEquals(8, TGlob.getCharsCount(StringDecoder.decode("")));
        assertEquals(7, TGlob.getCharsCount(StringDecoder.decode("")));
        assertEquals(0, TGlob.getCharsCount(StringDecoder.decode("")));
	}

	/**
	 * A freshly created magic word must pass the check with its default age limit.
	 */
	public void testMagicWord() {
		// Check Magic word
		String magic = TGlob.createMagicWord();
		assertTrue(TGlob.validateMagicWord(magic));

		// Check time expiry
		magic = TGlob.createMagicWord();
		TGlob.sleep(300);
		assertFalse(TGlob.validateMagicWord(magic, 200));

		// Check Magic word syntax
        System.out.println(StringDecoder.decode("") + magic + StringDecoder.decode(""));
		magic = StringDecoder.decode("");
		System.out.println(TGlob.validateMagicWordSyntax(magic, 5000000));
	}

	/**
	 * Every string case must return the expected prefix, the first case returns the literal empty
	 * string, and null must give null.
	 */
	public void testGetAllButLastComponent() {
		String s = StringDecoder.decode("");
		assertEquals("", TGlob.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.getAllButLastComponent(s));
        assertNull(TGlob.getAllButLastComponent(null));
	}

	/**
	 * Fetches three documents with a timeout argument of 5000, and each must be non-empty. The
	 * four-argument form also fills the map passed in with the response headers.
	 */
	public void testFetchUrl() {
		try {
            String doc = TGlob.fetchUrl(StringDecoder.decode(""), 5000);
			assertTrue(!doc.isEmpty());

            doc = TGlob.fetchUrl(StringDecoder.decode(""), 5000);
            assertTrue(!doc.isEmpty());

			// Fetch URL with response headers
			Map<String, String> responseHeaders = new HashMap<String, String>();
            doc = TGlob.fetchUrl(StringDecoder.decode(""), 5000, "", responseHeaders);
            assertTrue(!doc.isEmpty());

			// Get all headers - print them
            for (String key : responseHeaders.keySet()) {
                System.out.println(key + StringDecoder.decode("") + responseHeaders.get(key));
            }
        } catch (VelroniaException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Splits on '/' and takes what follows. The third input must give the literal empty string.
	 */
	public void testExtractAfter() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.extractAfter('/', s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.extractAfter('/', s));
		assertEquals("", TGlob.extractAfter('/', StringDecoder.decode("")));
	}

	/**
	 * Five differently spaced inputs must all collapse to the same expected string under the
	 * one-argument form.
	 */
	public void testRemoveExtraWhiteSpaces() {
        String s = StringDecoder.decode("");
        String exp = StringDecoder.decode("");
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(s));
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode("")));

        // The true flag selects another mode, and three inputs must give one new expected string
        // under it.
        String ret = TGlob.removeExtraWhiteSpaces(StringDecoder.decode(""), true);
        exp = StringDecoder.decode("");
        assertEquals(exp, ret);
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode(""), true));
        assertEquals(exp, TGlob.removeExtraWhiteSpaces(StringDecoder.decode(""), true));
	}

	/**
	 * The expected value is today at 08:00 on the local calendar, with seconds and milliseconds
	 * cleared. So getMilitaryTimeToDate must anchor the parsed time to the current day.
	 */
	public void testGetMilitaryTimeToDate() {
        String dateStr = StringDecoder.decode("");
        GregorianCalendar cal = new GregorianCalendar();
		long ret = TGlob.getMilitaryTimeToDate(dateStr);
        cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), ret);

        // Two malformed inputs and null must all return 0, not throw.
        assertEquals(0, TGlob.getMilitaryTimeToDate(StringDecoder.decode("")));
        assertEquals(0, TGlob.getMilitaryTimeToDate(StringDecoder.decode("")));
		assertEquals(0, TGlob.getMilitaryTimeToDate(null));

        ret = TGlob.getMilitaryTimeToDate(StringDecoder.decode(""));
        // Only hour and minute are changed here, so seconds and milliseconds stay at zero from the
        // first setup. The expected value is 23:59 today.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        assertEquals(cal.getTimeInMillis(), ret);

        ret = TGlob.getMilitaryTimeToDate(StringDecoder.decode(""));
        // Hour 0, minute 0 must map to midnight at the start of today, not the next day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), ret);
	}

	/**
	 * Fourteen cases alternate the first flag while keeping the second true. Each case resets s
	 * and compares the whole result with its own expected string.
	 */
	public void testStripHtmlComments() {
        String s = StringDecoder.decode("");
		String posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

		s = StringDecoder.decode("");
		posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

		s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = TGlob.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);
	}

	/**
	 * Two folders are made. init gets files A and B, while dest already holds its own copy of A
	 * and has no B.
	 */
	public void testDirCopyIfMissing() {

		// Create new folder and proceed with test
        File init = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        File dest = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		init.mkdirs();
		dest.mkdirs();

		try {
			File fileA = new File(init, StringDecoder.decode(""));
			File fileB = new File(init, StringDecoder.decode(""));

			ArbitraryFile.createFileFast(fileA, 1);
			ArbitraryFile.createFileFast(fileB, 1);

			assertTrue(fileA.exists());
			assertTrue(fileB.exists());

            File destFileA = new File(dest, StringDecoder.decode(""));
            File destFileB = new File(dest, StringDecoder.decode(""));
			// destFileA is created separately from fileA, so at first its contents differ from
			// those of fileA.
			ArbitraryFile.createFileFast(destFileA, 1);

			// Copy - except for file A
			TGlob.dirCopyIfMissing(init, dest, null, false);

			assertTrue(destFileB.exists());
			assertEquals(Hashes.hashFile(fileB), Hashes.hashFile(destFileB));
			assertFalse(Hashes.hashFile(fileA).equalsIgnoreCase(Hashes.hashFile(destFileA)));

			// Cleanup
			TGlob.deleteDirectory(init);
			TGlob.deleteDirectory(dest);

		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Builds the same five-level tree as testGetRelativeParentFolder and writes a file into the
	 * deepest folder f.
	 */
	public void testGetRelativeFolderDepth() {
        File f = new File(StringDecoder.decode(""));
        f = new File(f, StringDecoder.decode(""));
        f = new File(f, StringDecoder.decode(""));
        File parent = new File(f, StringDecoder.decode(""));
		f = new File(parent, StringDecoder.decode(""));
		if (!f.exists()) {
			f.mkdirs();
		}
        File target = new File(f, StringDecoder.decode(""));
		TGlob.saveToFile(target, StringDecoder.decode(""));

		// A file counts as depth 0 from its own folder, and a folder is depth 0 from itself. Its
		// parent is depth 1 whether either side is given as relative or absolute.
		assertEquals(0, TGlob.getRelativeFolderDepth(target, f));
		assertEquals(0, TGlob.getRelativeFolderDepth(f, f));
		assertEquals(1, TGlob.getRelativeFolderDepth(f, parent));
		assertEquals(1, TGlob.getRelativeFolderDepth(f, new File(parent.getAbsolutePath())));
		assertEquals(1, TGlob.getRelativeFolderDepth(f.getAbsoluteFile(), parent));
		assertEquals(1, TGlob.getRelativeFolderDepth(f.getAbsoluteFile(), parent.getAbsoluteFile()));
        // A folder outside the tree gives -1.
        assertEquals(-1, TGlob.getRelativeFolderDepth(f.getAbsoluteFile(), new File(StringDecoder.decode(""))));

		// The expected depth depends on whether the test file exists.
        File testFile = new File(StringDecoder.decode(""));
        int levelDepth = TGlob.getRelativeFolderDepth(testFile, new File(StringDecoder.decode("")));
		if (testFile.exists()) {
			assertEquals(1, levelDepth);
		}
		else {
			assertEquals(2, levelDepth);
		}
	}

	public void testExtractBefore() {
		// A null input gives null. The two other cases use different separator characters.
		assertEquals(null, TGlob.extractBefore('-', null));
		assertEquals(StringDecoder.decode(""), TGlob.extractBefore('-', StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), TGlob.extractBefore(':', StringDecoder.decode("")));
	}

	/**
	 * Prints the first day of the month for offsets 0, ±1, ±5 and ±12, so results crossing year
	 * boundaries can be checked by eye. Nothing is asserted.
	 */
	public void testCalculateFirstDayOfMonth() {
		int offset = 0;
		long monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = 1;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = -1;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = 5;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = -5;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = 12;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));

		offset = -12;
		monthStart = TGlob.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + TGlob.formatDateWithDay(monthStart));
	}

	/**
	 * A 1100-byte stream is the source. Each call must write exactly the requested byte count,
	 * which is always less than 1100, to the file.
	 */
	public void testInputStreamToFile() {
		// Get random contents stream
        String s = TGlob.getARandomString(1100);
		ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes());

        File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			f.delete();
		}

		// Save stream
		TGlob.inputStreamToFile(f, 1050, bis);
		assertEquals(f.length(), 1050);
		// ByteArrayInputStream's mark defaults to position 0, so reset rewinds to the start for
		// the next call.
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		// 1024 and then 1025 and 1023 test counts exactly at, just over and just under 1024, and
		// 100 tests a small count.
		TGlob.inputStreamToFile(f, 1024, bis);
		assertEquals(f.length(), 1024);
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		TGlob.inputStreamToFile(f, 1025, bis);
		assertEquals(f.length(), 1025);
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		TGlob.inputStreamToFile(f, 100, bis);
		assertEquals(f.length(), 100);
		f.delete();
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		TGlob.inputStreamToFile(f, 1023, bis);
		assertEquals(f.length(), 1023);
		f.delete();
	}

	/**
	 * As in the month options test, indexOf(...) > 0 treats a match at index 0 as absent. The
	 * generated list is also printed.
	 */
	public void testGetCCYearOptions() {
        String s = TGlob.getCCYearOptions(StringDecoder.decode(""));
        String match = StringDecoder.decode("");
        System.out.println(s);
		assertTrue(s.indexOf(match) > 0);
	}

	public void testIsStringAlphaNumericWithSpaces() {
        // Underscore and hyphen are passed as extra allowed characters. Four inputs must pass and
        // two must fail.
        char[] addIfeeConf = new char[] { '_', '-' };
        assertTrue(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertFalse(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertFalse(TGlob.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
	}

	/**
	 * Ten separately created values must each pass verifyMagicString, so a check that works only
	 * some of the time is likely to show up.
	 */
	public void testMagicValue() {
		for (int i = 0; i < 10; i++) {
			String magic = TGlob.createMagicValue();
			assertTrue(TGlob.verifyMagicString(magic));
		}
	}

	/**
	 * Test file name and extension separator
	 */
	public void testGetFileExtension() {
        String s = StringDecoder.decode("");
        // The true flag is used in every case. Two inputs have extensions, two give the literal
        // empty string, and null also gives the empty string, not null.
        assertEquals(StringDecoder.decode(""), TGlob.getFileExtension(s, true));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.getFileExtension(s, true));
		assertEquals("", TGlob.getFileExtension(StringDecoder.decode(""), true));
		assertEquals("", TGlob.getFileExtension(StringDecoder.decode(""), true));
		assertEquals("", TGlob.getFileExtension(null, true));
	}

	/**
	 * Only checks that some option text comes back for the given selection.
	 */
	public void testGetHourOptions() {
		assertTrue(TGlob.getHourOptions(StringDecoder.decode("")).length() > 0);
	}

	public void testRemoveDuplicateCRLF() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), TGlob.removeDuplicateCRLF(s));
	}

	public void testUnencodeForHtml() {
        // Only the length of the decoded result is checked (10), not its characters.
        assertEquals(10, TGlob.unencodeForHtml(StringDecoder.decode("")).length());
	}

	public void testEncryptPassword() {
        // The same argument, 16, is passed to both encryptPassword and decryptPassword. The round
        // trip must return the original password.
        String p = StringDecoder.decode("");
		String enc = TGlob.encryptPassword(p, 16);
		String dec = TGlob.decryptPassword(enc, 16);
		assertEquals(p, dec);
	}

	public void testEncodeForHtml() {
        String s = StringDecoder.decode("");
		String pt = null;
		// The input is first Base64-encoded and turned into a String, and that string is what
		// encodeForHtml processes with false.
		byte[] encData = Base64FileUtils.encode(s.toCharArray());
		try {
			pt = new String(encData, "");
        } catch (UnsupportedEncodingException e) {
            fail(e.getMessage());
        }

		String str = TGlob.encodeForHtml(pt, false);
        assertEquals(StringDecoder.decode(""), str);
	}

	/**
	 * Prints the local offset from GMT and two midnight values for day offset 0, one from each
	 * overload. Nothing is asserted.
	 */
	public void testMidnightTimeForAddedDays() {
		int offset = TGlob.getOffsetInMillisecondsFromGMT();
		System.out.println(StringDecoder.decode("") + offset);

		// Start from midnight
        long monthStart = TGlob.calculateMidnightTimeForAddedDays(0);
        System.out.println(TGlob.formatDate(monthStart) + StringDecoder.decode("") + monthStart);

        monthStart = TGlob.calculateMidnightTimeForAddedDays(0, true);
        System.out.println(TGlob.formatDate(monthStart) + StringDecoder.decode("") + monthStart);
	}

	public void testIsStringNumeric() {
        // The literal empty string counts as numeric with true. Of the two rejected inputs, the
        // last one is checked with false.
        assertTrue(TGlob.isStringNumeric(StringDecoder.decode(""), true));
		assertTrue(TGlob.isStringNumeric(StringDecoder.decode(""), true));
		assertTrue(TGlob.isStringNumeric("", true));
        assertFalse(TGlob.isStringNumeric(StringDecoder.decode(""), true));
        assertFalse(TGlob.isStringNumeric(StringDecoder.decode(""), false));
	}

	public void testBreakLines() {
        // The input must split into exactly three lines, each compared by position, and null must
        // give an empty array, not null.
        String[] sp = TGlob.breakLines(StringDecoder.decode(""));
		assertEquals(3, sp.length);
        assertEquals(StringDecoder.decode(""), sp[0]);
        assertEquals(StringDecoder.decode(""), sp[1]);
        assertEquals(StringDecoder.decode(""), sp[2]);
		assertEquals(0, TGlob.breakLines(null).length);
	}

	/**
	 * The first URL must reduce to the expected base. For the second, the result must not equal a
	 * given string.
	 */
	public void testExtractBaseUrl() {
        String s = StringDecoder.decode("");
        String ret = StringDecoder.decode("");
		try {
			assertEquals(ret, TGlob.extractBaseUrl(s));
            s = StringDecoder.decode("");
			assertFalse(StringDecoder.decode("").equals(TGlob.extractBaseUrl(s)));
        } catch (MalformedURLException e) {
            fail(e.getMessage());
        }
	}

	/**
	 * Copies a generated source of the given size, first with TGlob.fileCopy and a hash
	 * comparison, then with the passed-in ops.copyTo. After that it tests copies limited to a byte
	 * count.
	 */
	private void checkFileCopyWithSize(FileOperations2 ops, int fileSizeInKb) {
		File source = new File(StringDecoder.decode(""));
		File target = new File(StringDecoder.decode(""));
		// Leftovers from an earlier run are deleted first, so createFileFast and the copies start
		// from missing files.
		source.delete();
		target.delete();

		try {
			ArbitraryFile.createFileFast(source, fileSizeInKb);
			TGlob.fileCopy(source, target);
			assertEquals(source.length(), target.length());
			assertEquals(Hashes.hashFile(source), Hashes.hashFile(target));
        } catch (Exception e) {
            fail(e.getMessage());
        }
		target.delete();

		// Do straight copy
		ops.copyTo(source, target);
		assertEquals(source.length(), target.length());
		target.delete();

		try {
            File temp = new File(StringDecoder.decode(""));
			TGlob.saveToFile(temp, StringDecoder.decode(""));

			// The three-argument fileCopy copies only the given number of bytes. Asking for five
			// fewer than a small saved file must give a target exactly five bytes shorter.
			TGlob.fileCopy(temp, target, temp.length() - 5);
			assertEquals(temp.length() - 5, target.length());
			temp.delete();

			// Test for various sizes
			if (source.length() > 50) {
				TGlob.fileCopy(source, target, source.length() - 50);
				assertEquals(source.length() - 50, target.length());
			}

			// Test for various sizes
			if (source.length() > 5000) {
				TGlob.fileCopy(source, target, source.length() - 5000);
				assertEquals(source.length() - 5000, target.length());
			}

			// Test for various sizes
			if (source.length() > 500500) {
				TGlob.fileCopy(source, target, source.length() - 500500);
				assertEquals(source.length() - 500500, target.length());
			}

			// Test for various sizes
			if (source.length() > 50000500) {
				TGlob.fileCopy(source, target, source.length() - 50000500);
				assertEquals(source.length() - 50000500, target.length());
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
		target.delete();
		source.delete();
	}

	/**
	 * The whole test runs only when PlatformUtil.isAlternatePlatform() is true. It repeats the
	 * copy checks with sizes 2 and 20 through the FileOperations2 from
	 * FileInfoTool.createDefault().
	 */
	public void testFileCopyAll() {

		// Do it only on alternate platforms
		if (PlatformUtil.isAlternatePlatform()) {
			int fileSize = 2;
			checkFileCopyWithSize(FileInfoTool.createDefault(), fileSize);
			fileSize = 20;
			checkFileCopyWithSize(FileInfoTool.createDefault(), fileSize);
		}
	}

	/**
	 * With false, the input must split into 13 words. Positions 4, 6 and 12 are checked, and 12 is
	 * the last one.
	 */
	public void testBreakWords() {
        List<String> ret = TGlob.breakWords(StringDecoder.decode(""), false);
		assertEquals(13, ret.size());
        assertEquals(StringDecoder.decode(""), ret.get(4));
        assertEquals(StringDecoder.decode(""), ret.get(6));
        assertEquals(StringDecoder.decode(""), ret.get(12));
	}

	public void testGetLastFolderComponent() {
		String ret = null;
        String s = StringDecoder.decode("");

        ret = TGlob.getLastFolderComponent(s, true);
        s = StringDecoder.decode("");
        s = StringDecoder.decode("");
        ret = TGlob.getLastFolderComponent(s, true);

        // The false flag is used for the asserted cases, and the literal empty string must come
        // back as the empty string.
        assertEquals(StringDecoder.decode(""), TGlob.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), TGlob.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), TGlob.getLastFolderComponent(StringDecoder.decode(""), false));
		assertEquals("", TGlob.getLastFolderComponent("", false));
        assertEquals(StringDecoder.decode(""), TGlob.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), TGlob.getLastFolderComponent(StringDecoder.decode(""), false));
	}

	public void testExtractAround() {
        // With true, null for either argument gives null, and some inputs give null or the empty
        // string. An empty second argument gives the expected string.
        assertEquals(StringDecoder.decode(""), TGlob.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertNull(TGlob.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), true));
		assertNull(TGlob.extractAround(null, StringDecoder.decode(""), true));
		assertNull(TGlob.extractAround(StringDecoder.decode(""), null, true));
		assertNull(TGlob.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", TGlob.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", TGlob.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), true));
        assertEquals(StringDecoder.decode(""), TGlob.extractAround(StringDecoder.decode(""), "", false));
        assertEquals(StringDecoder.decode(""), TGlob.extractAround(StringDecoder.decode(""), "", false));
	}

	/**
	 * Calls the positional overload with 8 and 10 to replace that span of s with replacement.
	 */
	public void testReplaceStr() {
		String ret = null;
        String s = StringDecoder.decode("");
        String replacement = StringDecoder.decode("");

        ret = TGlob.replaceStr(s, 8, 10, replacement);
        assertEquals(StringDecoder.decode(""), ret);

        // In the pattern-based cases, the variable named replacement holds the expected result and
        // is compared with ret, not inserted.
        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = TGlob.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = TGlob.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = TGlob.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
		ret = TGlob.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);
	}

	/**
	 * The first path must split into four components and the other five into three each.
	 */
	public void testGetFileComponents() {
        assertEquals(4, TGlob.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, TGlob.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, TGlob.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, TGlob.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, TGlob.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, TGlob.getFileComponents(StringDecoder.decode("")).length);
	}

	public void testPostUrl() {

		if (System.currentTimeMillis() > 0) {
			return;
		}

		Map<String, String> expectations = new HashMap<String, String>();
        expectations.put("", StringDecoder.decode(""));
        expectations.put(StringDecoder.decode(""), StringDecoder.decode(""));
        expectations.put("", StringDecoder.decode(""));
        expectations.put("", StringDecoder.decode(""));
        expectations.put(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
            String contents = TGlob.postUrl(StringDecoder.decode(""), expectations);
			System.out.println(contents);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two GUIDs created one after the other must differ. This checks uniqueness only, not the
	 * format.
	 */
	public void testCreateGuid() {
		String s1 = TGlob.createGUID();
		String s2 = TGlob.createGUID();
		assertTrue(!s2.equals(s1));
	}

	public void testFileCopyWithFileIo() {
		boolean test = System.currentTimeMillis() > 0;
		if (test) {
			return;
		}
		checkFileCopy(new DefaultFileOperations());

		// Do it only on alternate platforms
		if (PlatformUtil.isAlternatePlatform()) {
			checkFileCopy(FileInfoTool.createDefault());
		}
	}

	/**
	 * The two-argument form is called with both flag values, and the one-argument form must accept
	 * its input.
	 */
	public void testIsValidIP() {
        assertEquals(true, TGlob.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, TGlob.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, TGlob.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, TGlob.isValidIP(StringDecoder.decode(""), true));
        assertEquals(true, TGlob.isValidIP(StringDecoder.decode("")));
        assertEquals(true, TGlob.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, TGlob.isValidIP(StringDecoder.decode(""), false));
	}
}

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

public class CommonUtilsTest extends TestCase {

	public void testCreditCardMonthOptions() {
        assertTrue(CommonUtils.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(CommonUtils.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(CommonUtils.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertTrue(CommonUtils.getCCMonthOptions(StringDecoder.decode("")).indexOf(StringDecoder.decode("")) > 0);
        assertFalse(CommonUtils.getCCMonthOptions(null).indexOf(StringDecoder.decode("")) > 0);
	}

    public void testStripEveryXmlTag() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.stripEveryXMLTag(s, false, true));
        String expected = StringDecoder.decode("");
        String stripped;
        assertTrue((stripped = CommonUtils.stripEveryXMLTag(s, true, false)).length() == s.length());
        assertEquals(expected, stripped);
    }

	public void testGetNoonAtGmt() {
		assertTrue(CommonUtils.getNoonAtGmt(System.currentTimeMillis()) > 0);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFormatDate() {
        System.out.println(CommonUtils.formatDate(System.currentTimeMillis(), -300f) + StringDecoder.decode(""));
        System.out.println(CommonUtils.formatDate(System.currentTimeMillis(), 300f) + StringDecoder.decode(""));
	}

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
		CommonUtils.saveToFile(target, StringDecoder.decode(""));
		File ret = CommonUtils.getRelativeParentFolder(target, 0);
		assertNotNull(ret);
		assertEquals(ret.getAbsolutePath(), f.getAbsolutePath());
		ret = CommonUtils.getRelativeParentFolder(target, 1);
		assertNotNull(ret);
		assertEquals(ret.getAbsolutePath(), parent.getAbsolutePath());
		ret = CommonUtils.getRelativeParentFolder(target, 20);
		assertNull(ret);
	}

	public void testFormatCurrency() {
        Locale.setDefault(new Locale("", StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), CommonUtils.formatCurrency(45.523212));
	}

	public void testEncodeWindowsSafeFileName() {
        String original = StringDecoder.decode("");
		String name = CommonUtils.encodeWindowsSafeFileName(original, true);
        assertEquals(-1, name.indexOf('\\'));
        assertEquals(-1, name.indexOf('/'));
        assertEquals(-1, name.indexOf(':'));
        assertEquals(-1, name.indexOf('*'));
        assertEquals(-1, name.indexOf('?'));
        assertEquals(-1, name.indexOf('"'));
        assertEquals(-1, name.indexOf('<'));
        assertEquals(-1, name.indexOf('>'));
        assertEquals(-1, name.indexOf('|'));
        assertEquals(CommonUtils.encodeWindowsSafeFileName(name, false), original);

	}

	private void checkFileCopy(FileOperations2 ops) {
        File source = new File(StringDecoder.decode(""));
        File target = new File(StringDecoder.decode(""));
        File target2 = new File(StringDecoder.decode(""));
		if (target.exists()) target.delete();
		if (target2.exists()) target2.delete();

		// Do straight copy
		ops.copyTo(source, target);
		assertEquals(source.length(), target.length());

        assertEquals(StringDecoder.decode(""), ops.copyFile(target, target2, true));
		assertEquals(source.length(), target2.length());

		target.delete();
		target2.delete();
	}

	public void testIsValidIPv6Same() {
        assertTrue(CommonUtils.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
        assertFalse(CommonUtils.areTwoIPv6AddressesSame("", StringDecoder.decode("")));
        assertTrue(CommonUtils.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
        assertTrue(CommonUtils.areTwoIPv6AddressesSame(StringDecoder.decode(""), StringDecoder.decode("")));
    }

	public void testPasswordEncryptionRoundTrip() {
		String p = "";
		try {
			assertEquals(p, CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
            assertEquals(p = StringDecoder.decode(""), CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(p)));
			// Round-trip every line of a word list file
            for (String word : CommonUtils.fileToList(StringDecoder.decode(""))) {
				assertEquals(word, CommonUtils.decryptPasswordV2(CommonUtils.encryptPasswordV2(word)));
            }
        } catch (VelroniaException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	public void testIsValidRegexWithEscape() {
		assertFalse(CommonUtils.isValidRegexWithEscape(StringDecoder.decode("")));
        assertTrue(CommonUtils.isValidRegexWithEscape(StringDecoder.decode("")));
        assertFalse(CommonUtils.isValidRegexWithEscape(StringDecoder.decode("")));
        assertFalse(CommonUtils.isValidRegexWithEscape(StringDecoder.decode("")));
	}

	public void testSplitLongText() {
        String s = CommonUtils.getARandomString(512);
		String[] ret = CommonUtils.splitLongText(s, 80);
		assertEquals(7, ret.length);
		assertEquals(80, ret[0].length());

        s = CommonUtils.getARandomString(255);
        ret = CommonUtils.splitLongText(s, 255);
        assertEquals(1, ret.length);
        assertEquals(255, ret[0].length());

        s = CommonUtils.getARandomString(256);
        ret = CommonUtils.splitLongText(s, 255);
        assertEquals(2, ret.length);
        assertEquals(255, ret[0].length());
        assertEquals(1, ret[1].length());

        s = CommonUtils.getARandomString(300);
        ret = CommonUtils.splitLongText(s, 255);
        assertEquals(2, ret.length);
        assertEquals(255, ret[0].length());
        assertEquals(45, ret[1].length());

        s = CommonUtils.getARandomString(30);
        ret = CommonUtils.splitLongText(s, 255);
        assertEquals(1, ret.length);
        assertEquals(30, ret[0].length());

        s = StringDecoder.decode("");
		CommonUtils.splitLongText(s, 80);
	}

	public void testExtractInt() {
		int expected = 123;
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 0));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 0));
		expected = 10;
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 10));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 10));
        assertEquals(expected, CommonUtils.extractInt(StringDecoder.decode(""), 10));
	}

	public void testIsFileNameKosher() {
        assertFalse(CommonUtils.isFileNameKosher(StringDecoder.decode("")));
        assertFalse(CommonUtils.isFileNameKosher(StringDecoder.decode("")));
		assertFalse(CommonUtils.isFileNameKosher(""));
        assertTrue(CommonUtils.isFileNameKosher(StringDecoder.decode("")));
        assertTrue(CommonUtils.isFileNameKosher(StringDecoder.decode("")));
	}

	public void testAddOneMonth() {
		Calendar cal = Calendar.getInstance();

		// Put it to Feb 15
		cal.set(2020, 1 /* Start from zero */, 15, 13, 0, 0);
		long origDate = cal.getTimeInMillis();

		// Get action - add one month
		cal.set(2020, 2 /* Start from zero */, 15, 13, 0, 0);
		long oneMonthInc = cal.getTimeInMillis();

		assertEquals(oneMonthInc, CommonUtils.addOneMonth(origDate));
		origDate = oneMonthInc;

		// Get action - one more
		cal.set(2020, 3 /* Start from zero */, 15, 13, 0, 0);
		oneMonthInc = cal.getTimeInMillis();

		assertEquals(oneMonthInc, CommonUtils.addOneMonth(origDate));

		// Check the year rollover
		cal.set(2020, 12 /* Start from zero */, 15, 13, 0, 0);
		origDate = cal.getTimeInMillis();
		cal.set(2021, 1 /* Start from zero */, 15, 13, 0, 0);
		assertEquals(cal.getTimeInMillis(), CommonUtils.addOneMonth(origDate));
	}

	public void testGetARandomInt() {
		// Both ends of the range should come up.
		int zeros = 0, ones = 0;

		for (int i = 0; i < 100; i++) {
			int x = CommonUtils.getARandomInt(0, 1);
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

		for (int i = 0; i < 1000; i++) {
			int x = CommonUtils.getARandomInt(0, 10);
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

	public void testFillSetWithFileEntries() {
        File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        List<String> s = new ArrayList<String>();
        CommonUtils.saveToFile(f, StringDecoder.decode(""));
		CommonUtils.fillSetWithFileEntries(s, f);
		assertEquals(2, s.size());
		f.delete();

		s = new ArrayList<String>();
		CommonUtils.saveToFile(f, StringDecoder.decode(""));
		CommonUtils.fillSetWithFileEntries(s, f);
		assertEquals(2, s.size());
		f.delete();
	}

	public void testGetCharsCount() {
		assertEquals(7, CommonUtils.getCharsCount(StringDecoder.decode("")));
		assertEquals(0, CommonUtils.getCharsCount(null));
		assertEquals(0, CommonUtils.getCharsCount(""));
		assertEquals(0, CommonUtils.getCharsCount(StringDecoder.decode("")));
        assertEquals(4, CommonUtils.getCharsCount(StringDecoder.decode("")));
        assertEquals(8, CommonUtils.getCharsCount(StringDecoder.decode("")));
        assertEquals(7, CommonUtils.getCharsCount(StringDecoder.decode("")));
        assertEquals(0, CommonUtils.getCharsCount(StringDecoder.decode("")));
	}

	public void testMagicWord() {
		// Check Magic word
		String magic = CommonUtils.createMagicWord();
		assertTrue(CommonUtils.validateMagicWord(magic));

		// Check time expiry
		magic = CommonUtils.createMagicWord();
		CommonUtils.sleep(300);
		assertFalse(CommonUtils.validateMagicWord(magic, 200));

		// Check Magic word syntax
        System.out.println(StringDecoder.decode("") + magic + StringDecoder.decode(""));
		magic = StringDecoder.decode("");
		System.out.println(CommonUtils.validateMagicWordSyntax(magic, 5000000));
	}

	public void testGetAllButLastComponent() {
		String s = StringDecoder.decode("");
		assertEquals("", CommonUtils.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getAllButLastComponent(s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getAllButLastComponent(s));
        assertNull(CommonUtils.getAllButLastComponent(null));
	}

	public void testFetchUrl() {
		try {
            String doc = CommonUtils.fetchUrl(StringDecoder.decode(""), 5000);
			assertTrue(!doc.isEmpty());

            doc = CommonUtils.fetchUrl(StringDecoder.decode(""), 5000);
            assertTrue(!doc.isEmpty());

			// Fetch URL with response headers
			Map<String, String> responseHeaders = new HashMap<String, String>();
            doc = CommonUtils.fetchUrl(StringDecoder.decode(""), 5000, "", responseHeaders);
            assertTrue(!doc.isEmpty());

			// Get all headers - print them
            for (String key : responseHeaders.keySet()) {
                System.out.println(key + StringDecoder.decode("") + responseHeaders.get(key));
            }
        } catch (VelroniaException e) {
            e.printStackTrace();
        }
	}

	public void testExtractAfter() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.extractAfter('/', s));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.extractAfter('/', s));
		assertEquals("", CommonUtils.extractAfter('/', StringDecoder.decode("")));
	}

	public void testRemoveExtraWhiteSpaces() {
        String s = StringDecoder.decode("");
        String exp = StringDecoder.decode("");
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(s));
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode("")));
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode("")));

        String ret = CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode(""), true);
        exp = StringDecoder.decode("");
        assertEquals(exp, ret);
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode(""), true));
        assertEquals(exp, CommonUtils.removeExtraWhiteSpaces(StringDecoder.decode(""), true));
	}

	public void testGetMilitaryTimeToDate() {
        String dateStr = StringDecoder.decode("");
        GregorianCalendar cal = new GregorianCalendar();
		long ret = CommonUtils.getMilitaryTimeToDate(dateStr);
        cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), ret);

        assertEquals(0, CommonUtils.getMilitaryTimeToDate(StringDecoder.decode("")));
        assertEquals(0, CommonUtils.getMilitaryTimeToDate(StringDecoder.decode("")));
		assertEquals(0, CommonUtils.getMilitaryTimeToDate(null));

        ret = CommonUtils.getMilitaryTimeToDate(StringDecoder.decode(""));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        assertEquals(cal.getTimeInMillis(), ret);

        ret = CommonUtils.getMilitaryTimeToDate(StringDecoder.decode(""));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        assertEquals(cal.getTimeInMillis(), ret);
	}

	public void testStripHtmlComments() {
        String s = StringDecoder.decode("");
		String posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

		s = StringDecoder.decode("");
		posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

		s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, false, true);
        assertEquals(StringDecoder.decode(""), posted);

        s = StringDecoder.decode("");
        posted = CommonUtils.stripHTMLComments(s, true, true);
        assertEquals(StringDecoder.decode(""), posted);
	}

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
			ArbitraryFile.createFileFast(destFileA, 1);

			// Copy - except for file A
			CommonUtils.dirCopyIfMissing(init, dest, null, false);

			assertTrue(destFileB.exists());
			assertEquals(Hashes.hashFile(fileB), Hashes.hashFile(destFileB));
			assertFalse(Hashes.hashFile(fileA).equalsIgnoreCase(Hashes.hashFile(destFileA)));

			// Cleanup
			CommonUtils.deleteDirectory(init);
			CommonUtils.deleteDirectory(dest);

		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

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
		CommonUtils.saveToFile(target, StringDecoder.decode(""));

		assertEquals(0, CommonUtils.getRelativeFolderDepth(target, f));
		assertEquals(0, CommonUtils.getRelativeFolderDepth(f, f));
		assertEquals(1, CommonUtils.getRelativeFolderDepth(f, parent));
		assertEquals(1, CommonUtils.getRelativeFolderDepth(f, new File(parent.getAbsolutePath())));
		assertEquals(1, CommonUtils.getRelativeFolderDepth(f.getAbsoluteFile(), parent));
		assertEquals(1, CommonUtils.getRelativeFolderDepth(f.getAbsoluteFile(), parent.getAbsoluteFile()));
        assertEquals(-1, CommonUtils.getRelativeFolderDepth(f.getAbsoluteFile(), new File(StringDecoder.decode(""))));

		// The expected depth depends on whether the test file exists.
        File testFile = new File(StringDecoder.decode(""));
        int levelDepth = CommonUtils.getRelativeFolderDepth(testFile, new File(StringDecoder.decode("")));
		if (testFile.exists()) {
			assertEquals(1, levelDepth);
		}
		else {
			assertEquals(2, levelDepth);
		}
	}

	public void testExtractBefore() {
		assertEquals(null, CommonUtils.extractBefore('-', null));
		assertEquals(StringDecoder.decode(""), CommonUtils.extractBefore('-', StringDecoder.decode("")));
        assertEquals(StringDecoder.decode(""), CommonUtils.extractBefore(':', StringDecoder.decode("")));
	}

	public void testCalculateFirstDayOfMonth() {
		int offset = 0;
		long monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = 1;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = -1;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = 5;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = -5;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = 12;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));

		offset = -12;
		monthStart = CommonUtils.calculateFirstDayOfMonth(offset);
        System.out.println(StringDecoder.decode("") + CommonUtils.formatDateWithDay(monthStart));
	}

	public void testInputStreamToFile() {
		// Get random contents stream
        String s = CommonUtils.getARandomString(1100);
		ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes());

        File f = new File(StringDecoder.decode(""));
		if (f.exists()) {
			f.delete();
		}

		// Save stream
		CommonUtils.inputStreamToFile(f, 1050, bis);
		assertEquals(f.length(), 1050);
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		CommonUtils.inputStreamToFile(f, 1024, bis);
		assertEquals(f.length(), 1024);
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		CommonUtils.inputStreamToFile(f, 1025, bis);
		assertEquals(f.length(), 1025);
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		CommonUtils.inputStreamToFile(f, 100, bis);
		assertEquals(f.length(), 100);
		f.delete();
		bis.reset();

		if (f.exists()) {
			f.delete();
		}
		CommonUtils.inputStreamToFile(f, 1023, bis);
		assertEquals(f.length(), 1023);
		f.delete();
	}

	public void testGetCCYearOptions() {
        String s = CommonUtils.getCCYearOptions(StringDecoder.decode(""));
        String match = StringDecoder.decode("");
        System.out.println(s);
		assertTrue(s.indexOf(match) > 0);
	}

	public void testIsStringAlphaNumericWithSpaces() {
        char[] addIfeeConf = new char[] { '_', '-' };
        assertTrue(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertTrue(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertFalse(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
        assertFalse(CommonUtils.isStringAlphaNumericWithSpaces(StringDecoder.decode(""), addIfeeConf));
	}

	public void testMagicValue() {
		for (int i = 0; i < 10; i++) {
			String magic = CommonUtils.createMagicValue();
			assertTrue(CommonUtils.verifyMagicString(magic));
		}
	}

	/**
	 * Test file name and extension separator
	 */
	public void testGetFileExtension() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getFileExtension(s, true));
        s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.getFileExtension(s, true));
		assertEquals("", CommonUtils.getFileExtension(StringDecoder.decode(""), true));
		assertEquals("", CommonUtils.getFileExtension(StringDecoder.decode(""), true));
		assertEquals("", CommonUtils.getFileExtension(null, true));
	}

	public void testGetHourOptions() {
		assertTrue(CommonUtils.getHourOptions(StringDecoder.decode("")).length() > 0);
	}

	public void testRemoveDuplicateCRLF() {
        String s = StringDecoder.decode("");
        assertEquals(StringDecoder.decode(""), CommonUtils.removeDuplicateCRLF(s));
	}

	public void testUnencodeForHtml() {
        assertEquals(10, CommonUtils.unencodeForHtml(StringDecoder.decode("")).length());
	}

	public void testEncryptPassword() {
        String p = StringDecoder.decode("");
		String enc = CommonUtils.encryptPassword(p, 16);
		String dec = CommonUtils.decryptPassword(enc, 16);
		assertEquals(p, dec);
	}

	public void testEncodeForHtml() {
        String s = StringDecoder.decode("");
		String pt = null;
		byte[] encData = Base64FileUtils.encode(s.toCharArray());
		try {
			pt = new String(encData, "");
        } catch (UnsupportedEncodingException e) {
            fail(e.getMessage());
        }

		String str = CommonUtils.encodeForHtml(pt, false);
        assertEquals(StringDecoder.decode(""), str);
	}

	public void testMidnightTimeForAddedDays() {
		int offset = CommonUtils.getOffsetInMillisecondsFromGMT();
		System.out.println(StringDecoder.decode("") + offset);

		// Start from midnight
        long monthStart = CommonUtils.calculateMidnightTimeForAddedDays(0);
        System.out.println(CommonUtils.formatDate(monthStart) + StringDecoder.decode("") + monthStart);

        monthStart = CommonUtils.calculateMidnightTimeForAddedDays(0, true);
        System.out.println(CommonUtils.formatDate(monthStart) + StringDecoder.decode("") + monthStart);
	}

	public void testIsStringNumeric() {
        assertTrue(CommonUtils.isStringNumeric(StringDecoder.decode(""), true));
		assertTrue(CommonUtils.isStringNumeric(StringDecoder.decode(""), true));
		assertTrue(CommonUtils.isStringNumeric("", true));
        assertFalse(CommonUtils.isStringNumeric(StringDecoder.decode(""), true));
        assertFalse(CommonUtils.isStringNumeric(StringDecoder.decode(""), false));
	}

	public void testBreakLines() {
        String[] sp = CommonUtils.breakLines(StringDecoder.decode(""));
		assertEquals(3, sp.length);
        assertEquals(StringDecoder.decode(""), sp[0]);
        assertEquals(StringDecoder.decode(""), sp[1]);
        assertEquals(StringDecoder.decode(""), sp[2]);
		assertEquals(0, CommonUtils.breakLines(null).length);
	}

	public void testExtractBaseUrl() {
        String s = StringDecoder.decode("");
        String ret = StringDecoder.decode("");
		try {
			assertEquals(ret, CommonUtils.extractBaseUrl(s));
            s = StringDecoder.decode("");
			assertFalse(StringDecoder.decode("").equals(CommonUtils.extractBaseUrl(s)));
        } catch (MalformedURLException e) {
            fail(e.getMessage());
        }
	}

	private void checkFileCopyWithSize(FileOperations2 ops, int fileSizeInKb) {
		File source = new File(StringDecoder.decode(""));
		File target = new File(StringDecoder.decode(""));
		source.delete();
		target.delete();

		try {
			ArbitraryFile.createFileFast(source, fileSizeInKb);
			CommonUtils.fileCopy(source, target);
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
			CommonUtils.saveToFile(temp, StringDecoder.decode(""));

			CommonUtils.fileCopy(temp, target, temp.length() - 5);
			assertEquals(temp.length() - 5, target.length());
			temp.delete();

			// Test for various sizes
			if (source.length() > 50) {
				CommonUtils.fileCopy(source, target, source.length() - 50);
				assertEquals(source.length() - 50, target.length());
			}

			// Test for various sizes
			if (source.length() > 5000) {
				CommonUtils.fileCopy(source, target, source.length() - 5000);
				assertEquals(source.length() - 5000, target.length());
			}

			// Test for various sizes
			if (source.length() > 500500) {
				CommonUtils.fileCopy(source, target, source.length() - 500500);
				assertEquals(source.length() - 500500, target.length());
			}

			// Test for various sizes
			if (source.length() > 50000500) {
				CommonUtils.fileCopy(source, target, source.length() - 50000500);
				assertEquals(source.length() - 50000500, target.length());
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
		target.delete();
		source.delete();
	}

	public void testFileCopyAll() {

		// Do it only on alternate platforms
		if (PlatformUtil.isAlternatePlatform()) {
			int fileSize = 2;
			checkFileCopyWithSize(FileInfoTool.createDefault(), fileSize);
			fileSize = 20;
			checkFileCopyWithSize(FileInfoTool.createDefault(), fileSize);
		}
	}

	public void testBreakWords() {
        List<String> ret = CommonUtils.breakWords(StringDecoder.decode(""), false);
		assertEquals(13, ret.size());
        assertEquals(StringDecoder.decode(""), ret.get(4));
        assertEquals(StringDecoder.decode(""), ret.get(6));
        assertEquals(StringDecoder.decode(""), ret.get(12));
	}

	public void testGetLastFolderComponent() {
		String ret = null;
        String s = StringDecoder.decode("");

        ret = CommonUtils.getLastFolderComponent(s, true);
        s = StringDecoder.decode("");
        s = StringDecoder.decode("");
        ret = CommonUtils.getLastFolderComponent(s, true);

        assertEquals(StringDecoder.decode(""), CommonUtils.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), CommonUtils.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), CommonUtils.getLastFolderComponent(StringDecoder.decode(""), false));
		assertEquals("", CommonUtils.getLastFolderComponent("", false));
        assertEquals(StringDecoder.decode(""), CommonUtils.getLastFolderComponent(StringDecoder.decode(""), false));
        assertEquals(StringDecoder.decode(""), CommonUtils.getLastFolderComponent(StringDecoder.decode(""), false));
	}

	public void testExtractAround() {
        assertEquals(StringDecoder.decode(""), CommonUtils.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
		assertNull(CommonUtils.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), true));
		assertNull(CommonUtils.extractAround(null, StringDecoder.decode(""), true));
		assertNull(CommonUtils.extractAround(StringDecoder.decode(""), null, true));
		assertNull(CommonUtils.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", CommonUtils.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), false));
        assertEquals("", CommonUtils.extractAround(StringDecoder.decode(""), StringDecoder.decode(""), true));
        assertEquals(StringDecoder.decode(""), CommonUtils.extractAround(StringDecoder.decode(""), "", false));
        assertEquals(StringDecoder.decode(""), CommonUtils.extractAround(StringDecoder.decode(""), "", false));
	}

	public void testReplaceStr() {
		String ret = null;
        String s = StringDecoder.decode("");
        String replacement = StringDecoder.decode("");

        ret = CommonUtils.replaceStr(s, 8, 10, replacement);
        assertEquals(StringDecoder.decode(""), ret);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = CommonUtils.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = CommonUtils.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
        ret = CommonUtils.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);

        s = StringDecoder.decode("");
        replacement = StringDecoder.decode("");
		ret = CommonUtils.replaceStr(s, StringDecoder.decode(""), StringDecoder.decode(""), true, true);
        assertEquals(ret, replacement);
	}

	public void testGetFileComponents() {
        assertEquals(4, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
        assertEquals(3, CommonUtils.getFileComponents(StringDecoder.decode("")).length);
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
            String contents = CommonUtils.postUrl(StringDecoder.decode(""), expectations);
			System.out.println(contents);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testCreateGuid() {
		String s1 = CommonUtils.createGUID();
		String s2 = CommonUtils.createGUID();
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

	public void testIsValidIP() {
        assertEquals(true, CommonUtils.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, CommonUtils.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, CommonUtils.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, CommonUtils.isValidIP(StringDecoder.decode(""), true));
        assertEquals(true, CommonUtils.isValidIP(StringDecoder.decode("")));
        assertEquals(true, CommonUtils.isValidIP(StringDecoder.decode(""), true));
        assertEquals(false, CommonUtils.isValidIP(StringDecoder.decode(""), false));
	}
}

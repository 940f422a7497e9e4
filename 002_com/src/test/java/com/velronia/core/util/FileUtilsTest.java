/*
 * Exercises the static string, path, time and file helpers of a utility class through JUnit 3
 * TestCase methods, most of which pass decoded literals in and compare the results with decoded
 * expected values. The file tests create files and directory chains on disk, compare lengths and
 * FileDigest digests of source and copy, and then delete what they made. The private helpers
 * verifyCopy and verifyCopySized take a FileOperations implementation; checkCopiers and
 * checkCopiersSized supply it, and the FileInspector variant is used only when ZipStreamFactories
 * reports an Android VM. Some methods only print their results, and checkLocaleNumbers changes the
 * JVM-wide default locale without restoring it.
 */
package com.velronia.core.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.fileops.FileInspector;
import com.velronia.fileops.FileOperations;
import com.velronia.fileops.FileOperations2;
import com.velronia.zip.ZipStreamFactories;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

import static com.velronia.util.FileUtils.*;
import static unnamed.StringDecoder.decode;

public class FileUtilsTest extends TestCase {
    /**
     * Each assertion compares indexOf with zero using a strict greater-than, so a match at
     * position 0 is treated the same as no match; a true case passes only if the search text is
     * found at index 1 or later.
     */
    public void checkSearchIndex() {
        assertTrue(normalizeSeparators(decode("")).indexOf(decode("")) > 0);
        assertFalse(normalizeSeparators(decode("")).indexOf(decode("")) > 0);
        assertTrue(normalizeSeparators(decode("")).indexOf(decode("")) > 0);
        assertTrue(normalizeSeparators(decode("")).indexOf(decode("")) > 0);
        assertFalse(normalizeSeparators(null).indexOf(decode("")) > 0);
    }
    
    /**
     * Runs a move and then a copy through the given FileOperations and checks that the lengths
     * match. The target and copy are deleted first so that the length checks cannot pass on files
     * left over from an earlier run.
     */
    private void verifyCopy(FileOperations fileOps) {
        File source = new File(decode(""));
        File target = new File(decode(""));
        File copy = new File(decode(""));
        if (target.exists()) {
            target.delete();
        }
        if (copy.exists()) {
            copy.delete();
        }
        // After the move, the test still reads source.length() and expects it to equal the
        // target's length.
        fileOps.moveFile(source, target);
        assertEquals(source.length(), target.length());
        
        // Also make sure we can copy a file
        assertEquals(decode(""), Boolean.valueOf(fileOps.copyFileOptionally(target, copy, true)));
        assertEquals(source.length(), copy.length());

        // Clean up
        target.delete();
        copy.delete();
    }

    /**
     * The encoded text decodes back to the original only if both calls get the same block size,
     * here 16.
     */
    public void checkEncodeDecode() {
        String string = decode("");
        String encoded = encodeBlocks(string, 16);
        assertEquals(string, decodeBlocks(encoded, 16));
    }
    
    /**
     * The set holds the underscore and the hyphen. Four inputs are expected to contain at least
     * one of them, and two to contain neither.
     */
    public void checkContainsAnyChar() {
        char[] set = new char[]{'_','-'};
        assertTrue(containsAnyOf(decode(""), set));
        assertTrue(containsAnyOf(decode(""), set));
        assertTrue(containsAnyOf(decode(""), set));
        assertTrue(containsAnyOf(decode(""), set));
        assertFalse(containsAnyOf(decode(""), set));
        assertFalse(containsAnyOf(decode(""), set));
    }
    
    /**
     * Checks only that some non-empty token comes back, not what it contains.
     */
    public void checkTokenGeneration() {
        assertTrue(generateToken(decode("")).length() > 0);
    }
    
    /**
     * Each escapeString and unescapeString pair must give back its input unchanged. An
     * ErrorCodeException from either call fails the test through the outer catch.
     */
    public void checkValidity() {
        String string = decode("");
        try {
            assertEquals(string, unescapeString(escapeString(string)));

            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));

            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));
 
            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));

            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));

            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));

            string = decode("");
            assertEquals(string, unescapeString(escapeString(string)));

            try {
                // Every path from listPaths becomes one more round-trip sample. If the listing
                // throws IOException, the trace is printed and the test still passes.
                List<String> dirs = listPaths(decode(""));
                for (String path : dirs) {
                    string = path;
                    assertEquals(string, unescapeString(escapeString(string)));
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }
          } catch (ErrorCodeException error) {
            fail(error.getMessage());
        }
     }
     
    /**
     * With the flag true, trimEmpty maps null to "", as the last assertion shows. One decoded
     * input is also expected to become "".
     */
    public void checkNullToEmpty() {
        String s = decode("");
        assertEquals(decode(""), trimEmpty(s, true));
        s = decode("");
        assertEquals(decode(""), trimEmpty(s, true));
        assertEquals("", trimEmpty(decode(""), true));
        s = decode("");
        assertEquals(decode(""), trimEmpty(s, true));
        assertEquals("", trimEmpty(null, true));
    }
    
    /**
     * An empty path must count as valid when the flag is true. The last two inputs must be
     * rejected, one under each flag value.
     */
    public void checkPathSeparator() {
        assertTrue(isValidPath(decode(""), true));
        assertTrue(isValidPath(decode(""), true));
        assertTrue(isValidPath("", true));
        assertFalse(isValidPath(decode(""), true));
        assertFalse(isValidPath(decode(""), false));
    }
    
    /**
     * With the flags true and false, the converted text must keep the input's length exactly and
     * equal win. The call with false and true is checked only against its decoded expected value.
     */
    public void checkFormatting() {
        String dos = decode("");
        String win = decode(""), s;
        assertEquals(decode(""), convertLineEndings(dos, false, true));
        s = convertLineEndings(dos, true, false);
        assertTrue(s.length()  == dos.length());
        assertEquals(win, s);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    /**
     * The output is printed for inspection. Because the test uses indexOf > 0, the report text
     * must occur after the first character, not at position 0.
     */
    public void checkReportBuild() {
        String s = buildReport(decode(""));
        String report = decode("");
        System.out.println(s);
        assertTrue(s.indexOf(report) > 0);
    }
    /**
     * Five inputs with default 0 must yield 123. Three inputs with default 10 must yield 10, the
     * value passed as the default.
     */
    public void checkParseIntDefault() {
        String s;
        int value,actual;
        value = parseIntOrDefault(s = decode(""), 0);
        actual = 123; assertEquals(123, value);
        value = parseIntOrDefault(s = decode(""), 0);
        actual = 123; assertEquals(123, value);
        value = parseIntOrDefault(s = decode(""), 0);
        actual = 123; assertEquals(123, value);
        value = parseIntOrDefault(s = decode(""), 0);
        actual = 123; assertEquals(123, value);
        value = parseIntOrDefault(s = decode(""), 0);
        actual = 123; assertEquals(123, value);
        value = parseIntOrDefault(s = decode(""), 10);
        actual = 10; assertEquals(10, value);
        value = parseIntOrDefault(s = decode(""), 10);
        actual = 10; assertEquals(10, value);
        value = parseIntOrDefault(s = decode(""), 10);
        actual = 10; assertEquals(10, value);
    }
    
    /**
     * Each call formats one decoded input with the second flag fixed at true and the first flag
     * varied. The result must equal the matching decoded expected string.
     */
    public void checkStringFormat() {
        String actual, expected;
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), true, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), true, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), true, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), true, true);
        assertEquals(decode(""), actual);
        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);

        actual = formatValue(expected = decode(""), true, true);
        assertEquals(decode(""), actual);

        actual = formatValue(expected = decode(""), false, true);
        assertEquals(decode(""), actual);

        actual = formatValue(expected = decode(""), true, true);
        assertEquals(expected = decode(""), actual);
    }
    
    /**
     * Covers three paths on one generated file. FileUtils.copyFileTo must give a target of equal
     * length and equal digest, fileOps.moveFile must give equal lengths, and copyTail must produce
     * targets of the requested sizes. The reader argument goes straight to createFileFast.
     */
    private void verifyCopySized(FileOperations fileOps, int reader) {
        File source = new File(decode(""));
        File target = new File(decode(""));
        // Both files are deleted first so that createFileFast and the copy start from nothing.
        source.delete();
        target.delete();
        File text = null;
        try {
            ArbitraryFile.createFileFast(source, reader);
            FileUtils.copyFileTo(source, target);
            assertEquals(source.length(), target.length());
            
            // Proper hash
            assertEquals(FileDigest.computeDigest(source), FileDigest.computeDigest(target));
            target.delete();
        } catch (Exception e) {
            fail(e.getMessage());
            target.delete();
        }
        
        // This runs after the try block whatever happened inside it, so the move is checked even
        // if the copy step failed.
        fileOps.moveFile(source, target);
        assertEquals(source.length(), target.length());
        target.delete();

        try {
            text = new File(decode(""));
            // The text file gets one written line and is then used as a small copyTail sample
            // before the large source.
            FileUtils.writeLine(text, decode(""));
            // The assertion expects the target to be exactly the third argument long. For example,
            // a 30-byte text file gives 25 and must leave a 25-byte target.
            FileUtils.copyTail(text, target, text.length() - 5);
            assertEquals(text.length() - 5, target.length());
            text.delete();
            // Each case runs only when the source is longer than the amount subtracted, which
            // keeps the third argument positive. For example, a 6000-byte source runs the 50 and
            // 5000 cases, expecting 5950 and 1000 bytes, and skips the two larger ones.
            if (source.length() > 50) {
                FileUtils.copyTail(source, target, source.length() - 50);
                assertEquals(source.length() - 50, target.length());
            }
            if (source.length() > 5000) {
                FileUtils.copyTail(source, target, source.length() - 5000);
                assertEquals(source.length() - 5000, target.length());
            }
            // These cases subtract an extra 500, so the block needs the source to exceed 500500
            // bytes and then expects a target of source length minus 500500.
            if (source.length() > 500000 + 500) {
                FileUtils.copyTail(source, target, source.length() - 500000 - 500);
                assertEquals(source.length() - 500000 - 500, target.length());
            }
            if (source.length() > 50000000 + 500) {
                FileUtils.copyTail(source, target, source.length() - 50000000 - 500);
                assertEquals(source.length() - 50000000 - 500, target.length());
            }
        } catch (final IOException ex) {
            // An IOException from writeLine or copyTail is only printed, so it does not fail the
            // test.
            ex.printStackTrace();
        }
        target.delete();
        source.delete();
    }
    
    /**
     * parseUrlHost must return the expected host for the first input. For the second input, the
     * check is only that the result differs from the decoded value. A MalformedURLException fails
     * the test.
     */
    public void checkUrlParsing() {
        String actual = decode(""),
                expected = decode(""); 
        try {
            assertEquals(expected, parseUrlHost(actual));
            expected = decode("");
            assertFalse(
                decode("").equals(parseUrlHost(expected))
            );
        } catch (MalformedURLException e) {
            fail(e.getMessage());
        }
    }
    
    public void checkLocaleNumbers() {
        // Locale.setDefault changes the default for the whole JVM, and nothing here restores it,
        // so later tests in the same JVM format under this locale too.
        Locale.setDefault(new Locale("", decode("")));
        assertEquals(decode(""), formatDecimal(45.523212));
    }
    
    /**
     * createText(1100) supplies the input. Each writeFixedLength call asks for a length below
     * 1100, including 1023, 1024 and 1025 around the 1024 boundary, and the file must come out
     * exactly that long.
     */
    public void checkFixedLength() {
        String temp = FileUtils.createText(1100);
        ByteArrayInputStream text = new ByteArrayInputStream(temp.getBytes());
        File file = new File(decode(""));
        // The file is deleted before each write so that its length reflects only the write that
        // follows.
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeFixedLength(file, 1050, text);
        assertEquals(file.length(), 1050);
        
        // ByteArrayInputStream.reset returns to the mark, which is position 0 because mark was
        // never called, so each write reads the text from its start.
        text.reset();
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeFixedLength(file, 1024, text);
        assertEquals(file.length(), 1024);

        text.reset();
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeFixedLength(file, 1025, text);
        assertEquals(file.length(), 1025);

        text.reset();
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeFixedLength(file, 100, text);
        assertEquals(file.length(), 100);
        file.delete();
        
        text.reset();
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeFixedLength(file, 1023, text);
        assertEquals(file.length(), 1023);
        file.delete();
    }
    
    public void checkCopiers() {
        // Disabled
        if (System.currentTimeMillis() > 0) {
            return;
        }
        // FileOperations2 is checked on every platform. The FileInspector implementation is
        // checked only on an Android VM.
        FileOperations fe = new FileOperations2();
        verifyCopy(fe);
        
        if (ZipStreamFactories.isAndroidVm()) {
            fe = FileInspector.createFileOperations();
            verifyCopy(fe);
        }
    }

    public void checkReplacement() { 
        String actual, buffer, expected;
       
        buffer = decode("");
        String part = decode("");
        // Replaces the span bounded by positions 8 and 10 of buffer with part. Each replaceTokens
        // call below passes true for both flags.
        actual = replaceSegment(buffer, 8, 10, part);
        assertEquals(decode(""), actual);

        actual = replaceTokens(buffer=decode(""), 
                decode(""), 
                decode(""),
                true, true);
        expected = decode("");
        assertEquals(actual, expected);
        
        actual = replaceTokens(buffer=decode(""), 
                decode(""), 
                decode(""),
                true, true);
        expected = decode("");
        assertEquals(actual, expected);
        
        actual = replaceTokens(buffer = decode(""), 
                decode(""), 
                decode(""),
                true, true);
        expected = decode("");
        assertEquals(actual, expected);

        actual = replaceTokens(buffer = decode(""), 
            decode(""), 
            decode(""),
            true, true);
        expected = decode("");
        assertEquals(actual, expected);
    }

    public void checkRandomRange() {
        int i = 0, I = 10;
        String random;
        while (i++ < I) {
            random = FileUtils.randomString();
            assertTrue(FileUtils.isValidId(random));
        }
    }
    
    public void checkEncoding() {
        // The sample starts as Base64 text, is decoded to bytes, and is turned into a String. It
        // is then converted with the flag false and compared with the decoded expected value.
        byte[] sampleBytes = Base64Files.decodeBase64(decode("").toCharArray());
        try {
            String text = new String(sampleBytes, "");
            String converted = convertEncoding(text, false);
            String expected = decode("");
            assertEquals(expected, converted);
        } catch (UnsupportedEncodingException e) {
            fail(e.getMessage());
        }
    }
    
    public void checkTemplateReplace() {
        // Disabled
        if (System.currentTimeMillis() > 0) {
            return;
        }
        // The rendered template is only printed and nothing is asserted. An IOException from
        // renderTemplate is printed as well.
        Map<String, String> values = new HashMap<String, String>();
        values.put("", decode(""));
        values.put(decode(""), decode(""));
        values.put(decode(""), decode(""));
        values.put(decode(""), decode(""));
        values.put(decode(""), decode(""));
        try {
            String actual =
                renderTemplate(decode(""), values);
            System.out.println(actual);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * generateShortId must return exactly 10 characters for this input.
     */
    public void checkShortIds() {
        String generated = FileUtils.generateShortId(decode(""));
        assertEquals(10, generated.length());
    }
    
    public void checkTimeFormatting() {
        // Calls formatOffset with offsets of minus and plus 300 (5 * 60). The results are only
        // printed, so this test fails only if formatOffset throws.
        String s = FileUtils.formatOffset(System.currentTimeMillis(), -5 * 60);
        System.out.println(s + decode(""));
        s = FileUtils.formatOffset(System.currentTimeMillis(), 5 * 60);
        System.out.println(s + decode(""));
    }
    
    /**
     * Five different inputs must all normalize to the same expected string. After that,
     * stripTrailing with the flag true must turn each of three inputs into t5.
     */
    public void checkUnicodeNormalize() {
        String s0, s1, s2, s3, s4;
        
        s0 = decode("");
        String expected = decode("");
        assertEquals(expected, normalizeUnicode(s0));
        s1 = decode("");
        assertEquals(expected, normalizeUnicode(s1));
        s2 = decode("");
        assertEquals(expected, normalizeUnicode(s2));
        s3 = decode("");
        assertEquals(expected, normalizeUnicode(s3));
        s4 = decode("");
        assertEquals(expected, normalizeUnicode(s4));
    
        String s5 = decode("");
        s5 = stripTrailing(s5, true);
        String t5 = decode("");
        assertEquals(t5, s5);
        
        String t0 = decode("");
        assertEquals(t5, stripTrailing(t0, true));
        String t1 = decode("");
        assertEquals(t5, stripTrailing(t1, true));
    }
    
    /**
     * Runs toLongValue on 0, ±1, ±5 and ±12 and prints each formatted result. Nothing is asserted.
     */
    public void checkLongConversion() {
        long n = FileUtils.toLongValue(0);
        System.out.println(decode("") + FileUtils.formatLong(n));
        
        n = FileUtils.toLongValue(1);
        System.out.println(decode("") + FileUtils.formatLong(n));

        n = FileUtils.toLongValue(-1);
        System.out.println(decode("") + FileUtils.formatLong(n));

        n = FileUtils.toLongValue(5);
        System.out.println(decode("") + FileUtils.formatLong(n));

        n = FileUtils.toLongValue(-5);
        System.out.println(decode("") + FileUtils.formatLong(n));

        n = FileUtils.toLongValue(12);
        System.out.println(decode("") + FileUtils.formatLong(n));

        n = FileUtils.toLongValue(-12);
        System.out.println(decode("") + FileUtils.formatLong(n));    
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
    
    /**
     * Builds a chain of four nested directories below the working directory, creates source inside
     * it with mkdirs, and writes one file there so that real paths exist to measure.
     */
    public void checkRelativePathDistance() {
        File top = new File(decode(""));
        File level2 = new File(top, decode(""));
        File level3 = new File(level2, decode(""));
        File level4 = new File(level3, decode(""));

        File source = new File(level4, decode(""));
        if (!source.exists()) {
            source.mkdirs();
        }
        File file = new File(source, decode(""));
        FileUtils.writeLine(file, decode(""));
        
        File target = source;
        // A file measured against its own directory gives 0, and so does a directory measured
        // against itself.
        assertEquals(0, FileUtils.relativeDistance(file, target));
        target = source;
        assertEquals(0, FileUtils.relativeDistance(source, target));
        
        target = level4;
        // One level up must give 1 whether either argument is relative or absolute, so
        // relativeDistance has to compare the two paths in one common form.
        assertEquals(1, FileUtils.relativeDistance(source, target));

        target = new File(level4.getAbsolutePath());
        assertEquals(1, FileUtils.relativeDistance(source, target));

        target = level4;
        assertEquals(1, FileUtils.relativeDistance(source.getAbsoluteFile(), target));

        target = level4;
        assertEquals(1, FileUtils.relativeDistance(source.getAbsoluteFile(), target.getAbsoluteFile()));

        target = new File(decode(""));
        // A target outside source's ancestry must give -1.
        assertEquals(-1, FileUtils.relativeDistance(source.getAbsoluteFile(), target));

        target = new File(decode(""));
        // The expected value depends on whether target exists on disk: 1 if it does, 2 if it does
        // not.
        int n = FileUtils.relativeDistance(target, new File(decode("")));
        if (target.exists()) {
            assertEquals(1, n);
        } else {
            assertEquals(2, n);
        }
    }
    
    /**
     * Level 0 must give the file's own directory, and level 1 the directory above it. A level of
     * 20, deeper than the chain, must give null.
     */
    public void checkParentFileAtLevel() {
        File top = new File(decode(""));
        File level2 = new File(top, decode(""));
        File level3 = new File(level2, decode(""));
        File level4 = new File(level3, decode(""));

        File source = new File(level4, decode(""));
        if (!source.exists()) {
            source.mkdirs();
        }
        File file = new File(source, decode(""));
        FileUtils.writeLine(file, decode(""));
        
        File parent = FileUtils.getAncestor(file, 0);
        assertNotNull(parent);
        assertEquals(parent.getAbsolutePath(), source.getAbsolutePath());

        parent = FileUtils.getAncestor(file, 1);
        assertNotNull(parent);
        assertEquals(parent.getAbsolutePath(), level4.getAbsolutePath());

        // Non-existent 
        parent = FileUtils.getAncestor(file, 20);
        assertNull(parent);
    }
    
    /**
     * null and "" must both count as 0 segments, and so must two of the decoded inputs.
     */
    public void checkSegmentCount() {
        assertEquals(7, FileUtils.countSegments(decode("")));
        assertEquals(0, FileUtils.countSegments(null));
        assertEquals(0, FileUtils.countSegments(""));
        assertEquals(0, FileUtils.countSegments(decode("")));
        assertEquals(4, FileUtils.countSegments(decode("")));
        assertEquals(8, FileUtils.countSegments(decode("")));
        assertEquals(7, FileUtils.countSegments(decode("")));
        assertEquals(0, FileUtils.countSegments(decode("")));
    }
    
    public void checkPathSplitting() {
        String[] results = FileUtils.splitPathSegments(decode(""));
        assertEquals(3, results.length);      
        assertEquals(decode(""), results[0]);
        assertEquals(decode(""), results[1]);        
        assertEquals(decode(""), results[2]);
        
        // A null path must give an empty array rather than null, so reading .length on the result
        // is safe.
        assertEquals(0, FileUtils.splitPathSegments(null).length);        
    }
    
    /**
     * Calendar months are zero-based, so month 1 is February and month 2 is March. The first
     * assertion expects truncateToMonth of February 15, 2020 at 13:00 to equal March 15, 2020 at
     * 13:00, one month later with the day and time kept. Calendar.set leaves the milliseconds
     * field alone and one instance is reused, so both values carry the same milliseconds.
     */
    public void checkTimeTruncation() {
        Calendar calendar = Calendar.getInstance();
        long milliseconds1, milliseconds2;

        calendar.set(2020, 1, 15, 13, 0, 0);
        milliseconds1 = calendar.getTimeInMillis();
        
        calendar.set(2020, 2, 15, 13, 0, 0);
        milliseconds2 = calendar.getTimeInMillis();

        assertEquals(milliseconds2, FileUtils.truncateToMonth(milliseconds1));
        milliseconds1 = milliseconds2;

        calendar.set(2020, 3, 15, 13, 0, 0);
        assertEquals(calendar.getTimeInMillis(), FileUtils.truncateToMonth(milliseconds1));
        
        // Check for 'year' wrap-over
        calendar.set(2020, 12, 15, 13, 0, 0);
        // The Calendar is lenient by default, so month 12 of 2020 rolls over to January 2021. The
        // expected value uses month 1 of 2021, which is February 2021, again one month later.
        milliseconds1 = calendar.getTimeInMillis();
        
        calendar.set(2021, 1, 15, 13, 0, 0);
        assertEquals(calendar.getTimeInMillis(), FileUtils.truncateToMonth(milliseconds1));
    }
    
    public void checkUuidUniqueness() {
        // Two consecutive calls must return different values.
        assertTrue(!FileUtils.newUuid().equals(FileUtils.newUuid()));
    }
    
    public void checkUrlNormalize() {
       String actual = decode(""),
        expected = decode(""); 
       assertEquals(expected, normalizeUrl(actual));
    }
    
    /**
     * Puts two files in the source directory and one already in the target, then copies with null
     * and false. trueTarget must exist with file2's digest, while file1 and file3 must differ.
     * equalsIgnoreCase ignores letter case in the digest strings. Both directories are removed
     * only on success.
     */
    public void checkCopyDirectory() {
        File aSource = new File(decode(""), decode(""));
        File aTarget = new File(decode(""), decode(""));
        aSource.mkdirs();
        aTarget.mkdirs();

        try {
            File file1 = new File(aSource, decode("")); 
            File file2 = new File(aSource, decode("")); 
            ArbitraryFile.createFileFast(file1, 1.0);
            ArbitraryFile.createFileFast(file2, 1.0);
            assertTrue(file1.exists());
            assertTrue(file2.exists());

            File file3 = new File(aTarget, decode(""));
            File trueTarget = new File(aTarget, decode(""));
            ArbitraryFile.createFileFast(file3, 1.0);
            
            copyDirectory(aSource, aTarget, null, false);
            assertTrue(trueTarget.exists());
            assertEquals(FileDigest.computeDigest(file2), FileDigest.computeDigest(trueTarget));
            assertFalse(FileDigest.computeDigest(file1).equalsIgnoreCase(FileDigest.computeDigest(file3)));

            // Clean up
            deleteRecursively(aSource);
            deleteRecursively(aTarget);
        } catch (Exception e) {
            fail(e.getMessage());            
        }
    } 
    
    /**
     * Both repeatText calls with 5000 must return non-empty text. readWithMap fills the map, whose
     * entries are printed. An ErrorCodeException is printed rather than failing the test.
     */
    public void checkMapExpansion() {
        try {
            String replaced = FileUtils.repeatText(decode(""), 5000);
            assertTrue(!replaced.isEmpty());
            String original = FileUtils.repeatText(decode(""), 5000);
            assertTrue(!original.isEmpty());
            
            Map<String, String> map = new HashMap<String, String>();

            String text = FileUtils.readWithMap(decode(""), 5000, "", map);
            assertTrue(!text.isEmpty());
            
            for (String key : map.keySet()) {
                System.out.println(key + decode("") + map.get(key));
            }
            
        } catch (ErrorCodeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * resolveValue must return null in four cases, including a null first argument and a null
     * second argument with the flag true. Two cases must return "", and the remaining ones must
     * return decoded values.
     */
    public void checkNullHandling() {
        String value, expected;
        
        value = resolveValue(decode(""), decode(""), false);
        assertEquals(decode(""), value);

        value = resolveValue(decode(""), decode(""), true);
        expected = decode("");
        assertNull(value);

        value = resolveValue(null, decode(""), true);
        expected = decode("");
        assertNull(value);
        
        value = resolveValue(decode(""), null, true);
        expected = decode("");
        assertNull(value);

        value = resolveValue(decode(""), decode(""), false);
        expected = decode("");
        assertNull(value);

        value = resolveValue(decode(""), decode(""), false);
        assertEquals("", value);

        value = resolveValue(decode(""), decode(""), true);
        assertEquals("", value);

        value = resolveValue(decode(""), decode(""), false);
        assertEquals(decode(""), value);

        value = resolveValue(decode(""), decode(""), false);
        assertEquals(expected = decode(""), value);
    }
    
    public void checkBooleanFlags() {
        int first = 0, second = 0, i = 0;
        while (i++ < 100) {
            // false ? 1 : 0 is 0 and true ? 1 : 0 is 1, so this draws randomChoice(0, 1) 100
            // times, and both values must appear at least once.
            int n = randomChoice(false ? 1 : 0, true ? 1 : 0);
            if (n == (false ? 1 : 0)) {
                first++;
            }
            if (n == (true ? 1 : 0)) {
                second++;
            }
        }
        assertTrue(first > 0);
        assertTrue(second > 0);
        
        first = second = i = 0;
        int third = 0, n;
        // In 1000 draws of randomChoice(0, 10), the test needs 0, 10 and some value in between to
        // occur, so it passes only if 10 can be returned.
        while (i++ < 1000) {
            if ((n = randomChoice(0, 10)) == 0) {
                third++;
            } else if (n == 10) {
                second++;
            } else {
                first++;
            }
        }
        assertTrue(second > 0);
        assertTrue(third > 0);
        assertTrue(first > 0);
     }

    public void checkCaseNormalize() {
        String actual, expected, source;
        
        actual = normalizeCase(source = decode(""), true);
        expected = decode("");
        actual = normalizeCase(source = decode(""), true);
        expected = decode("");
        assertEquals(decode(""), 
                normalizeCase(source = decode(""), false));
        assertEquals(decode(""), 
                normalizeCase(source = decode(""), false));
        assertEquals(decode(""), 
                normalizeCase(source = decode(""), false));
       // An empty string must stay empty when the flag is false.
       assertEquals("", 
                normalizeCase("", false));
        assertEquals(decode(""), 
                normalizeCase(source = decode(""), false));
        assertEquals(decode(""), 
                normalizeCase(source = decode(""), false));
    }
    
    public void checkTimeOfDay() {
        // A freshly created temp name must be reported present by isPresent. After a 300 pause,
        // isOlderThan for an age of 200 is still expected to be false for the earlier name.
        String name = FileUtils.createTempName();
        assertTrue(FileUtils.isPresent(name));

        String previously = FileUtils.createTempName();
        FileUtils.pause(300);
        assertFalse(
                FileUtils.isOlderThan(previously, 200));
     
        System.out.println(decode("") + previously + decode(""));
    }
    
    public void checkReadLines() {
        // readLines must return 13 lines. The entries at indexes 4, 6 and 12 (the last) are
        // checked against decoded text.
        List<String> lines = FileUtils.readLines(decode(""), false);
        assertEquals(13, lines.size());

        assertEquals(decode(""), lines.get(4));
        assertEquals(decode(""), lines.get(6));
        assertEquals(decode(""), lines.get(12));
    }
    
    public void checkCopiersSized() {
        // Runs only on an Android VM, once each with 2 and 20 handed on to createFileFast as the
        // reader argument.
        if (ZipStreamFactories.isAndroidVm()) {
            FileOperations fe = FileInspector.createFileOperations();
            verifyCopySized(fe, 2);
            fe = FileInspector.createFileOperations();
            verifyCopySized(fe, 20);
        } 
    }
  
    public void checkFileNameSanitize() {
        String source = decode("");
        // The nine characters checked are those that Windows forbids in file names. Calling
        // sanitizeFileName with false on the result must give back the original, so the sanitizing
        // done with true must be reversible.
        String sanitized = sanitizeFileName(source, true);
        assertEquals(-1, sanitized.indexOf('\\'));
        assertEquals(-1, sanitized.indexOf('/'));
        assertEquals(-1, sanitized.indexOf(':'));
        assertEquals(-1, sanitized.indexOf('*'));
        assertEquals(-1, sanitized.indexOf('?'));
        assertEquals(-1, sanitized.indexOf('"'));
        assertEquals(-1, sanitized.indexOf('<'));
        assertEquals(-1, sanitized.indexOf('>'));
        assertEquals(-1, sanitized.indexOf('|'));
        assertEquals(sanitizeFileName(sanitized, false), source);
    }
    
    public void checkStringMatch() {
        boolean o;
        o = matchesPattern(decode(""), decode(""));
        assertTrue(o);
        // An empty subject must not match.
        o = matchesPattern("", decode(""));
        assertFalse(o);
        o = matchesPattern(decode(""), decode(""));
        assertTrue(o);
        o = matchesPattern(decode(""), decode(""));
        assertTrue(o);
    }
    
    public void checkTimestamps() {
        // The seed derived from the current time must be positive.
        assertTrue(getTimestampSeed(System.currentTimeMillis()) > 0); 
    }
    
    public void checkSplit() {
        // Each input is expected to split into the given number of pieces: 4, then 3 for the other
        // three inputs.
        String[] actuals = splitLines(decode(""));
        assertEquals(4, actuals.length);

        actuals = splitLines(decode(""));
        assertEquals(3, actuals.length);

        actuals = splitLines(decode(""));
        assertEquals(3, actuals.length);

        actuals = splitLines(decode(""));
        assertEquals(3, actuals.length);
    }
    
    public void checkTimeValue() {
        String source = decode("");
        long actual, expected;
        // A new GregorianCalendar holds the current date, and only the time fields are set
        // afterwards. parseTimeOfDay is therefore expected to return today at 08:00:00.000 in the
        // default time zone.
        Calendar calendar = new GregorianCalendar();
        actual = parseTimeOfDay(source);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        expected = calendar.getTimeInMillis(); 
        assertEquals(expected, actual);

        // Two decoded inputs and null must all give 0.
        assertEquals(0, parseTimeOfDay(source = decode("")));
        
        assertEquals(0, parseTimeOfDay(source = decode("")));
        assertEquals(0, parseTimeOfDay(null));
        actual = parseTimeOfDay(source = decode(""));
        // Only hour and minute are changed here. Seconds and milliseconds stay 0 from the earlier
        // sets, so the expected value is today at 23:59:00.000, and after the next block today at
        // 00:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        expected = calendar.getTimeInMillis(); 
        assertEquals(expected, actual);

        actual = parseTimeOfDay(source = decode(""));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        expected = calendar.getTimeInMillis(); 
        assertEquals(expected, actual);
    }
    
    public void checkTrimLeading() {
        String input, output;
        input = decode("");
        output = decode(""); 
        // stripLeading removes leading '/' characters. The third input must come out as "".
        assertEquals(output, stripLeading('/', input));
 
        input = decode("");
        output = decode(""); 
        assertEquals(output, stripLeading('/', input));

        input = decode("");
        assertEquals("", stripLeading('/', input));
    }
    
    public void checkProcessorCount() {
        // Prints currentIndex, computeSize(0) and computeOffset(0, true) with their formatted
        // sizes. Nothing is asserted.
        int n = currentIndex();
        System.out.println(decode("") + n);
        
        long size = FileUtils.computeSize(0);
        System.out.println(FileUtils.formatSize(size) 
                + decode("") + size);
        size = FileUtils.computeOffset(0, true);
        System.out.println(FileUtils.formatSize(size) 
                + decode("") + size);
    }
    
    public void checkBlankValues() {
        String s = decode("");
        // Of the four inputs, only the second is expected to count as empty.
        assertFalse(FileUtils.isEmptyValue(s));
        
        s = decode("");
        assertTrue(FileUtils.isEmptyValue(s));

        s = decode("");
        assertFalse(FileUtils.isEmptyValue(s));

        s = decode("");
        assertFalse(FileUtils.isEmptyValue(s));
    }
    
    public void checkBooleanParse() {
        String source;
        
        // parseFlag takes the text and a default. Most cases pass true as the default, and the
        // last passes false and expects false.
        assertEquals(true, 
                FileUtils.parseFlag(source = decode(""), true));

        assertEquals(false, 
                FileUtils.parseFlag(source = decode(""), true));
        
        assertEquals(false, 
                FileUtils.parseFlag(source = decode(""), true));

        assertEquals(false, 
                FileUtils.parseFlag(source = decode(""), true));

        assertEquals(true, 
                FileUtils.isValidFlag(source = decode("")));

        assertEquals(true, 
                FileUtils.parseFlag(source = decode(""), true));

        assertEquals(false, 
                FileUtils.parseFlag(source = decode(""), false));        
    }
}

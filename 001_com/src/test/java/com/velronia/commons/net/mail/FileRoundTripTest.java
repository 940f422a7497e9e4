/*
 * JUnit 3 tests that build a MessageHeaders reader over each of several message files in one fixed
 * directory and check what it extracts. Each case fetches a raw header line by name and asserts
 * that it is non-null. It then compares either extractEmail on that line or getSenderIp against a
 * fixed expectation. The setUp and tearDown overrides only call their superclass.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileRoundTripTest extends TestCase {

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testWriteAndRead() {

        File fileDir = new File(StringDecoder.revert(""));

        File f1 = new File(fileDir, StringDecoder.revert(""));
        // Each file gets its own MessageHeaders instance, and the readers in this test share no
        // state with one another.
        MessageHeaders extractor = new MessageHeaders(f1);

        String headerLine = extractor.getRawHeader(StringDecoder.revert(""));
        assertNotNull(headerLine);

        String expected = StringDecoder.revert("");
        // The expected value must pass FileUtil.isValidPath with the flag true first, so a failure
        // here lies in the expectation and comes before any extraction result is compared.
        assertTrue(FileUtil.isValidPath(expected, true));

        assertEquals(expected, extractor.extractEmail(headerLine));

        File f2 = new File(fileDir, StringDecoder.revert(""));
        MessageHeaders rawReader2 = new MessageHeaders(f2);

        String headerLine2 = rawReader2.getRawHeader(StringDecoder.revert(""));
        assertNotNull(headerLine2);
        String extracted2 = rawReader2.extractEmail(headerLine2);
        assertEquals(StringDecoder.revert(""), extracted2);

        File f3 = new File(fileDir, StringDecoder.revert(""));
        MessageHeaders rawReader3 = new MessageHeaders(f3);

        String headerLine3 = rawReader3.getRawHeader(StringDecoder.revert(""));
        assertNotNull(headerLine3);
        String extracted3 = rawReader3.extractEmail(headerLine3);
        assertEquals(StringDecoder.revert(""), extracted3);
    }

    public void testEmptyFile() {

        File fileDir = new File(StringDecoder.revert(""));

        File f1 = new File(fileDir, StringDecoder.revert(""));
        MessageHeaders rawReader1 = new MessageHeaders(f1);

        String headerLine1 = rawReader1.getRawHeader(StringDecoder.revert(""));
        assertNotNull(headerLine1);
        // getSenderIp takes no argument, and headerLine1 is used here only to assert that the
        // header exists.
        String senderIP1 = rawReader1.getSenderIp();
        assertEquals(StringDecoder.revert(""), senderIP1);

        File f2 = new File(fileDir, StringDecoder.revert(""));
        MessageHeaders rawReader2 = new MessageHeaders(f2);

        String headerLine2 = rawReader2.getRawHeader(StringDecoder.revert(""));
        assertNotNull(headerLine2);
        String senderIP2 = rawReader2.getSenderIp();
        // For the second file the header line is present, yet the expected sender IP is null
        // rather than any string.
        assertNull(senderIP2);
    }
}

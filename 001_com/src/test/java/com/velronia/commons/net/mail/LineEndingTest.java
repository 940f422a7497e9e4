/*
 * Unit tests for RawMessage. Two tests load sample messages from baseDir and rewrite one header,
 * either through setHeader or through two chained buildHeaders calls. testLineEndings feeds byte
 * arrays to writeDotStuffed and compares the exact output bytes. The expected arrays show the
 * contract: a bare LF becomes CRLF, a dot that starts a line is doubled, and a CRLF is added if
 * the input does not end with one. The ".\r\n" end marker is then appended.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LineEndingTest extends TestCase {
	/**
	 * Base directory for the sample message files; a relative path resolves against the JVM
	 * working directory.
	 */
	File baseDir = new File ( StringDecoder.decode("") ) ;
    public void testRead() {
        try {
            // A missing or unreadable file raises IOException, which the catch turns into a test
            // failure.
            RawMessage rawEmail = new RawMessage(new File(baseDir, StringDecoder.decode("") ));
            String header = rawEmail.getText();
            String fieldName = "";
            String oldFieldValue = RawMessage.getHeaderValue(header, fieldName );
            // The new value is a decoded string concatenated in front of the old value, and
            // setHeader must return true for the test to pass.
            assertTrue(rawEmail.setHeader(fieldName, StringDecoder.decode("") + oldFieldValue, true));
            // The output is only printed for manual inspection; no assertion checks it.
            System.out.println ( rawEmail.getText() );
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }
    
    /**
     * Only delegates to TestCase; no per-test fixture is built or released.
     */
    @Override
    protected void tearDown() throws Exception {
    	super.tearDown();
    }
    
    @Override
    protected void setUp() throws Exception {
    	super.setUp();
    }
    
    public void testEncodeDecode() {
        try {
            RawMessage rawEmail = new RawMessage(new File(baseDir, StringDecoder.decode("") ));
            String header = rawEmail.getText();
            String fieldName = "";
            String oldFieldValue = RawMessage.getHeaderValue(header, fieldName);
            // buildHeaders returns the rebuilt header text as a String, and the test only checks
            // that it is not null.
            String newHeader = rawEmail.buildHeaders(header, fieldName, StringDecoder.decode("") + oldFieldValue, true);
            assertNotNull(newHeader);
            // The first result is passed back in, so the second edit is applied to header text
            // that already carries the first.
            String newHeader2 = rawEmail.buildHeaders(newHeader, StringDecoder.decode("") , StringDecoder.decode("") , true);
            System.out.println ( newHeader2 );
        } catch (FileNotFoundException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    public void testLineEndings() {
    	// ordinary word
        byte[] msg = { 'a', 'b', 'c' };
        // "abc" has no line ending, so CRLF is added and then the end marker: 3 + 2 + 3 = 8 bytes,
        // as checked below.
        byte[] expected = { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n' };
        RawMessage instance = new RawMessage(msg);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        byte[] actual = baos.toByteArray();
        assertEquals ( 8, actual.length );
        assertTrue ( Arrays.equals(expected, actual) );
        
        // line starting with a dot
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', 'e','f','g','\r', '\n' };
        // The dot that starts the second line is doubled, while the CRLF before it is copied
        // unchanged.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', 'e','f','g','\r', '\n', '.', '\r', '\n' };
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // ends with crlf
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n' };
        // A trailing CRLF that is already present is not repeated before the end marker.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n'  };
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // '.'+crlf
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n' };
        // A line holding only "." becomes "..", so it cannot be read as the end marker.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '\r', '\n' };
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // crlf.crlf.xyz
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x','y','z'};
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x','y','z', '\r', '\n', '.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // dot inside a line
        msg = new byte[] { 'a', 'b', 'c', '.', 'x', '\r', '\n', 'x','y','z'};
        // A dot in the middle of a line is left as it is.
        expected = new byte[] { 'a', 'b', 'c', '.', 'x', '\r', '\n', 'x','y','z', '\r', '\n', '.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // crlf.crlf.xyz
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', 'x','y','z'};
        // Same input and expectation as the earlier crlf.crlf.xyz case.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', 'x','y','z', '\r', '\n', '.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // crlf.crlf.crlf.xyz
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x','y','z'};
        // Consecutive dot-only lines are each doubled on their own.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x','y','z', '\r', '\n', '.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // crlf.crlf.crlf.xyz.crlf.crlf
        msg = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '\r', '\n', '.', '\r', '\n', 'x','y','z','\r','\n','\r','\n'};
        // The empty last line is kept, giving CRLF CRLF before the end marker.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x','y','z', '\r', '\n', '\r', '\n','.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        // lf.lf.lf.xyz.lf.lf
        msg = new byte[] { 'a', 'b', 'c', '\n', '.', '\n', '.', '\n', 'x','y','z','\n','\n'};
        // Each bare LF becomes CRLF, so the expected bytes equal those of the previous CRLF case.
        expected = new byte[] { 'a', 'b', 'c', '\r', '\n', '.', '.', '\r', '\n', '.', '.', '\r', '\n', 'x','y','z', '\r', '\n', '\r', '\n','.', '\r', '\n'};
        instance = new RawMessage(msg);
        baos = new ByteArrayOutputStream();
        instance.writeDotStuffed(baos);
        actual = baos.toByteArray();
        assertTrue ( Arrays.equals(expected, actual) );
        
        long l;
        try {
            File eml = new File ( StringDecoder.decode(""), StringDecoder.decode(""));
            File jar = new File (StringDecoder.decode("") , StringDecoder.decode(""));
            FileOutputStream fos = new FileOutputStream (eml);
            // l is the count returned by writeDotStuffed for the whole file.
            l = new RawMessage(jar).writeDotStuffed( fos );
            fos.close();
            // Output must be longer than the input, which holds since at least the three-byte end
            // marker is appended.
            assertTrue ( l > jar.length());
        } catch (IOException e) {
			// In this block an IOException is only printed, so missing files do not fail the test.
			e.printStackTrace();
		}
   }
}

/*
 * Tests MailMessage: writeDotStuffed gets small byte arrays and one file, and its output is
 * compared byte for byte with the expected SMTP data form. Two file-based tests read a header,
 * change it with setHeaderValue or rewriteHeaders and print the result. In the expected arrays,
 * each line that starts with '.' gets a second '.', bare LF line ends become CRLF, a missing final
 * CRLF is added, and every output ends with a line holding a single '.'. Each case uses its own
 * MailMessage and ByteArrayOutputStream, so outputs never mix.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

public class DotStuffingTest extends TestCase {

	/**
	 * Directory holding the sample message files read by testFileStuffing and testFileRoundTrip.
	 */
	File dataDir = new File(unnamed.G.L(""));
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	public void testFileStuffing(){
		
		try {
			
			// An IOException from reading the sample file is turned into a test failure by the
			// catch below.
			MailMessage mm = new MailMessage (new File(dataDir,unnamed.G.L(""))); 			
			String h = mm.getHeaderString();
			String tt = MailMessage.getHeaderValue(h, "");
			// Prepends fixed text to the header's existing value; setHeaderValue must return true
			// for the test to pass.
			assertTrue(mm.setHeaderValue("", unnamed.G.L("")+tt, true));
			System.out.println(mm.getHeaderString());
			return;
		} catch (IOException e) {
			fail(e.getMessage());
		} 	
		
	}
	public void testByteStuffing(){

		// Three bytes with no line end: the expected output adds CRLF and the terminator line, 3 +
		// 2 + 3 = 8 bytes.
		byte[] array = {	(byte) 'a', (byte)'b', (byte)'c'
						};
		
		// Two dot-only lines between text lines; this array is used further down, after the array7
		// case.
		byte[] array8 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10, 
				(byte) '.', (byte) 13, (byte) 10,
				(byte) '.', (byte) 13, (byte) 10,
				(byte) 'x', (byte) 'y', (byte) 'z'
		};
		

		
		MailMessage mail = new MailMessage(array);		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		
		mail.writeDotStuffed(baos);
		byte[] ret = baos.toByteArray();
		assertEquals(8, ret.length);
		assertTrue(Arrays.equals(new byte[]{'a', 'b', 'c',(byte) 13, (byte) 10, '.', (byte) 13, (byte) 10}, ret));

		
		// A line starting with ".efg" must come out as "..efg", and a final CRLF already present
		// is not doubled.
		byte[] array2 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10, 
				(byte) '.', (byte) 'e', (byte)'f', (byte)'g',
				(byte) 13, (byte) 10
		};
		
		MailMessage mail2 = new MailMessage(array2);		
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream(); 
		
		mail2.writeDotStuffed(baos2);
		byte[] ret2 = baos2.toByteArray();
		assertTrue(Arrays.equals(ret2,  new byte[]{'a', 'b', 'c',(byte) 13, (byte) 10, '.', (byte) '.', (byte)'e', (byte)'f', (byte)'g', (byte) 13, (byte) 10, '.', (byte) 13, (byte) 10}));		
		
		// No dots in data 
		byte[] array3 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10
		};
		MailMessage mail3 = new MailMessage(array3);		
		ByteArrayOutputStream baos3 = new ByteArrayOutputStream(); 
		mail3.writeDotStuffed(baos3);
		byte[] ret3 = baos3.toByteArray();
		assertTrue(Arrays.equals(ret3,  new byte[]{'a', 'b', 'c',(byte) 13, (byte) 10, '.',(byte) 13, (byte)10}));			
		

		// A lone '.' line at the end is stuffed to ".." and is not taken as the terminator, so a
		// fresh '.' line still follows.
		byte[] array4 = {'a', 'b', 'c', 
				(byte) 13, (byte) 10, 
				(byte) '.', (byte) 13, (byte) 10
		};
				
		MailMessage mail4 = new MailMessage(array4);
		ByteArrayOutputStream baos4 = new ByteArrayOutputStream(); 
		mail4.writeDotStuffed(baos4);
		byte[] ret4 = baos4.toByteArray();
		assertTrue(Arrays.equals(ret4,  new byte[]{	'a', 'b', 'c',(byte) 13, (byte) 10, 
						'.', (byte)'.', (byte) 13, (byte) 10,
						'.', (byte) 13, (byte) 10}));			
		
		
		
		
		// Same stuffing, but the last line "xyz" has no line end, so CRLF is inserted before the
		// terminator.
		byte[] array5 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10, 
				(byte) '.', (byte) 13, (byte) 10,
				(byte) 'x', (byte) 'y', (byte) 'z'};

		MailMessage mail5 = new MailMessage(array5);
		ByteArrayOutputStream baos5 = new ByteArrayOutputStream(); 
		mail5.writeDotStuffed(baos5);
		byte[] ret5 = baos5.toByteArray();
		assertTrue(Arrays.equals(ret5,  new byte[]{	'a', 'b', 'c',(byte) 13, (byte) 10, 
				'.', (byte)'.', (byte) 13, (byte) 10,
				'x', 'y', 'z',
				(byte) 13, (byte) 10, '.', (byte) 13, (byte) 10}));			
		
		// check single dot in  middle of a line
		byte[] array6 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) '.', (byte) 'x', (byte) 13, (byte)10, 
				(byte) 'x', (byte) 'y', (byte) 'z'
		};
		MailMessage mail6 = new MailMessage(array6);
		ByteArrayOutputStream baos6 = new ByteArrayOutputStream(); 
		mail6.writeDotStuffed(baos6);
		byte[] ret6 = baos6.toByteArray();
		assertTrue(Arrays.equals(ret6,  new byte[]{	'a', 'b', 'c',(byte) '.', (byte) 'x', (byte) 13, (byte) 10, 
				'x', 'y', 'z',
				(byte) 13, (byte) 10,
				'.', (byte) 13, (byte) 10
		}));			
		
		
		// single dot check 
		
		byte[] array7 = {	(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10, 
				(byte) '.', (byte) 13, (byte) 10,
				(byte) 'x', (byte) 'y', (byte) 'z'};

		MailMessage mail7 = new MailMessage(array7);
		ByteArrayOutputStream baos7 = new ByteArrayOutputStream(); 
		mail7.writeDotStuffed(baos7);
		byte[] ret7 = baos7.toByteArray();
		assertTrue(Arrays.equals(ret7,  new byte[]{	'a', 'b', 'c',(byte) 13, (byte) 10, 
				'.',(byte)'.', (byte) 13, (byte) 10,
				'x', 'y', 'z',
				(byte) 13, (byte) 10,
				(byte)'.', (byte) 13, (byte) 10
		}));			

		
		// Back-to-back dot lines are each stuffed on their own.
		MailMessage mail8 = new MailMessage(array8);
		ByteArrayOutputStream baos8 = new ByteArrayOutputStream(); 
		mail8.writeDotStuffed(baos8);
		byte[] ret8 = baos8.toByteArray();
		assertTrue(Arrays.equals(ret8,  new byte[]{	(byte) 'a', (byte)'b', (byte)'c',(byte) 13, (byte) 10, 
				(byte) '.', (byte)'.', (byte) 13, (byte) 10,
				(byte) '.', (byte)'.', (byte) 13, (byte) 10,
				(byte)'x', (byte)'y', (byte)'z',
				(byte) 13, (byte) 10, (byte)'.', (byte) 13, (byte) 10
		}));			

		

		// An empty line just before the end is kept, giving CRLF CRLF before the terminator.
		byte[] array9 = {(byte) 'a', (byte)'b', (byte)'c', 
				(byte) 13, (byte) 10,
				(byte) '.', (byte) 13, (byte) 10,
				(byte) '.', (byte) 13, (byte) 10,
				(byte)'x', (byte)'y', (byte)'z',
				(byte) 13, (byte) 10, (byte) 13, (byte) 10};
		
		MailMessage mail9 = new MailMessage(array9);
		ByteArrayOutputStream baos9 = new ByteArrayOutputStream(); 
		mail9.writeDotStuffed(baos9);
		byte[] ret9 = baos9.toByteArray();
		assertTrue(Arrays.equals(ret9,  new byte[]{
				(byte) 'a', (byte)'b', (byte)'c',(byte) 13, (byte) 10,
				(byte) '.', (byte)'.', (byte) 13, (byte) 10,
				(byte) '.', (byte)'.', (byte) 13, (byte) 10,
				(byte)'x', (byte)'y', (byte)'z',
				(byte) 13, (byte) 10, (byte) 13, (byte) 10, (byte) '.',(byte) 13, (byte) 10
		}));			
		
		// Bare LF line ends: each LF comes out as CRLF, and the stuffing rules apply exactly as
		// with CRLF input.
		byte[] array10 = {(byte) 'a', (byte)'b', (byte)'c',
				(byte) 10,
				(byte) '.',
				(byte) 10,
				(byte) '.',
				(byte) 10,
				(byte)'x', (byte)'y', (byte)'z',
				(byte) 10, (byte) 10};
		
		
		MailMessage mail10 = new MailMessage(array10);
		ByteArrayOutputStream baos10 = new ByteArrayOutputStream(); 
		mail10.writeDotStuffed(baos10);
		byte[] ret10 = baos10.toByteArray();
		assertTrue(Arrays.equals(ret10,  new byte[]{
				(byte) 'a', (byte)'b', (byte)'c',(byte) 13, (byte) 10,
				/* Dot 1 */ (byte) '.', (byte)'.', (byte) 13, (byte) 10,
				/* Dot 2 */ (byte) '.', (byte)'.', (byte) 13, (byte) 10,
				(byte)'x', (byte)'y', (byte)'z',
				/* CRLF, CRLF, terminating dot line */ (byte) 13, (byte) 10, (byte) 13, (byte) 10, (byte) '.',(byte) 13, (byte) 10
		}));			

		try {
			
			// f1 is read and f2 receives its dot-stuffed form.
			File f2 = new File(unnamed.G.L(""), unnamed.G.L(""));
			File f1 = new File(unnamed.G.L(""), unnamed.G.L(""));
			
			
			FileOutputStream fos = new FileOutputStream(f2); 
			
			// writeDotStuffed returns a long that must exceed the source file's length, since at
			// least the terminator line is added.
			long f = new MailMessage(f1).writeDotStuffed(fos);
			fos.close(); 
			
			assertTrue(f>f1.length());
			
		} catch (IOException e) {
			// This only prints the stack trace, so a missing or unreadable file does not fail this
			// test.
			e.printStackTrace();
		}
		
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	public void testFileRoundTrip(){
		
		try {
		MailMessage mm = new MailMessage (new File(dataDir,unnamed.G.L(""))); 
			
			String h = mm.getHeaderString();
			String tt = MailMessage.getHeaderValue(h, "");
			// Rewrites the header text with a prefixed value; the result must be non-null before
			// the second rewrite takes it as input.
			String rewritten = mm.rewriteHeaders(h, "", unnamed.G.L("")+tt, true);
			assertNotNull(rewritten);
			// A second rewrite runs on the output of the first, so both changes show in the
			// printed result.
			String result = mm.rewriteHeaders(rewritten, unnamed.G.L(""), unnamed.G.L(""), true);
			System.out.println(result);
			
			return;
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		} 
		
	}
	
}

/*
 * Checks RawMail.writeDotStuffed, which writes a message in SMTP DATA form. Taken together, the
 * byte cases fix these rules. A line that starts with a dot gets a second dot, and a dot elsewhere
 * is left alone. Bare LF line ends become CRLF. In every case the expected output ends with CRLF .
 * CRLF, and a CRLF is added first when the input does not end with one. The other tests read
 * messages from dataDir and exercise header editing through getFirstHeader, buildHeaderBlock and
 * setHeader.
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

public class SmtpDotStuffingTest extends TestCase {
	File dataDir = new File(StringDecoder.xor_decode(""));

	public void testDotStuffing () {
		// A dot is indicated by 46 in decimal or 2e in hexadecimal. 		
		byte[] bytes, expectedBytes;
		int dot = 46;
		int cr = 13;
		int lf = 10;
		{
			// any text with no dot in it. Dot stuffing does not happen
			bytes = new byte[] {'a', 'b', 'c'};
			// abc has no line end, so CRLF is added before the dot line: 3 + 2 + 3 = 8 bytes.
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertEquals ( 8, b.length);
			assertTrue (Arrays.equals(expectedBytes, b));
		}
		
		{
			// The dot that opens the second line is doubled; the input already ends in CRLF, so
			// only the dot line follows it.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, 'e', 'f', 'g', (byte)cr, (byte)lf};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, 'e', 'f', 'g', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}
		{
			// The trailing CRLF is kept once and not repeated before the terminator.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}		
		{
			// A line holding only a dot would read as end of data, so it is sent as two dots.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}				
		{
			// xyz has no final line end, so CRLF is added before the terminator.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z'};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}					

		{
			// The dot sits mid-line after abc, so no dot is added.
			bytes = new byte[] {'a', 'b', 'c', (byte)dot, 'x', (byte)cr, (byte)lf, 'x', 'y', 'z'};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)dot, 'x', (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}
		 
		// Should have .. .\n on second line
		{
			// Same input and expectation as the case two blocks above.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z'};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}		
		
		// Should have two lines each with .. inserted at start
		{
			// Two consecutive dot-only lines are each stuffed on their own.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z'};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}				

		// Should have two lines each with .. inserted at start 
		{
			// The empty line before the end is kept, giving CRLF CRLF before the terminator.
			bytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)cr, (byte)lf };
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}	
		
		{
			// Same lines as the case above but with bare LF ends; each LF becomes CRLF, so the
			// expected bytes are identical to that case.
			bytes = new byte[] {'a', 'b', 'c', (byte)lf, (byte)dot, (byte)lf, (byte)dot, (byte)lf, 'x', 'y', 'z', (byte)lf, (byte)lf};
			expectedBytes = new byte[] {'a', 'b', 'c', (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, (byte)dot, (byte)dot, (byte)cr, (byte)lf, 'x', 'y', 'z', (byte)cr, (byte)lf, (byte)cr, (byte)lf, (byte)dot, (byte)cr, (byte)lf};
			
			RawMail q = new RawMail(bytes);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			q.writeDotStuffed(baos);
			byte[] b = baos.toByteArray();
			assertTrue (Arrays.equals(expectedBytes, b));
		}			
		
		try {
			File file = new File(StringDecoder.xor_decode(""), StringDecoder.xor_decode(""));
			File testRsrc = new File(StringDecoder.xor_decode(""), StringDecoder.xor_decode(""));
			FileOutputStream fos = new FileOutputStream (file);
			RawMail q = new RawMail(testRsrc);
			// Every case above adds at least the three-byte terminator, so the returned byte count
			// must exceed the source file length.
			long count = q.writeDotStuffed(fos);
			fos.close();
			assertTrue(count > testRsrc.length());
		}catch ( IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Reads a stored message, passes its first header value with a prefix to buildHeaderBlock,
	 * then builds a second block from that text; only a non-null result is asserted, and the final
	 * text is printed.
	 */
	public void testFileRoundTrip() {
		File file = new File(dataDir,  StringDecoder.xor_decode(""));
		try {
			RawMail q = new RawMail (file);
			// Add first header
			String text = q.getText();
			String hdr = RawMail.getFirstHeader(text, "");
			text = q.buildHeaderBlock(text, "", StringDecoder.xor_decode("") + hdr, true);
			assertNotNull(text);
			
			String mime = text;
			mime = q.buildHeaderBlock(mime, StringDecoder.xor_decode(""), StringDecoder.xor_decode(""), true);
			System.out.println(mime);
			return;
			
		} catch (FileNotFoundException e) {
			// A missing file or a read error fails the test with the exception message.
			fail ( e.getMessage());
		} catch ( IOException e) {
			fail ( e.getMessage());
		}
	}
	
	public void testEncodedFile() {
		File file = new File(dataDir,  StringDecoder.xor_decode(""));
		try {
			RawMail q = new RawMail (file);
			String text = q.getText();
			String hdr = RawMail.getFirstHeader(text, "");
			// setHeader is expected to report success with true; the changed message text is then
			// printed through getText.
			assertTrue(q.setHeader("", StringDecoder.xor_decode("") + hdr, true));
			System.out.println(q.getText());
		}catch ( IOException ioe){
			fail ( ioe.getMessage());
		}
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();		
	}

}

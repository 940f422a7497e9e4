/*
 * Exercises the header editing of EmailBodyBytes and its SMTP dot-terminating writer. The header
 * tests load header1.txt, prefix the Subject value and write it back, once through the
 * replaceHeader form that returns a string and once through the instance form that returns a
 * boolean. The dot tests feed small byte arrays to getDotTerminateBytes and compare the output
 * byte for byte, then run one real file through it.
 */
package com.velronia.commons.net.mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

/**
 * The test cases reside in a folder named 'TestData'.
 */
public class TestEmailBodyBytes extends TestCase {

	/**
	 * Resolved against the working directory, so the tests must run from the folder that contains
	 * TestData.
	 */
	File testFolder = new File("TestData");

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testReplaceHeader() {

		try {
			EmailBodyBytes ebb = new EmailBodyBytes(new File(testFolder, "header1.txt"));

			String input = ebb.getMessageHeader();
			String subject = EmailBodyBytes.getOneHeaderValue(input, "Subject");
			subject = "[EXTERNAL EMAIL USE CAUTION] " + subject;
			// This form takes the header text explicitly and returns the edited text, which the
			// next call chains on.
			String output = ebb.replaceHeader(input, "Subject", subject, true);
			assertNotNull(output);

			// Chains on the previous output and asks for a header named Alex; only the printed
			// result shows its effect.
			output = ebb.replaceHeader(output, "Alex", "Doe", true);
			System.out.println(output);

		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}
	
	public void testReplaceHeader2() {

		try {
			EmailBodyBytes ebb = new EmailBodyBytes(new File(testFolder, "header1.txt"));

			String input = ebb.getMessageHeader();
			String subject = EmailBodyBytes.getOneHeaderValue(input, "Subject");
			subject = "[EXTERNAL EMAIL USE CAUTION] " + subject;
			// This overload works on the header held by ebb and reports success; the header is
			// read back and printed below.
			assertTrue(ebb.replaceHeader("Subject", subject, true));

			System.out.println(ebb.getMessageHeader());

		} catch (IOException e) {
			fail(e.getMessage());
		}
	}	

	public void testGetDotTerminateBytes() {

		final byte DOT = (byte) '.';
		final byte CR = (byte) '\r';
		final byte LF = (byte) '\n';

		byte[] input = { (byte) 'a', (byte) 'b', (byte) 'c' };
		// Input with no trailing line break gains CRLF before the terminating dot line: 3 bytes
		// in, 3 + 2 + 3 = 8 out.
		byte[] expected = { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF };

		EmailBodyBytes gPig = new EmailBodyBytes(input);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		gPig.getDotTerminateBytes(output);

		byte[] results = output.toByteArray();
		assertEquals(8, results.length);
		assertTrue(Arrays.equals(expected, results));

		// dot inside
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, (byte) 'e', (byte) 'f', (byte) 'g', CR, LF };
		// A line that begins with a dot gets a second dot, so the SMTP receiver strips one and
		// does not read it as the end of data.
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, (byte) 'e', (byte) 'f', (byte) 'g', CR, LF,
				DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		// Input that already ends in CRLF gets no extra CRLF, only the dot line, which gives the
		// same output as the first case.
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF }; // No dot at the end
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF }; // Dot dot at the end
		// A lone dot line is doubled to two dots, so only the appended final dot line ends the
		// message.
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		// dot in the middle
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF, (byte) 'x', (byte) 'y', (byte) 'z' };
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, (byte) 'x', (byte) 'y', (byte) 'z',
				CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		// dot in middle of a line
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', DOT, (byte) 'x', CR, LF, (byte) 'x', (byte) 'y', (byte) 'z' };
		// A dot that is not at the start of a line is left alone.
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', DOT, (byte) 'x', CR, LF, (byte) 'x', (byte) 'y', (byte) 'z',
				CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		// Repeats the dot-in-the-middle case with identical input and output.
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF, (byte) 'x', (byte) 'y', (byte) 'z' };
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, (byte) 'x', (byte) 'y', (byte) 'z',
				CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF, DOT, CR, LF, (byte) 'x', (byte) 'y',
				(byte) 'z' };
		// Two dot lines in a row are each doubled separately.
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, (byte) 'x',
				(byte) 'y', (byte) 'z', CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, CR, LF, DOT, CR, LF, (byte) 'x', (byte) 'y',
				(byte) 'z', CR, LF, CR, LF }; // dot poses as CRLF
		// A trailing blank line (CRLF CRLF) is kept as it is before the terminator.
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, (byte) 'x',
				(byte) 'y', (byte) 'z', CR, LF, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		// Bare LF line endings are rewritten to CRLF, so this LF-only input produces exactly the
		// same bytes as the previous CRLF case.
		input = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', LF, DOT, LF, DOT, LF, (byte) 'x', (byte) 'y', (byte) 'z', LF,
				LF }; // dot poses as CRLF
		expected = new byte[] { (byte) 'a', (byte) 'b', (byte) 'c', CR, LF, DOT, DOT, CR, LF, DOT, DOT, CR, LF, (byte) 'x',
				(byte) 'y', (byte) 'z', CR, LF, CR, LF, DOT, CR, LF };
		output = new ByteArrayOutputStream();
		new EmailBodyBytes(input).getDotTerminateBytes(output);
		results = output.toByteArray();
		assertTrue(Arrays.equals(expected, results));

		try {
			File fout = new File("TestData", "testWdot.eml");
			File f = new File("TestData", "test.eml");

			FileOutputStream fos = new FileOutputStream(fout);
			// Returns the count of bytes written, which must exceed the source length because at
			// least the final dot line is added.
			long bytesWritten = new EmailBodyBytes(f).getDotTerminateBytes(fos);
			fos.close();
			assertTrue(bytesWritten > f.length());
		} catch (IOException e) {
			// Failures here are only printed, so a missing test.eml does not fail the test.
			e.printStackTrace();
		}
	}

}

package com.velronia.commons.app;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * Copies each sample file from TestData, splits the copy into 50 MB parts, then stitches the parts
 * back and compares the MD5 of the result with the source file.
 */
public class FileBreakerTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFileBreaker() {
		String tFileName;
		long actual, expected;
		File input2, input = null;
		//
		long MB50 = 52428800L;
		//
		// Test for 100 MB
		//
		tFileName = "100MB.dat";
		// The source file is never split; Stitched.dat is the working copy, so the source stays an
		// unchanged reference for the size and MD5 checks.
		input = new File("TestData", tFileName);
		input2 = new File("TestData", "Stitched.dat");
		try {
			TGlob.fileCopy(input, input2);
		} catch (IOException e1) {
			this.fail(e1.getMessage());
		}
		// 52428800 is 50 * 1024 * 1024. The test expects a 100 MB file to split into exactly 2
		// full parts.
		FileBreaker fb = new FileBreaker(input2, MB50, false);
		// Make sure we get correct expected parts
		assertEquals(2, fb.getTotalParts());
		assertEquals(MB50, fb.getCurrentPartSize());
		//
		fb.currentPartNumber = 2;
		// Part numbers are set 1-based here: 2 is the last of two parts, and an even split leaves
		// it full size.
		expected = MB50;
		actual = fb.getCurrentPartSize();
		assertEquals(expected, actual);
		//
		fb = new FileBreaker(input2, MB50, false);
		//
		int totalParts = fb.getTotalParts();
		// A new FileBreaker is built above so reading starts from the first part again after
		// currentPartNumber was set by hand. Summing the part lengths shows that no bytes were
		// lost or repeated.
		long stichedSize = 0;
		for (int i = 0; i < totalParts; i++) {
			File onePart;
			try {
				onePart = fb.getNextPart();
				stichedSize += onePart.length();
				// The parts must still exist when stitchParts runs below, so they are only marked
				// for deletion at JVM exit.
				onePart.deleteOnExit(); // deleting on the exit
			} catch (VelroniaException e) {
				e.printStackTrace();
				this.fail(e.getMessage());
			}
			//
		}
		// Verify the size
		assertEquals(input.length(), stichedSize);
		try {
			// stitch it
			if (input2.exists()) {
				// The copy is removed so that the MD5 match can only come from a file rebuilt by
				// stitchParts.
				input2.delete();
			}
			fb = new FileBreaker(input2);
			fb.stitchParts();
			// match the MD5's of the original and stitched file
			assertEquals(DigestUtils.getMD5ForAFile(input), DigestUtils.getMD5ForAFile(input2));
			// The original file should be same as the stitched one
			// Delete the stitched file
			input2.delete();
		} catch (VelroniaException e) {
			this.fail(e.getMessage());
		}
		//
		// Test for 250 MB
		//
		tFileName = "250MB.dat";
		input = new File("TestData", tFileName);
		try {
			TGlob.fileCopy(input, input2);
		} catch (IOException e1) {
			this.fail(e1.getMessage());
		}
			fb = new FileBreaker(input2, MB50, false);
			// Make sure we get 6 parts for 250 MB file
			assertEquals(6, fb.getTotalParts());
			assertEquals(MB50, fb.getCurrentPartSize());
			//
			fb.currentPartNumber = 6;
			// Six parts means five full parts plus a remainder. The last part holds the file
			// length minus 5 * 52428800 bytes.
			expected = input2.length() - (MB50 * 5);
			actual = fb.getCurrentPartSize();
			assertEquals(expected, actual);
			//
			fb = new FileBreaker(input2, MB50, false);
			//
			totalParts = fb.getTotalParts();
			stichedSize = 0;
			for (int i = 0; i < totalParts; i++) {
				File onePart;
				try {
					onePart = fb.getNextPart();
					stichedSize += onePart.length();
					onePart.deleteOnExit(); // deleting on the exit
				} catch (VelroniaException e) {
					e.printStackTrace();
					this.fail(e.getMessage());
				}
				//
			}
			// Verify the size
			assertEquals(input.length(), stichedSize);
			input2 = new File("TestData", "Stitched.dat");
			try {
				// stitch it
				if (input2.exists()) {
					input2.delete();
				}
				fb = new FileBreaker(input2);
				fb.stitchParts();
				// match the MD5's of the original and stitched file
				assertEquals(DigestUtils.getMD5ForAFile(input), DigestUtils.getMD5ForAFile(input2));
				// The original file should be same as the stitched one
				// Delete the stitched file
				input2.delete();
			} catch (VelroniaException e) {
				this.fail(e.getMessage());
			}
	}
}

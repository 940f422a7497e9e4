/*
 * Tests for FileCipher: a stream round trip over a data file, a byte-array round trip, decrypting
 * one file twice, in-place encryption and decryption with status codes, URL encoding and token
 * decryption. Most tests catch their checked exceptions and print the stack trace, so an I/O or
 * cipher failure there does not fail the test; testFileOperations instead turns any exception into
 * a failure.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Testbed for exploring compression and its impact on sizes.
 */

public class CompressionRoundTripTest  extends TestCase {

	public void testCompressionRoundTrip() {
	
		try {
			File datFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			
			String data = IoUtil.readFile(datFile);
			
			String key = "";
			
			/* test with stream */
			ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
			FileCipher cipher = new FileCipher(true);
			// The encrypting stream wraps cipherText, so everything written to it ends up in that
			// in-memory buffer.
			OutputStream enryptionStream = cipher.encryptingOutputStream(cipherText, key);
			
			enryptionStream.write(data.getBytes(StandardCharsets.UTF_8) );
			
			// The stream is closed before cipherText is read, so compressedData holds everything
			// written up to the close.
			enryptionStream.close();
			
			 byte [] compressedData = cipherText.toByteArray();

			ByteArrayInputStream inputStream = new ByteArrayInputStream(compressedData);

			// A fresh FileCipher decrypts, so the round trip does not depend on state left in the
			// encrypting instance.
			cipher = new FileCipher(true);
			InputStream decryptingStream = cipher.decryptingInputStream(inputStream, key);

			String s = IoUtil.readStream(decryptingStream);

			assertEquals(data, s );

			// Prints the plain length next to the encrypted length to compare sizes.
			System.out.println(StringDecoder.decode("")  + data.length() + StringDecoder.decode("") +  compressedData.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testByteRoundTrip() {
	String key = StringDecoder.decode("");
	String token = StringDecoder.decode("");
	try {
		// The static helpers are checked both ways: the decrypted bytes, turned back into a
		// String, must equal the expected text.
		byte [] enc = FileCipher.encryptBytes(token.getBytes(), key);
		byte [] dec = FileCipher.decryptBytes(enc, key);
		String b = new String(dec);
		assertEquals(StringDecoder.decode(""), b);
		System.out.println(StringDecoder.decode("")  + token.getBytes().length + StringDecoder.decode("") +  enc.length);
	} catch (VelroniaException e) {
		e.printStackTrace();
	}
}
	/**
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	/**
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Decrypts the same file twice; the second attempt is expected to fail.
	 */
	public void testErrorHandling() {
		String fileName = StringDecoder.decode("");
		File inFile = new File(fileName);
		FileCipher cipher = new FileCipher();
		String result;
		try {
			// The first decryption must succeed and its text must contain the expected marker.
			result = cipher.decryptFileToString(inFile, StringDecoder.decode(""));
			assertTrue(result.contains(StringDecoder.decode("")));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		try {
			cipher.decryptFileToString(inFile, StringDecoder.decode(""));
			// fail is reached only if the second decryption returns normally instead of throwing
			// VelroniaException.
			fail(StringDecoder.decode(""));
		} catch (VelroniaException e1) {
			System.out.println(e1.getMessage());
		}
	}

	/**
	 * Encrypts and decrypts files in place and checks the returned status
	 * codes, the file status and that the original file is unchanged afterwards.
	 */
	public void testFileOperations() {

		File f1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File f0 = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		File f2 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File f3 = new File(StringDecoder.decode(""), StringDecoder.decode(""));

		try {
			/* ----------------------------------------------------------------------------------------
			 *  compare some variables
			 * ----------------------------------------------------------------------------------------
			 */
			long time1 = f1.lastModified();
			// The size and hash of f1 are recorded before anything changes, so the end of the test
			// can show that encrypting then decrypting in place restores f1 exactly.
			long size1 = f1.length();
			String hashvalue1 = HashUtil.hashFileTimed(f1);
			
			FileInfoReport.createChecker();
			// Each scratch file is deleted and written again, so every run starts from the same
			// content.
			if (f2.exists()) {
				f2.delete();
			}
			IoUtil.writeText(f2, StringDecoder.decode(""));
			if (f3.exists()) {
				f3.delete();
			}
			IoUtil.writeText(f3, StringDecoder.decode(""));

			String tmpDir = System.getProperty(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + tmpDir);
			long size2 = f2.length();

			// f2 is encrypted by a FileCipher(true) and decrypted by a FileCipher(), then the
			// roles swap at the next pair, so each constructor form must read the other's output;
			// each call is expected to return 1.
			FileCipher np1 = new FileCipher(true);
			assertEquals(1, np1.encryptFile(f2, StringDecoder.decode("")));
			FileCipher np2 = new FileCipher();
			assertEquals(1, np2.decryptInPlace(f2, StringDecoder.decode("")));

			// Decrypting in place must restore the size recorded before encryption.
			assertEquals(size2, f2.length());

			FileCipher np3 = new FileCipher();
			assertEquals(1, np3.encryptFile(f2, StringDecoder.decode("")));
			FileCipher np4 = new FileCipher(true);
			assertEquals(1, np4.decryptInPlace(f2, StringDecoder.decode("")));
			assertEquals(size2, f2.length());

		FileCipher np5 = new FileCipher();
		assertEquals(1, np5.encryptFile(f3, ""));

		/* ----------------------------------------------------------------------------------------
		 *  use a new instance of FileCipher
		 * ----------------------------------------------------------------------------------------
		 */
		FileCipher cipher1 = new FileCipher();
		// np6 and cipher1 are the same instance, so the status checks and the later decryptions
		// share one object.
		FileCipher np6 = cipher1;
		assertEquals(1,
				np6.encryptFile(f1, ""));
			// f1 is expected to report status 1 for the key it was encrypted with, 2 for the other
			// key, and f0 is expected to report 0.
			assertEquals(1, np6.getFileStatus(f1, ""));
			assertEquals(2, np6.getFileStatus(f1, StringDecoder.decode("")));
			assertEquals(0, np6.getFileStatus(f0, StringDecoder.decode("")));

			// getEncryptionStatus needs no key: 1 for the encrypted f1, 0 for f0.
			assertEquals(1, np6.getEncryptionStatus(f1));
			assertEquals(0, np6.getEncryptionStatus(f0));

			/* key is wrong */
			assertEquals(-4,
					cipher1.decryptInPlace(f1, StringDecoder.decode("")));

			/* decrypt */
		assertEquals(1,
				cipher1.decryptInPlace(f1, ""));

			// The in-place round trip must also bring back the original modification time, not
			// only the size.
			assertEquals(time1, f1.lastModified());
			assertEquals(size1, f1.length());

			String hashvalue2 = HashUtil.hashFileTimed(f1);
			// Equal hashes show the content itself came back byte for byte.
			assertEquals(hashvalue1, hashvalue2);
		} catch (Exception e) {
			// Unlike the other tests, any exception here fails the test with its message.
			fail(e.getMessage());
		}
	}

	public void testEncodeString() {
		String value = StringDecoder.decode("");
		String encodedValue = FileCipher.encodeForUrl(value);
		// encodeForUrl must turn the input into exactly the expected encoded string.
		assertEquals(StringDecoder.decode(""), encodedValue);
	}

	public void testDecode() {
		String value = StringDecoder.decode("");
		try {
			// A VelroniaException from decryptToken is printed instead of failing the test.
			assertEquals("", FileCipher.decryptToken(value));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	}

}

/*
 * Round-trip tests for AesEncrypter over streams, URL strings, byte arrays and files, each
 * checking that decryption gives back the original input. Tests read fixtures under TestData
 * relative to the working directory, and testEncryptFile rewrites files there in place, so they
 * depend on those files existing and on where the run starts.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileIOFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;

public class AesEncrypterTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testWrapOutputStreamForEncryption() {
		
		try {
			
			String pwd = "ILoveExampleCo";
			String inputStr = TGlob.getFileContents(new File("TestData", "25MB.txt"));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The stream is closed before baos is read so that anything the wrapper still holds is
			// written out; the decrypt below needs the full ciphertext.
			OutputStream secretOS = new AesEncrypter(true).wrapOutputStreamForEncryption(baos, pwd);
			secretOS.write(inputStr.getBytes(StandardCharsets.UTF_8));
			secretOS.close();

			byte[] encrypted = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);
			
			// A fresh instance decrypts with the same password, so the round trip depends only on
			// the password and the bytes, not on state in the encrypting instance.
			InputStream clearOS = new AesEncrypter(true).wrapInputStreamForDecryption(bais, pwd);
			String actual = TGlob.inputStreamToStr(clearOS);
			assertEquals(inputStr, actual);
			
			System.out.println("Clear length: " + inputStr.length() + ", encrypted length: " + encrypted.length);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void testEncryptForUrl() {

		String input = "HelloWorld";
		String actual = AesEncrypter.encryptForUrl(input);
		// Because the expected value is a fixed literal, encryptForUrl must give the same output
		// for the same input on every run; decryptPassword must then accept this URL form.
		String expected = "l3Ex7s2rBKW%2B5qJArErywNx6N5mBieOkaTDF7Sze6Us%3D__V2P.";
		assertEquals(expected, actual);
		try {
			assertEquals(input, AesEncrypter.decryptPassword(actual));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	}
	
	public void testEncryptPassword() {

		String input = "5nGpxoN2J2DKO+FAoFaUIw==__V2P.";
		try {
			String actual = AesEncrypter.decryptPassword(input);
			String expected = "password";
			assertEquals(expected, actual);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	}
	
	
	public void testEncryptBytes() {
		
		String key = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String input = "My secret message";
		
		try {
			
			// getBytes() and new String() both use the platform default charset, which round-trips
			// this ASCII text; the printed lengths show how far the 17-byte message grows.
			byte[] original = input.getBytes();
			byte[] encrypted = AesEncrypter.encryptBytes(original, key);
			byte[] decrypted = AesEncrypter.decryptBytes(encrypted, key);
			
			String actual = new String(decrypted);
			String expected = "My secret message";
			
			assertEquals(expected, actual);

			System.out.println("Clean length: " + original.length + ", Encrypted length: " + encrypted.length);
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
	
	
	public void testReadEncryptedFile() {
		
		File input = new File("TestData\\EncryptedFile.txt");
		AesEncrypter worker = new AesEncrypter();
		
		try {
			String text = worker.readEncryptedFile(input, "WeLoveExampleCo");
			assertTrue(text.contains("ExampleAppIsTheBestProduct"));
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		// A password that differs by one trailing character must throw VelroniaException.
		// Reaching fail() means the wrong password was accepted.
		try {
			worker.readEncryptedFile(input, "WeLoveExampleCoX");
			fail("Password was incorrect");
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	
	public void testEncryptFile() {
		
		File testFile = new File("TestData", "encTest.png");
		File testFile2 = new File("TestData", "countries.sdf");
		
		File helloFile = new File("TestData", "hello.txt");
		File helloFile2 = new File("TestData", "hello2.txt");
		
		try {
			
			// Timestamp, length and MD5 are taken before any change, so after encrypt then decrypt
			// the file must be restored exactly, modified time included.
			long originalLMD = testFile.lastModified();
			long originalLength = testFile.length();
			String orgMd5 = DigestUtils.getMD5ForAFile(testFile);
			
			FileIOFactory.createFileIO();
			
			if (helloFile.exists()) {
				helloFile.delete();
			}
			TGlob.saveToFile(helloFile, "Hello");
			
			if (helloFile2.exists()) {
				helloFile2.delete();
			}
			TGlob.saveToFile(helloFile2, "Hello");
			
			System.out.println("Using java: " + System.getProperty("java.runtime.version"));
			
			long helloLength = helloFile.length();
			
			// Instances built with and without the true argument alternate between encrypt and
			// decrypt, so a file written by either form must be readable by the other.
			AesEncrypter worker = new AesEncrypter(true);
			int answer = worker.encryptFile(helloFile, "my_super_secret_keyxxxxxxxxxxxxxxxxxxx");
			assertEquals(1, answer);

			worker = new AesEncrypter();
			answer = worker.decryptFile(helloFile, "my_super_secret_keyxxxxxxxxxxxxxxxxxxx");
			assertEquals(1, answer);
			assertEquals(helloLength, helloFile.length());

			worker = new AesEncrypter();
			answer = worker.encryptFile(helloFile, "my_super_secret_keyxxxxxxxxxxxxxxxxxxx");
			assertEquals(1, answer);

			worker = new AesEncrypter(true);
			answer = worker.decryptFile(helloFile, "my_super_secret_keyxxxxxxxxxxxxxxxxxxx");
			assertEquals(1, answer);
			assertEquals(helloLength, helloFile.length());

			
			worker = new AesEncrypter();
			answer = worker.encryptFile(helloFile2, "password");
			assertEquals(1, answer);

			worker = new AesEncrypter();
			answer = worker.encryptFile(testFile, "password");
			assertEquals(1, answer);

			// Expected results: 1 when the file is encrypted with the given password, 2 when it is
			// encrypted with another one, 0 for a file never encrypted; the one-argument form
			// returns only 1 or 0.
			answer = worker.isFileEncrypted(testFile, "password");
			assertEquals(1, answer);

			answer = worker.isFileEncrypted(testFile, "password2");
			assertEquals(2, answer);

			answer = worker.isFileEncrypted(testFile2, "password2");
			assertEquals(0, answer);

			answer = worker.isFileEncrypted(testFile);
			assertEquals(1, answer);
			
			answer = worker.isFileEncrypted(testFile2);
			assertEquals(0, answer);
			
			// A wrong password makes decryptFile return -4 rather than throw, and leaves the file
			// decryptable with the right password on the next call.
			answer = worker.decryptFile(testFile, "invalidpwd");
			assertEquals(-4, answer);
			
			answer = worker.decryptFile(testFile, "password");
			assertEquals(1, answer);
			
			// Make sure the last modified date and file length remain unchanged
			assertEquals(originalLMD, testFile.lastModified());
			assertEquals(originalLength, testFile.length());
			String newMd5 = DigestUtils.getMD5ForAFile(testFile);
			assertEquals(orgMd5, newMd5);
			
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}
	
	
}

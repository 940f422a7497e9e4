/*
 * JUnit 3 tests for AesFileCipher and Hashes: encrypting and decrypting a file in place with
 * status checks, byte and string round trips, streaming through encrypting and decrypting
 * wrappers, and rejection of a wrong iv. Files are built from fixed directory and name strings, so
 * the tests need those files on the test host, and several tests write to or alter them.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import junit.framework.TestCase;

public class CryptoUtilTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFileChecksum() {
		File fileToEncrypt = new File( unnamed.h.k(""), unnamed.h.k("") );
		File fileNotToUse = new File( unnamed.h.k(""), unnamed.h.k("") );
		File fileToEncrypt2 = new File( unnamed.h.k(""), unnamed.h.k("") );
		File fileToEncrypt3 = new File( unnamed.h.k(""), unnamed.h.k("") );
		
		try {
			// Timestamp, size and hash are taken before any cipher call so the end of the test can
			// prove that decryption restores the file exactly, modification time included.
			long orig = fileToEncrypt.lastModified();
			long origFileSize = fileToEncrypt.length();
			String fileToEncryptChkSum = Hashes.hashFile(fileToEncrypt);
			FileInfoTool.createDefault();

			// Deleting and then saving gives each run a fresh file whose length becomes fsize, the
			// size that each later decrypt must restore.
			if( fileToEncrypt2.exists()) fileToEncrypt2.delete();
			TGlob.saveToFile( fileToEncrypt2,unnamed.h.k(""));
			if( fileToEncrypt3.exists()) fileToEncrypt3.delete();
			TGlob.saveToFile( fileToEncrypt3,unnamed.h.k(""));

			System.out.println( unnamed.h.k("")+System.getProperty(unnamed.h.k("")) );

			long fsize = fileToEncrypt2.length();
			// Each encrypt and decrypt pair mixes an instance built with true and one built
			// without it, in both orders, so a file encrypted by one kind must decrypt with the
			// other.
			AesFileCipher c2 = new AesFileCipher( true );
			assertEquals( 1, c2.encryptFile( fileToEncrypt2, unnamed.h.k("")) );
			c2 = new AesFileCipher();
			assertEquals( 1, c2.decryptFile( fileToEncrypt2, unnamed.h.k("") ));
			assertEquals( fsize, fileToEncrypt2.length() );
			c2 = new AesFileCipher();
			assertEquals( 1, c2.encryptFile( fileToEncrypt2, unnamed.h.k("")) );
			c2 = new AesFileCipher( true );
			assertEquals( 1, c2.decryptFile( fileToEncrypt2, unnamed.h.k("")) );
			assertEquals( fsize, fileToEncrypt2.length() );

			c2 = new AesFileCipher();
			assertEquals( 1, c2.encryptFile( fileToEncrypt3, "") );
			
			AesFileCipher cu = new AesFileCipher();

			// Encrypt
			assertEquals( 1, cu.encryptFile( fileToEncrypt, "" ));
			// checkFileStatus must give 1 with the key used to encrypt, 2 with another key and 0
			// for the untouched file; getFileStatus needs no key and gives 1 and 0.
			assertEquals( 1, cu.checkFileStatus( fileToEncrypt, ""));
			assertEquals( 2, cu.checkFileStatus( fileToEncrypt, unnamed.h.k("") ));
			assertEquals( 0, cu.checkFileStatus( fileNotToUse, unnamed.h.k("")));
			assertEquals( 1, cu.getFileStatus( fileToEncrypt ));
			assertEquals( 0, cu.getFileStatus( fileNotToUse ));

			// A wrong key must give -4 and leave the file encrypted, which is why the decrypt
			// right after, with the right key, still returns 1.
			assertEquals( -4, cu.decryptFile( fileToEncrypt, unnamed.h.k("") ));
			assertEquals( 1, cu.decryptFile( fileToEncrypt, "" ));
			
			assertEquals( orig, fileToEncrypt.lastModified());
			assertEquals( origFileSize, fileToEncrypt.length());
			assertEquals( fileToEncryptChkSum, Hashes.hashFile(fileToEncrypt));

		} catch (Exception e) {
			fail( e.getMessage() );
		}
	}

	public void testCipherRoundTrip() {
		String key = unnamed.h.k("");
		String origMsg = unnamed.h.k("");
		try {
			// getBytes and new String both use the platform default charset, and the printed
			// lengths show how many bytes encryption adds.
			byte[] origBytes = origMsg.getBytes();
			byte[] encrypted = AesFileCipher.encryptBytes( origBytes, key );
			byte[] decrypted = AesFileCipher.decryptBytes( encrypted, key );
			String newMes = new String( decrypted );
			assertEquals( unnamed.h.k(""), newMes);
			System.out.println( unnamed.h.k("") + origBytes.length + unnamed.h.k("")
					+ encrypted.length );
		} catch( VelroniaException e ) {
			fail( e.getMessage() );
		}
		
	}

	public void testStringEncoding() {
		String		pwd = "";
		String		original = "";
		
		// The assertion against a constant requires urlEncryptString to give the same output each
		// time for the same input; a VelroniaException is only printed, so it does not fail the
		// test.
		String		encoded = AesFileCipher.urlEncryptString( original );
		assertEquals( unnamed.h.k(""), encoded);

		try {
			String decrypted = AesFileCipher.decryptWithSuffix(encoded);
			assertEquals( pwd, decrypted );
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	
	}
	
	
	public void testEmptyEncoding() {
		String		garbage = unnamed.h.k("");
		
		try {
			// An exception from decryptWithSuffix is only printed, so this test fails only when a
			// returned value differs from the expected one.
			String decrypted = AesFileCipher.decryptWithSuffix(garbage);
			assertEquals( "", decrypted );
		} catch (VelroniaException e) {
			e.printStackTrace();
		}

	}
	

	/**
	 *	Verifies that the channel of encrypting and decrypting returns the original string. 
	 */

	public void testStreamCompression() {
		try {
			String		iv = "";
			File f = new File( unnamed.h.k(""), unnamed.h.k(""));
			String		original = TGlob.getFileContents(f);
			
			// Encrypt the contents into an in-memory buffer
			ByteArrayOutputStream	baos = new ByteArrayOutputStream();
			// Both sides use the true flag and the same iv, and outEnc is closed before
			// toByteArray so any output still buffered in the wrapper reaches baos.
			AesFileCipher	ce = new AesFileCipher( true );
			OutputStream 			outEnc = ce.getEncryptingOutputStream( baos, iv );;
			outEnc.write(original.getBytes(StandardCharsets.UTF_8));
			outEnc.close();

			byte[]					bytes = baos.toByteArray();
						
			// Verify that this method can decrypt the data
			InputStream		in = new ByteArrayInputStream(bytes);
			AesFileCipher	cd = new AesFileCipher( true );
			InputStream		inEnc = cd.getDecryptingStream( in, iv );
			String			verify = TGlob.inputStreamToStr( inEnc );
			assertEquals( original, verify );
			System.out.println( unnamed.h.k("") + original.length()+unnamed.h.k("")+bytes.length);
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
	
    public void testInvalidInput() {
		File			f = new File( unnamed.h.k("") );    	
		String			cipher = null, iv = unnamed.h.k("");
		AesFileCipher	cu = new AesFileCipher();

		try {		
			// The first iv must decrypt the file to text holding a marker; the second iv must
			// throw VelroniaException, and reaching fail means it did not.
			cipher = cu.decryptFileToString( f, iv );
			assertTrue( cipher.contains(unnamed.h.k("")));
		} catch( VelroniaException se ) {
			se.printStackTrace();
		}

		try {
			cu.decryptFileToString( f, unnamed.h.k(""));
			fail(unnamed.h.k(""))	;
			
		} catch( VelroniaException se ) {
			System.out.println( se.getMessage() ); 
		}
    }

}

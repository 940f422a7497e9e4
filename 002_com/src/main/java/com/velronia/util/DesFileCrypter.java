/*
 * Encrypts and decrypts byte streams and Base64 strings with a pair of ciphers that a constructor
 * sets up once, either from a pass phrase through password-based key derivation or from a given
 * secret key with an IV parameter. The command-line main parses option pairs and then does one of
 * two things. It either writes a fresh DES key file through generateKeyFile, or it has
 * processFiles load a key file and hand the key bytes to cryptFile. cryptFile builds an instance
 * from those bytes and streams the source file through encryptStream or decryptStream into the
 * target. Each instance reuses one buffer for all stream calls, so one instance should not run two
 * stream calls at the same time.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

public class DesFileCrypter {

	/**
	 * Set in encrypt mode by either constructor, and used by encryptStream and encryptString.
	 */
	private Cipher encryptCipher;
	private static final String ALGORITHM = "DES";
	private static final String EMPTY_TEXT = "";

	/**
	 * Set in decrypt mode with the same key and parameters as encryptCipher, so data encrypted by
	 * one instance decrypts with an instance built from the same phrase or key.
	 */
	private Cipher decryptCipher;

	/**
	 * Chunk buffer shared by both stream methods, so each read and write moves at most 1024 bytes.
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * The pass-phrase constructor feeds this count and the salt below into both the key spec and
	 * the parameter spec.
	 */
	int iterationCount = 19;
    byte[] salt = { };
	private static final String BLANK = "";
    
	/**
	 * CipherInputStream decrypts as bytes are read, and the loop copies the plain bytes to
	 * returnStream until the end of input. The caller's input stream is left open, and the output
	 * stream is closed here.
	 */
	public void decryptStream(InputStream encryptedStream, OutputStream returnStream) {	

		try {
			// Wrap the (e.g. FileInputStream) with a special InputStream
			InputStream in = new CipherInputStream(encryptedStream, decryptCipher);

			// This will read and decrypt the bytes
			int numRead;

			// Stops only when read returns -1; a read of 0 bytes writes nothing and the loop goes
			// on.
			while ((numRead = in.read(buffer)) >= 0)
				returnStream.write(buffer, 0, numRead);
			returnStream.close();
		} catch (java.io.IOException e) {
		}
	}	

	/**
	 * Reverses encryptString by decoding Base64, decrypting the whole array in one call and
	 * building a String. It returns null on a padding, block-size or encoding error, for example
	 * when the text was encrypted with a different key.
	 */
	public String decryptString(String str) { 
		try {
			// Decode base64 to get bytes
			byte[] dec = Base64Files.decodeBase64(str.toCharArray());
			// doFinal handles the whole array and resets the cipher to its initialized state, so
			// the same instance can decrypt again.
			byte[] utf8 = decryptCipher.doFinal(dec);
			return new String(utf8, "");
		} catch (javax.crypto.BadPaddingException ex) {
		} catch (javax.crypto.IllegalBlockSizeException ex) {
		} catch (java.io.UnsupportedEncodingException ex) {
		}
		return null;
 	}

	/** Construct a private DesFileCrypter that uses a pass phrase **/
	public DesFileCrypter(String passphrase) {
		// Derives the key from the pass phrase, salt and iteration count, then takes both ciphers'
		// algorithm from the derived key so the ciphers match the key factory. Each failure is
		// logged at level 40000 and not rethrown.
		try {
			// Init
			PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance(StringDecoder.decode("")).generateSecret(keySpec);
			encryptCipher = Cipher.getInstance(key.getAlgorithm());
			decryptCipher = Cipher.getInstance(key.getAlgorithm());
            
            // A single parameter spec goes to both ciphers, so both modes use the same salt and
            // count.
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (java.security.spec.InvalidKeySpecException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (javax.crypto.NoSuchPaddingException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (java.security.NoSuchAlgorithmException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (java.security.InvalidKeyException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
	}

	/** Generates a new DES key and writes its encoded form to the given file. **/
	public static boolean generateKeyFile(File keyFile) {

		// Returns what FileUtils.writeBytes reports, and returns false when the DES algorithm is
		// not available.
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
			SecretKey key = keyGen.generateKey();

			return FileUtils.writeBytes(keyFile, key.getEncoded());

		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, "", StringDecoder.decode(""));
		}
		return false;
	}

	/** Construct a private DesFileCrypter that uses a 8-byte key. **/
	public DesFileCrypter(SecretKey key ) {

		// Initialization vector
		byte[] salt = { };

		// This local array shadows the salt field and serves as the IV for both ciphers.
		AlgorithmParameterSpec paramSpecDesktop = new IvParameterSpec(salt);

		try {
			// Both ciphers use the same transformation, so they pair up for encrypting and
			// decrypting.
			encryptCipher = Cipher.getInstance("");
			decryptCipher = Cipher.getInstance("");

			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpecDesktop);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpecDesktop);
		} catch (java.security.InvalidAlgorithmParameterException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (javax.crypto.NoSuchPaddingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (java.security.NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (java.security.InvalidKeyException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Reads plain bytes in buffer-sized chunks and writes them through a CipherOutputStream.
	 */
	public void encryptStream(InputStream decryptedStream, OutputStream returnStream) {
		try {

			// Wrap the (e.g. FileOutputStream) with a special OutputStream
			OutputStream out = new CipherOutputStream(returnStream, encryptCipher);

			// This will read and encrypt the bytes
			int numRead;
			while ((numRead = decryptedStream.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
			}
			// Closing the cipher stream writes the final padded block and closes returnStream;
			// without this call the last block would be missing from the output.
			out.close();
		} catch (java.io.IOException e) {
		}

	}

	/**
	 * Encodes the text to bytes, encrypts them in one doFinal call and returns the Base64 form. It
	 * returns null on the same errors that make decryptString return null.
	 */
	public String encryptString(String str) { 

		try {
			// Encode the string into bytes
			byte[] utf8 = str.getBytes("");

			// Encrypt
			byte[] enc = encryptCipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return new String(Base64Files.encodeBase64(enc));
		} catch (javax.crypto.BadPaddingException ex) {
		} catch (javax.crypto.IllegalBlockSizeException ex) {
		} catch (java.io.UnsupportedEncodingException ex) {
		}
		return null;
  	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Checks that the source exists before reading the key. FileNotFoundException from cryptFile
	 * is a subclass of IOException, so a target that cannot be opened also lands in the key-file
	 * error branch and prints loadKeyPath.
	 */
	private static void processFiles(String sourcePath, String targetPath, String loadKeyPath, boolean encrypt) {

		File srcFile = new File(sourcePath);
		File keyFile = new File(loadKeyPath);

		if (!srcFile.exists()) {
			System.err.println(new StringBuilder(StringDecoder.decode(""))
					.append(sourcePath)
					.append(StringDecoder.decode(""))
					.toString());
			return;
		}

		try {
			// Load the key file
			byte[] secretKeyData = FileUtils.readBytes(keyFile);
			cryptFile(srcFile, new File(targetPath), secretKeyData, encrypt);
		} catch (IOException e) {
			System.err.println(new StringBuilder(StringDecoder.decode(""))
					.append(loadKeyPath)
					.append(StringDecoder.decode(""))
					.toString());
			return;
		}
	}
	
	/** 
	 * Command-line entry point that encrypts or decrypts a file with a key file,
	 * or generates a new key file.
	 */
	public static void main(String[] args) {

		// At least three arguments are required before any parsing.
		if (args.length < 3) {
			printUsage();
			return;
		}
		String sourcePath = null;
		String targetPath = null;
		String loadKeyPath = null;
		boolean encrypt = true;
		boolean generateKey = false;
		
		// An option that takes a value consumes the next argument by pre-increment, so the loop
		// never treats a value as an option.
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("")) {
				if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
					sourcePath = args[++i];
				} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
					// The mode value must match one of two words; any other value prints an error
					// and ends main.
					if (args[i + 1].equals(StringDecoder.decode(""))) {
						encrypt = true;
					} else if (args[i + 1].equals(StringDecoder.decode(""))) {
						encrypt = false;
					} else {
						System.err.println(StringDecoder.decode(""));
						return;
					}
					i++;	
				} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
					loadKeyPath = args[++i];
				} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
					targetPath = args[++i];
				} else if (args[i].equals(StringDecoder.decode(""))) {
					generateKey = true;
				} else {
					System.out.println(new StringBuilder(StringDecoder.decode(""))
							.append(args[i])
							.toString());
					return;
				}
			}
		}

		// A key is generated only when the flag is set and the key path is non-empty; in every
		// other case the file is encrypted or decrypted.
		if (generateKey && loadKeyPath != null && loadKeyPath.length() > 0) {
			if (DesFileCrypter.generateKeyFile(new File(loadKeyPath))) {
				System.out.println(new StringBuilder(StringDecoder.decode(""))
					.append(loadKeyPath)
					.toString());
			} else {
				System.err.println(StringDecoder.decode(""));
			}
		} else {
			// processFiles prints its own errors and returns nothing.
			processFiles(sourcePath, targetPath, loadKeyPath, encrypt);

			// Return success
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Wraps the raw key bytes as a DES key and builds an instance with the key constructor. It
	 * opens both files before choosing a mode, so a missing file throws FileNotFoundException to
	 * the caller.
	 */
	private static void cryptFile (File sourceFile, File targetFile, 
			byte[] secretKeyData, boolean encrypt) throws FileNotFoundException {

		DesFileCrypter crypter = null;
		
		SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyData, ALGORITHM);
		crypter = new DesFileCrypter (secretKeySpec);

		java.io.InputStream is = new BufferedInputStream(new FileInputStream(sourceFile));
		java.io.BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));

		if (encrypt) {
			System.out.println(new StringBuilder(StringDecoder.decode(""))
					.append(sourceFile.getName())
					.toString());
			crypter.encryptStream(is, os);
		} else {
			System.out.println(new StringBuilder(StringDecoder.decode(""))
					.append(sourceFile.getName())
					.toString());
			crypter.decryptStream(is, os);

		}

		// Closes the input. The stream methods have already closed the output, and it is closed
		// again here.
		try {
			is.close();
			os.close();
		} catch (java.io.IOException e) { // is.close,os.close
			System.err.println(e.getMessage());
			return;
		}
	}
}

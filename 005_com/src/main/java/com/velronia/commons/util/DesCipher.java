/*
 * Keeps two javax.crypto ciphers, one for encryption and one for decryption, built once in a
 * constructor from either a raw secret key or a pass phrase. It reuses them for Base64 string
 * round trips and for streaming whole inputs to outputs. The command-line entry point parses
 * flags, then does one of two things: it writes a freshly generated key to a file, or it reads key
 * bytes from a file and streams an input file through the matching cipher into an output file. The
 * ciphers and one 1024-byte buffer are instance state, so one instance should not run two stream
 * copies at once.
 */
package com.velronia.commons.util;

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
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

public class DesCipher {

	/**
	 * Chunk array shared by both stream methods; every copy loop on this instance overwrites it,
	 * at most 1024 bytes per read.
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * Set once by a constructor in ENCRYPT_MODE and reused by encrypt and encryptStream; each
	 * doFinal returns the cipher to its initialised state for the next call.
	 */
	private Cipher encryptCipher;
	
	private static final String EMPTY = "";
	/**
	 * Read by the pass-phrase constructor for both the key spec and the cipher parameters;
	 * instance initialisers run before the constructor body, so it is already set there.
	 */
	int iterationCount = 19;
	private static final String EMPTY_VALUE = "";

	/**
	 * DECRYPT_MODE counterpart used by decrypt and decryptStream, initialised with the same key
	 * and parameters as encryptCipher so output from one can be reversed by the other.
	 */
	private Cipher decryptCipher;

	private static final String ALGORITHM = "DES";
	
    byte[] salt = {};

	/**
	 * Wraps the raw key bytes as a DES key, builds a new instance around it and streams one file
	 * into the other. The stream method already closes the output through the cipher stream, which
	 * writes the final padded block, before the closes below. Opening either file can throw
	 * FileNotFoundException to the caller.
	 */
	private static void processFile(File from, File to, byte key[], boolean encrypt) throws FileNotFoundException {
	
		String ALGO = "DES";
        SecretKey skey = new SecretKeySpec(key, ALGO);
		
		DesCipher des = new DesCipher(skey);
		
		// The output file is created or truncated here, before any cipher work, so a later failure
		// can leave it empty or partial.
		InputStream inFile = new BufferedInputStream(new FileInputStream(from));
		OutputStream inFileToReturn = new BufferedOutputStream(new FileOutputStream(to));
		
		if (encrypt) {
			System.out.println(StringDecoder.xorDecode("") + from.getName());
			des.encryptStream(inFile, inFileToReturn);
		}
		else {
			System.out.println(StringDecoder.xorDecode("") + from.getName());
			des.decryptStream(inFile, inFileToReturn);
		}

		try {
			inFile.close();
			inFileToReturn.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
	}
	
	/**
	 * Encodes the text with the charset named by EMPTY, encrypts it in one doFinal call and
	 * returns Base64 text; padding, block-size or charset failures give null instead of an
	 * exception.
	 */
	public String encrypt(String s) {
		byte[] enc;
		try {
			enc = s.getBytes(EMPTY);
			byte[] ec = encryptCipher.doFinal(enc);
			return new String(Base64FileUtil.encodeBase64(ec));
		} catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
			return null;	
		} 
    }

	private static void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
	}

	/**
	 * Needs at least three arguments, then scans them in order. An option that takes a value
	 * consumes the next argument through ++i, and an option given last falls through to the later
	 * comparisons. A repeated option overwrites its earlier value.
	 */
	public static void main(String [] args) {
		if (args.length < 3) {
			printUsage();
			return;
		}
		
		String inputF = null; 
		String outputF = null; 
		String keyF = null; 
		boolean doEncrypt = true;
		boolean generateKey = false;
		
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			
			if (arg.startsWith("")) {
				if (arg.equals(StringDecoder.xorDecode("")) && i + 1 < args.length) {
					inputF = args[++i];
				} else if (arg.equals(StringDecoder.xorDecode("")) && i + 1 < args.length) {
					// Any value other than the two accepted mode words stops the program before a
					// file is touched.
					String t = args[++i];
					if (t.equals(StringDecoder.xorDecode(""))) {
						doEncrypt = true;
					} else if (t.equals(StringDecoder.xorDecode(""))) {
						doEncrypt = false;
					} else {
						System.err.println(StringDecoder.xorDecode(""));
						return;
					}
				} else if (arg.equals(StringDecoder.xorDecode("")) && i + 1 < args.length) {
					keyF = args[++i];
				} else if (arg.equals(StringDecoder.xorDecode("")) && i + 1 < args.length) {
					outputF = args[++i];
				} else if (arg.equals(StringDecoder.xorDecode(""))) {
					generateKey = true;
				} else {
					System.out.println(StringDecoder.xorDecode("") + arg);
					return;
				}
			}
		}
		
		// Key generation takes priority only when a non-empty key path was given; it writes the
		// key and returns, ignoring any input or output paths.
		if (generateKey && (keyF != null && keyF.length() > 0)) {
			File f = new File(keyF);
			if (encryptFile(f)) {
				System.out.println(StringDecoder.xorDecode("") + keyF);
			} else {
				System.err.println(StringDecoder.xorDecode(""));
			}

			return;
		}
		// processPaths hands these paths straight to File constructors, so the input, output and
		// key options must all have been given.
		processPaths(inputF, outputF, keyF, doEncrypt);

		// Printed whenever processPaths returns, including after it has printed an error.
		System.out.println(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Copies the input through a CipherOutputStream in buffer-sized chunks until read returns -1.
	 * An IOException ends the copy silently, which can leave partial output.
	 */
	public void encryptStream(InputStream in, OutputStream out) {
		try {
			out = new CipherOutputStream(out, encryptCipher);

			int numRead = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
			}
			// Needed for the last padded block to be written; it also closes the caller's stream.
			out.close();
		} catch (java.io.IOException e) {
			return;
		}
	}

	/**
	 * Reverses encrypt: Base64-decodes the text, decrypts it in one doFinal call and decodes the
	 * bytes with the charset named by EMPTY. Text from another key or corrupted text usually fails
	 * padding and yields null.
	 */
	public String decrypt(String str) { 
		byte[] dec;
		try {
			dec = Base64FileUtil.decodeBase64(str.toCharArray());
			byte[] utf8 = decryptCipher.doFinal(dec);
			return new String(utf8, EMPTY);
		} catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
			return null;	
		} 
    }

	/**
	 * Wraps the input rather than the output, so bytes are decrypted as they are read and the
	 * final block is released only when the cipher stream reaches its end. The output is closed
	 * afterwards, but the input is left open, and an IOException is swallowed.
	 */
	public void decryptStream(InputStream in, OutputStream out) {
		try {
			in = new CipherInputStream(in, decryptCipher);

			int numRead = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
			}
			out.close();
		} catch (java.io.IOException e) {
		}
	}
	
	/**
	 * Generates a fresh key with KeyGenerator for ALGORITHM and writes its encoded bytes to the
	 * given file. The return value is whatever CommonUtil.writeBytes returns, and false when the
	 * algorithm is unavailable.
	 */
	public static boolean encryptFile(File key) {
		SecretKey secretKey;
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
			secretKey = keyGen.generateKey();
			return CommonUtil.writeBytes(key, secretKey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode(""));
			return false;
		}
	}
	
	/**
	 * Checks that the input exists before reading the key file. Any IOException from reading the
	 * key or from processFile, including FileNotFoundException when opening either file, ends in
	 * the same message naming the key path.
	 */
	private static void processPaths(String inputF, String outputF, String keyF, boolean doEncrypt) {
		File from = new File(inputF);
		File key = new File(keyF);
		
		if (!from.exists()) {
			System.err.println(StringDecoder.xorDecode("") + inputF + StringDecoder.xorDecode(""));
			return;
		}
		
		byte keyBytes[];
		try {
			keyBytes = CommonUtil.readFileBytes(key);
			processFile(from, new File(outputF), keyBytes, doEncrypt);
		} catch (IOException e) {
			System.err.println(StringDecoder.xorDecode("") + keyF + StringDecoder.xorDecode(""));
			return;
		} 
		
	}

	/**
	 * Derives a key from the pass phrase with a SecretKeyFactory, then creates both ciphers under
	 * the key's own algorithm name. Each checked failure is only logged and the constructor
	 * returns normally, leaving any cipher not yet set as null.
	 */
	public DesCipher(String passPhrase) {
        try { 
            PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(StringDecoder.xorDecode(""));
            SecretKey key = keyFac.generateSecret(pbeKeySpec);
 
            // Prepare the parameter to the ciphers
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
 
            // Create the ciphers
            encryptCipher = Cipher.getInstance(key.getAlgorithm());
            decryptCipher = Cipher.getInstance(key.getAlgorithm());
 
            // Init the ciphers
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            // Both ciphers share one key and one parameter spec, so decrypt reverses encrypt on
            // this instance or on another built from the same pass phrase.
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (InvalidAlgorithmParameterException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (InvalidKeyException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }
	
	/**
	 * Initialises both ciphers for the given key with the transformation named by EMPTY_VALUE and
	 * one shared IvParameterSpec, so both directions use the same IV. Failures are logged and the
	 * instance is still returned.
	 */
	public DesCipher(SecretKey key) {
		final byte[] iv = new byte[] {};
		
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		
		try {
			encryptCipher = Cipher.getInstance(EMPTY_VALUE);
			decryptCipher = Cipher.getInstance(EMPTY_VALUE);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (InvalidAlgorithmParameterException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (InvalidKeyException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	
}

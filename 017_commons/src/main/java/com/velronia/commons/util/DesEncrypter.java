/*
 * Encrypts and decrypts with DES, either as Base64 text or as streamed bytes, and also runs as a
 * command-line tool for files. Each instance builds one encrypting and one decrypting Cipher in
 * its constructor. The key comes either from raw DES key bytes or from a passphrase run through
 * PBEWithMD5AndDES. Every encrypt or decrypt call reuses those two Cipher objects and one shared
 * 1024-byte buffer. The command-line path goes from main to process(String...), which loads the
 * key bytes from a file, then to process(File...), which opens the files and streams them through
 * encrypt or decrypt. createNewKey writes a newly generated key whose bytes process later reads
 * back as the raw key.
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
import java.security.spec.KeySpec;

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

public class DesEncrypter {
	private static final String LOG_STR = "com.velronia.commons.util.DesEncrypter";
	private static final String CYPHER_ALGO = "DES";
	/**
	 * Transformation used with raw keys. CBC needs the IV supplied in the constructor, and PKCS5
	 * padding grows output to the next multiple of 8 bytes, so 5 plaintext bytes become 8 and 8
	 * become 16.
	 */
	private static final String CYPHER_NAME = "DES/CBC/PKCS5Padding";
	
	 /**
	  * Generates a random DES key and writes its encoded bytes to the given file, returning
	  * whatever TGlob.saveBytesToFile reports. If the DES algorithm is unavailable it logs and
	  * returns false.
	  */
	 public static boolean createNewKey(File fileToSave) {
		 try {
			KeyGenerator keygenerator = KeyGenerator.getInstance(CYPHER_ALGO);
			SecretKey key = keygenerator.generateKey();
			byte[] keyBytes = key.getEncoded();
			return TGlob.saveBytesToFile(fileToSave, keyBytes);
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, LOG_STR, "Unable to find " + CYPHER_ALGO + " algorithm");
		}
		return false;
	}
	
	 private static void printUsage() {
		 System.out.println("DesEncrypter -f FileName -m [e|d] -k KeyFileName -o OuputFileName");
	 }
	 
	 /**
	  * Fewer than three arguments prints usage. The smallest accepted form, "-createKey -k
	  * keyfile", is exactly three arguments.
	  */
	 public static void main(String[] args)  {
		 // Verify arguments
		if (args.length < 3) {printUsage(); return;}
		 
		// Parse arguments
		String inputFile = null;
		String outputFileName = null;
		String keyFileName = null;
		boolean encrypt = true;
		boolean createKey = false;
		// Flags that need a value consume the next argument with ++i. A value flag at the very end
		// of args has no value and falls to the invalid-parameter branch, and arguments not
		// starting with a dash are skipped.
		for (int i=0; i<args.length; i++) {
			String firstPart = args[i];
			if (firstPart.startsWith("-")) {
				if (firstPart.equals("-f") && i+1<args.length) 
					inputFile = args[++i];
				else if (firstPart.equals("-m") && i+1<args.length) {
					String methodName = args[++i];
					if (methodName.equals("e"))
						encrypt = true;
					else if (methodName.equals("d"))
						encrypt = false;
					else {
						System.err.println("Invalid method name. It must be either 'e' for encrypt or 'd' for decrypt");
						return;
					}
				}
				else if (firstPart.equals("-k") && i+1<args.length)
					keyFileName = args[++i];

				else if (firstPart.equals("-o") && i+1<args.length)
					outputFileName = args[++i];
				else if (firstPart.equals("-createKey"))
					createKey = true;
				else {
					System.out.println("Invalid parameter: " + firstPart);
					return;
				}
			}
		}

		// Key creation short-circuits everything else: -f, -m and -o are ignored and no file is
		// processed. -createKey without a non-empty -k falls through to normal processing.
		if (createKey && keyFileName != null && keyFileName.length() > 0) {
			if (createNewKey(new File(keyFileName)))
				System.out.println("Key created successfully and saved to " + keyFileName);
			else 
				System.err.println("Unable to create key.");
			return;
		}

		// Do the actual work
		process(inputFile, outputFileName, keyFileName, encrypt);
		// Printed after process returns even when process reported a problem, since
		// process(String...) signals nothing back.
		System.out.println("Work completed");
	 }
	 
	 /**
	  * Builds a fresh instance from the raw key bytes, so the key file is expected to hold the
	  * encoded bytes that createNewKey writes. FileNotFoundException from opening either stream
	  * propagates to the caller.
	  */
	 private static void process(File inputFile, File outputFile, byte[] keyBytes, boolean encrypt) throws FileNotFoundException {
	        SecretKey secretkey = new SecretKeySpec(keyBytes, CYPHER_ALGO);
	        DesEncrypter encrypter = new DesEncrypter(secretkey);
	        BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
	        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream (outputFile));
	        
	        if (encrypt) {
				System.out.println("Encrypting " + inputFile.getName());
				encrypter.encrypt(in, out);
			} else {
				System.out.println("Decrypting " + inputFile.getName());
				encrypter.decrypt(in, out);
			}

			// Clean up
			try {
				// By this point out has already been closed by encrypt or decrypt, while in is
				// closed only here.
				in.close();
				out.close();
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
	 }
	 
	 /**
	  * Resolves the names to files and loads the key, reporting problems on stderr instead of
	  * throwing. A missing input file stops the method before the key is read.
	  * FileNotFoundException from opening the streams is also an IOException, so it reaches the
	  * same handler and message as a failed key read.
	  */
	 private static void process(String inputFileName, String outputFileName, String keyFileName, boolean encrypt) {
        File inputFile = new File(inputFileName);
        File keyFile = new File(keyFileName);

        if (!inputFile.exists()) {
        	System.err.println("Input file " + inputFileName + " not found.");
        	return;
        }

        try {
			byte[] keyBytes = TGlob.readFileToBytes(keyFile);
			process(inputFile, new File(outputFileName), keyBytes, encrypt);
		} catch (IOException e) {
        	System.err.println("Input file " + keyFileName + " not found.");
        } 
	 }
	 
     /**
      * One buffer per instance, shared by both stream methods, so two streams run through the same
      * instance at once would overwrite each other's chunks.
      */
     private byte[] buf = new byte[1024];
     private Cipher ecipher;
     private Cipher dcipher;
     
     /**
      * Salt and iteration count feed only the passphrase constructor. As field initializers they
      * are set before that constructor body runs, and two instances built from the same passphrase
      * derive the same key and can read each other's output.
      */
     int iterationCount = 19;
     byte[] salt ={
             0x00, 0x00, 0x00, 0x00,
             0x00, 0x00, 0x00, 0x00
     };
     
     /**
      * Constructor to allow using a key stored in a file
      */
     public DesEncrypter(SecretKey key) {
         byte[] iv = {
        		 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        		};
         
         // Both ciphers get the same IV. CBC decryption needs the IV that encrypted the data, so
         // output from one instance decrypts with any instance holding the same key.
         AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
         // These checked failures are logged rather than thrown, so the object is still returned,
         // with ecipher or dcipher possibly null or not initialized.
         try {
	        ecipher = Cipher.getInstance(CYPHER_NAME);
	        dcipher = Cipher.getInstance(CYPHER_NAME);
	        ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
	        dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
         } catch (InvalidAlgorithmParameterException iape) {
        	 LoggingFW.log(40000, this, iape.getMessage(), iape);
         } catch (NoSuchPaddingException nspe ) {
        	 LoggingFW.log(40000, this, nspe.getMessage(), nspe);
         } catch (NoSuchAlgorithmException nsae) {
        	 LoggingFW.log(40000, this, nsae.getMessage(), nsae);
         } catch (InvalidKeyException ike) {
        	 LoggingFW.log(40000, this, ike.getMessage(), ike);
         }
     }

     /**
      * Constructor to allow using a passphrase
      */
     public DesEncrypter(String passPhrase)  {
         try {
	         KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
	         // getAlgorithm on the derived key returns the PBE algorithm name, so both Ciphers
	         // match it. The PBEParameterSpec repeats the salt and count that were used in the key
	         // spec.
	         SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
	         ecipher = Cipher.getInstance(key.getAlgorithm());
	         dcipher = Cipher.getInstance(key.getAlgorithm());
	         AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
	         ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
	         dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
         } catch (InvalidAlgorithmParameterException iape) {
        	 LoggingFW.log(40000, this, iape.getMessage(), iape);
         } catch (InvalidKeySpecException ikse) {
        	 LoggingFW.log(40000, this, ikse.getMessage(), ikse);
         } catch (NoSuchPaddingException nspe) {
        	 LoggingFW.log(40000, this, nspe.getMessage(), nspe);
         } catch (NoSuchAlgorithmException nsae) {
        	 LoggingFW.log(40000, this, nsae.getMessage(), nsae);
         } catch (InvalidKeyException ike) {
        	 LoggingFW.log(40000, this, ike.getMessage(), ike);
         }
     }

     /**
      * Reverses encrypt(String): Base64-decode, decrypt, then read the bytes as UTF-8. A wrong key
      * or truncated input typically surfaces as BadPaddingException or IllegalBlockSizeException,
      * and the method then returns null.
      */
     public String decrypt(String encryptedText) {
    	 try {
			 byte[] dec = Base64.decode(encryptedText.toCharArray());
			 // doFinal returns the cipher to its initialized state, so each call starts fresh from
			 // the same IV and the instance can be reused for the next string.
			 byte[] utf8 = dcipher.doFinal(dec);
			 return new String(utf8, "UTF8");
    	 } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException ibse ) {
    	 }

    	 return null;
     }
     
     /**
      * Decrypts the data read from the input stream and writes the decrypted bytes to the output stream
      */

     public void decrypt(InputStream in, OutputStream out) {
         try {
             // Bytes read from in will be decrypted
             in = new CipherInputStream(in, dcipher);

             // Read in the decrypted bytes and write the cleartext to out 
             int numRead = 0;
             // Copies until the decrypting stream reports end of data. out is then closed, but the
             // input stream is left to the caller. An IOException stops the copy without any
             // report, so the caller cannot tell a partial result from a full one.
             while ((numRead = in.read(buf)) >= 0) 
                 out.write(buf, 0, numRead);
             out.close();
         } catch (IOException e) {}
     }
     
	  public String encrypt(String plainText)   {
		    try {
	            byte[] utf8 = plainText.getBytes("UTF8");
	            byte[] enc = ecipher.doFinal(utf8);
	            // Base64 lets the ciphertext travel as a String; for example, 5 UTF-8 bytes
	            // encrypt to 8 cipher bytes before encoding.
	            return new String(Base64.encode(enc));
		    } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException ibse ) {
	    	}

		    return null;
	   }

     /**
      * This encrypts whatever data is sent through InputStream; and the output stream
      * will have encrypted bytes
      */
     public void encrypt(InputStream in, OutputStream out) {
         try {
             // Bytes written to out will be encrypted
             out = new CipherOutputStream(out, ecipher);

             // Read in the data from in, encrypt, and write to the output stream
             int numRead = 0;
             while ((numRead = in.read(buf)) >= 0) 
            	 out.write(buf, 0, numRead);
             // Closing the CipherOutputStream runs doFinal, which writes the last padded block and
             // closes the wrapped stream. Without this close the final block would be missing; a
             // 5-byte input, for example, would produce no output at all.
             out.close();
         } catch (IOException e) {}
     }
}

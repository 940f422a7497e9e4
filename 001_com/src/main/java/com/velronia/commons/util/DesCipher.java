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

/**
 *<p>
 *This class simplifies storing and retrieving encrypted data in 
 *files. Data is encrypted using DES algorithms. Two modes of operation
 *are provided. 
 *
 *To manipulate string objects: 
 *<p><code>encryptString</code> which takes a string and returns an encrypted string. 
 *<p><code>decryptString</code> which takes an encrypted string and returns decrypted string.
 *<p>
 *To manipulate streams:
 *<p><code>encryptStream</code> which takes two streams. It reads the clear text 
 *from the input stream and writes the encrypted data to the output stream.
 *<p><code>decryptStream</code> which takes two streams. It reads the cipher 
 *text from the input stream and writes the decrypted data to the output stream.
 *
 *<p> 
 *This class can also be used from the command line to encrypt or decrypt a file
 *with a key file, or to generate a new key file.
 */


public class DesCipher {
	
	private Cipher encryptCipher;
	
	private Cipher decryptCipher;
	
	byte salt[] = new byte[] {};
	
	int iterationCount = 19;
	
	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	
	private static final String ALGORITHM = "DES";
	
	private byte[] buffer = new byte[1024];
	
	private static final String CLASS_NAME = "com.velronia.commons.util.dA";
	
	public DesCipher(SecretKey key) {
		
		IvParameterSpec paramSpec = new IvParameterSpec(new byte[] {});
		try {
			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (InvalidAlgorithmParameterException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (NoSuchPaddingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		
	}
	
	public DesCipher(String passPhrase) {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
			SecretKey key = SecretKeyFactory.getInstance(StringDecoder.decode("")).generateSecret(keySpec);
			encryptCipher = Cipher.getInstance(key.getAlgorithm());
			decryptCipher = Cipher.getInstance(key.getAlgorithm());
			
			PBEParameterSpec algorithmParameterSpec = new PBEParameterSpec(salt, iterationCount);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, algorithmParameterSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);
		} catch (InvalidAlgorithmParameterException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (InvalidKeySpecException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (NoSuchPaddingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}
	
	/**
    * Encrypts the given string.
    * 
    * @param  str the clear text.
    * @return the base-64 encoded cipher text in a String, or null on failure.
    */
	public String encryptString(String str) {
		byte[] utf8;
		try {
			utf8 = str.getBytes("UTF8");
			byte [] enc = encryptCipher.doFinal(utf8);
			return new String(Base64Util.encode(enc));
		} catch (BadPaddingException ex) {
		} catch (IllegalBlockSizeException ex) {
		} catch (UnsupportedEncodingException ex) {
		}
		return null;
	}
	
	/**
    * Decrypts the cipher text
    * 
    * @param  str the base-64 encoded cipher text.
    * @return the decrypted clear text in a String, or null on failure.
    */
	public String decryptString(String str) {
		try {
			byte[] dec = Base64Util.decode(str.toCharArray());
			byte[] utf8 = decryptCipher.doFinal(dec);
			return new String(utf8, "UTF8");
		} catch (BadPaddingException ex) {
		} catch (IllegalBlockSizeException ex) {
		} catch (UnsupportedEncodingException ex) {
		}
		return null;
	}

	/**
	 * Reads data from the input stream and writes to the output stream in
	 * an encrypted format. This function closes the output stream before 
	 * returns.
	 *
	 * @param is input stream from which the clear data is to be read
	 * @param os output stream to which the encrypted data is to be written
	*/
	public void encryptStream(InputStream is, OutputStream os) {
		try {

			// Bytes written to out will be encrypted
			os = new CipherOutputStream(os, encryptCipher);

			int numRead = 0;
			while ((numRead = is.read(buffer)) >= 0) {
				os.write(buffer, 0, numRead);
			}

			// Close the output stream
			os.close();
	
		} catch (java.io.IOException ex) {
		}
	}

	/**
	 * Reads encrypted data from the input stream and writes to the output stream in
	 * a decrypted format. This function closes the output stream before returns.
	 *
	 * @param os output stream to which the decrypted data is to be written.
	 * @param is input stream from which the encrypted data is to be read.
	*/
	public void decryptStream(InputStream is, OutputStream os) {
		try {

			// Bytes read from in will be decrypted
			is = new CipherInputStream(is, decryptCipher);

			int numRead = 0;
			while ((numRead = is.read(buffer)) >= 0) {
				os.write(buffer, 0, numRead);
			}

			// Close the output stream
			os.close();
 
		} catch (java.io.IOException ex) {
		}
	}

	/**
	 * Creates a new key file with the name specified in the first parameter.
	 * 
	 * @param  destinationFileName the name with the optional path of the new
	 *         key file.
	 *
	 * @return true if the creation of the file was successful; false
	 *         if a failure occurs.
	 *
	 */
	public static boolean writeNewKeyFile(File destinationFileName) {
try {
            SecretKey desKey = KeyGenerator.getInstance(ALGORITHM).generateKey();
            return FileUtil.writeFileBytes(destinationFileName, desKey.getEncoded());
        } catch (java.security.NoSuchAlgorithmException ex) {
            LoggingFW.log(40000, CLASS_NAME, StringDecoder.decode(""));
            return false;
        }
	}
	
	public static void main(String args[]) {

	if (args.length < 3) {
	    printUsage();
	    return;
	}

	// Process the arguments

	 boolean enc = true; 	// True for encryption; false for decryption.
	 String inputFileName = null;
	 String outputFileName = null;

	 String inputKeyFileName = null;

	 boolean generateNewKey = false;
	 
	 for (int i = 0; i < args.length; i++) {
 		if (!args[i].startsWith("")) {
	 	} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
	 		inputFileName = args[++i];
 		} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
	    	if ((args[++i]).equals(StringDecoder.decode(""))) {
				enc = true;
			} else if ((args[i]).equals(StringDecoder.decode(""))) {
				enc = false;
			} else {
				System.err.println(StringDecoder.decode(""));
				return;
			}
	 	} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
			inputKeyFileName = args[++i];
		} else if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
			outputFileName = args[++i];
	} else if (args[i].equals(StringDecoder.decode(""))) {
			generateNewKey = true;
		} else {
	     		System.out.println(StringDecoder.decode("") + args[i]);
		     	return;
		}
 	}

	// Create a new key file if this is what is requested

	if (generateNewKey == true && inputKeyFileName != null && inputKeyFileName.length() > 0) {
		boolean status = writeNewKeyFile(new File(inputKeyFileName));
		if (status) {
			System.out.println(StringDecoder.decode("") + inputKeyFileName);
		} else {
			System.err.println(StringDecoder.decode(""));
		}

		return;
	}

	processFilePaths(inputFileName, outputFileName, inputKeyFileName, enc);

	System.out.println(StringDecoder.decode(""));
}

/**
 * Prints command usage to console
 */
private static void printUsage() {
        System.out.println(StringDecoder.decode(""));
}

/**
 * This function reads the content of the key file and decrypts or encrypts
 * depending on the mode specified.
 * 
 * @param  inputFileName name of the file to decrypt or encrypt
 * @param  outputFileName name of the file in which to write the output.
 * @param  inputKeyFileName name of the file that has the key. 
 * @param  enc true to encrypt; false to decrypt.
 */
private static void processFilePaths(String inputFileName, String outputFileName,
	String inputKeyFileName, boolean enc) {

	byte [] keyData = null;

	File inputFile = null;
	File keyFile = null;

	inputFile = new File(inputFileName);
	keyFile = new File(inputKeyFileName);

	// Verify that the source file exists

	if (!inputFile.exists()) {
		System.err.println(StringDecoder.decode("") + inputFileName + StringDecoder.decode(""));
		return;
	}

	// Read the key and process the file
	try {
		keyData = FileUtil.readFileBytes(keyFile);
		processFile(inputFile, new File(outputFileName), keyData, enc);
	} catch (java.io.IOException ex) {
		System.err.println(StringDecoder.decode("") + inputKeyFileName + StringDecoder.decode(""));
	}
	
}

/**
 * This function effectively simplifies encryption and decryption by using the key
 * content and decrypting or encrypting the content of the given file onto another
 * file.
 *
 * @param  inputFile the File object specifying the full path of the source file.
 * @param  outputFile the File object specifying the full path of the output file.
 * @param  key the raw DES key used to decrypt or encrypt the source file.
 * @param  enc true to encrypt; false to decrypt.
 */
private static void processFile(File inputFile, File outputFile, byte[] key, boolean enc)
 throws FileNotFoundException {

	SecretKeySpec desKey = new SecretKeySpec(key, ALGORITHM);

	DesCipher de = new DesCipher(desKey);

	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));

	if (enc) {
		System.out.println(StringDecoder.decode("") + inputFile.getName());
		de.encryptStream(bis, bos);
	} else {
		System.out.println(StringDecoder.decode("") + inputFile.getName());
		de.decryptStream(bis, bos);
	}

	try {
		bis.close();
		bos.close();
	} catch (IOException e) {
		System.err.println(e.getMessage());
	}

}
}

package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.callback.FileAcceptor;
import com.velronia.commons.callback.StatusReporter;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.platform.JavaVersion;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encrypts and decrypts files in such a way that the encrypted
 * file retains its original name.
 */
public class FileCipher {
	
	/** Receives progress notifications during encryption/decryption of files */
	private StatusReporter progressListener;
	
	/** Used for keeping track of the ciphered bytes */
	private long bytesProcessed;
	
	/** Keeps track of the type of encryption.  True means Strong Encryption (256 bit
	 * keys derived from the password).  False means Medium Encryption (128 bit keys) */
	private boolean useStrongKey;
	
	private Header header;

	public static String tokenSuffix = "";
	
	private Cipher encryptor, decryptor;
	private long totalLength;
	/** Used to determine how often the progress report should be written.  The report
	 * is generated every progressInterval iteration */
	private static final long progressInterval = 300;
	
    private byte[] buffer = new byte[1024*4]; // 4KB at a time
    
    private static final String unusedText = "";
	private static final String keyAlgorithm = "AES";
	private static final String unusedEmpty = "";

	private static final String cipherAlgorithm = "AES";

	private String lastError;

	int formatVersion = 0x000013; 

	byte[] salt = new byte[] {}; // The extra bytes added to the password to form a key

	/** Returns an Encryptor. This can be used to encrypt a <code>OutputStream</code>
	 * object. The resulting <code>OutputStream</code> object can be used as an
	 * argument to constructors, for instance <code>PrintWriter</code>. Later
	 * inputs to the returned print writer will be encrypted and passed on to the original
	 * output stream.
	 * <br><br>
	 * This is used for on-the-fly encryption and doesn't involve temp files. */
	public OutputStream encryptingOutputStream(OutputStream os, String key) {
		SecretKey sk = null;

		if (useStrongKey)
			sk = deriveKey(key);
		else
			sk = makeKey(key);
		initCiphers(sk);

		CipherOutputStream cos = new CipherOutputStream(os, encryptor);
		return cos;
	}

	/** Returns an Encryptor for an <code>InputStream</code>. Reads from the returned
	 * stream deliver the encrypted contents of the original stream.
	 * <br><br>
	 * This is used for on-the-fly encryption and doesn't involve temp files. */
	public InputStream encryptingInputStream(InputStream is, String key) {
		SecretKey sk = null;

		if (useStrongKey)
			sk = deriveKey(key);
		else
			sk = makeKey(key);
		initCiphers(sk);

		CipherInputStream cis = new CipherInputStream(is, encryptor);
		return cis;
	}
	
	/** Encrypts or decrypts a file in place. The file is processed into a temporary
	 * file, the original is deleted and the temporary file is moved under the original
	 * name, keeping the original modification time.
	 *
	 * @param file File that needs to be encrypted/decrypted.
	 * @param key The password that will be used for encrypting or decrypting the file.
	 * @param encrypt If true, then file will be encrypted, otherwise decrypted.
	 * @return int 1 means success; -2 means the original file could not be replaced;
	 * -3 means there was an error processing the file; -4 means the wrong key was used
	 */
	private int processInPlace(File file, String key, boolean encrypt) {
		File tempFile = TempFileManager.getInstance().createDefaultTempFile();
		String mode = (encrypt ? StringDecoder.decode("") : StringDecoder.decode(""));

		try {
			processStreams(file, tempFile, key, encrypt);
			long lastModified = file.lastModified();
			if (file.delete()) {
				if (FileSystemProbe.createOperations().moveFile(tempFile, file)) {
					file.setLastModified(lastModified);
					LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + mode + StringDecoder.decode("") + file);
					return 1;
				}
				LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + mode + StringDecoder.decode("") + file);
				return -2; // The processed file could not be moved back
			}
			LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + mode + StringDecoder.decode("") + file);
			return -2; // The original file could not be deleted
		} catch (IOException e) {
			String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + file.getAbsolutePath()
							+ StringDecoder.decode("") + e.getMessage();
			LoggingFW.log(40000, this, msg);
			LoggingFW.log(10000, unusedEmpty, msg);
			return -3; // file error
		} catch (VelroniaException se) {
			if (se.getErrorCode() == 2) {
				String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + file.getAbsolutePath()
								+ StringDecoder.decode("") + se.getMessage();
				LoggingFW.log(40000, this, msg);
				LoggingFW.log(10000, unusedEmpty, msg);
				return -4; // wrong key
			}
			String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + file.getAbsolutePath()
							+ StringDecoder.decode("") + se.getMessage();
			LoggingFW.log(40000, this, msg);
			LoggingFW.log(10000, unusedEmpty, msg);
			return -3; // file error
		} catch (Throwable t) {
			String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + t.getMessage();
			LoggingFW.log(40000, this, msg);
			LoggingFW.log(10000, unusedEmpty, msg);
			return -3; // file error
		}
	}

	/** Checks the header of the given file against the given key hash.
	 * Returns <b>-2</b> if the file is null or does not exist, <b>-3</b> if the file
	 * is not encrypted, <b>-1</b> if the key hash does not match, 1 if success. If there
	 * is an error returns -100. */
	public int checkKey(File file, int hash) {
		
		int result = 0;
		try {
			if (file == null || !file.exists()) {
				result = -2;
			} else {
				InputStream fird = new BufferedInputStream(new FileInputStream(file));
				Header h = readHeader(hash, fird);
				fird.close();
				if (!h.valid) {
					result = -3;
				} else if (!h.keyMatches) {
					result = -1;
				} else {
					result = 1;
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
			result = -100;
		}
		
		return result;
	}

	/** Encrypts or decrypts in place every file of the given directory whose state allows it.
	 * The result of each file is passed to the acceptor, if there is one.
	 * @param acceptor Receives each processed file with its result code, may be null
	 * @param directory Directory whose files are processed
	 * @param encrypt If true, unencrypted files are encrypted, otherwise encrypted files are decrypted
	 * @param key Crypto key
	 * @param recursive If true, sub directories are processed as well
	 */
	public void processDirectory(FileAcceptor acceptor, File directory, boolean encrypt, String key, boolean recursive) {
		File[] files = directory.listFiles();
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (recursive)
					processDirectory(acceptor, files[i], encrypt, key, recursive);
			} else {
				File file = files[i];
				int fileStatus = getFileStatus(file, key);
				int result;
				if (encrypt && fileStatus == 0 || !encrypt && fileStatus == 1)
					result = processInPlace(file, key, encrypt);
				else if (fileStatus == 2)
					result = -6; // This file is encrypted using a different key
				else
					result = -5; // It is already encrypted or already decrypted
				if (acceptor != null)
					acceptor.accept(file, result);
			}
		}
	}
	
	private void reportProgress() {
		if (totalLength == 0) {
			LoggingFW.log(10000, unusedEmpty, StringDecoder.decode(""));
			return;
		}
		double percentage = bytesProcessed * 100L / totalLength;
		LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + percentage);
		// Notify the progress listeners of the encryption status
		if (progressListener == null)
			return;
		else
			progressListener.report(0, (int)percentage);
	}

	/** Instantiates a FileCipher, ready to receive requests to encrypt/decrypt byte arrays or files.
	 */
	public FileCipher() {
		this.progressListener = null;
	}

	/** Instantiates a FileCipher, ready to receive requests to encrypt/decrypt byte arrays or files.
	 * 
	 * @param useStrongKey True means use 256 bit encryption,
	 * False means use 128 bit encryption.
	 */
	public FileCipher(boolean useStrongKey) {
		super();
		this.progressListener = null;
		this.useStrongKey = useStrongKey;
		// Survey the Java version we are running on. If we detect that an old 
		// version was being run, change the encryption method to medium strength.
		int version = JavaVersion.getVersionNumber();
		if (useStrongKey && version < 162) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			this.useStrongKey = false;
		}
	}
	
	/** Instantiates a FileCipher that will provide its progress to the supplied progress listener.
	 * The progress listener is provided with the percentage of the file processed so far. If 
	 * the progress listener is null, there are no notifications.
	 * @param progressListener Receives progress notification during encryption/decryption.
	 */
	public FileCipher(StatusReporter progressListener) {
		this.progressListener = progressListener;
	}
	
	/** Encrypts the given content using the given key. Keep in mind this method does not use the
	 * <code>FileUtils</code> class.
	 * @param cleartext Text to be encrypted
	 * @param key Encryption key
	 * @return Encrypted value in Base 64
	 */
	public static String encryptText(String cleartext, String key) throws VelroniaException {
		byte[] crypt = null;

		if (cleartext == null)
			cleartext = unusedEmpty;

		crypt = encryptBytes(cleartext.getBytes(StandardCharsets.UTF_8), key);
		return new String(Base64Codec.encode(crypt));
	}
	
    /** Information stored at the beginning of an encrypted file. */
    private static class Header {
    	boolean keyMatches = false;
    	int keySize;
    	int keyHash;
    	long length = 0;
    	boolean valid = false;
    	long mode = 0;
    	
    	public String describe() {
    		StringBuilder sb = new StringBuilder();
    		sb.append(StringDecoder.decode("")).append(keyHash).append(StringDecoder.decode(""))
    		  .append(keySize).append(StringDecoder.decode("")).append(mode).append(StringDecoder.decode(""))
    		  .append(length).append(StringDecoder.decode("")).append(keyMatches) ;
    		return sb.toString();
    	}
    	
    }

	/** Encrypts the given plain bytes using the given key.
	 * @param cleartext plain bytes to be encrypted
	 * @param key Encryption key
	 * @return Encrypted value
	 */
	public static byte[] encryptBytes(byte[] cleartext, String key) throws VelroniaException {

		try {
			// Specify the transformation to use
			String transformation = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			String ciepherAlgorithm = System.getProperty(StringDecoder.decode(""), cipherAlgorithm);
			
		    SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(unusedText), ciepherAlgorithm);
		    Cipher cipher = Cipher.getInstance(transformation);
		    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		    return cipher.doFinal(cleartext);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** Decrypts the given cipher bytes using the given key.
	 * @param cipherText encrypted bytes
	 * @param key Encryption key
	 * @return Decrypted value
	 */
	public static byte[] decryptBytes(byte[] cipherText, String key) throws VelroniaException {

		try {
		    SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(unusedText), cipherAlgorithm);
		    Cipher cipher = Cipher.getInstance(StringDecoder.decode(""));
		    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		    return cipher.doFinal(cipherText);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
	
	/** Generates a random AES key and writes it to the given file */
	public static boolean writeRandomKey(File f) {
		try {
			SecretKey key = KeyGenerator.getInstance(keyAlgorithm).generateKey();
			return FileUtil.writeBytes(f, key.getEncoded()); 
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, unusedEmpty, StringDecoder.decode(""));
			return false;
		}
	}

	/**
	 * Command line entry point.
	 */
	public static void main(String[] args) {
		// Check the arguments for a valid size

		if (args.length < 2) {
			printUsage();
			return;
		}

		// Get command line arguments
		String srcFile = null;
		String dstFile = null;
		String key = null;
		String source = null;
		boolean enabled = true; // Encrypt by default
		boolean genKey = false;
		boolean dinf = false;
		boolean urlE = false;
		boolean hexE = false;
		int radix = 16;
		
		// Now parse the options
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith(unusedEmpty)) {
				if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					srcFile = args[++i];
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					String t = args[i+1];
					if (t.equals(StringDecoder.decode("")))
						enabled = true;
					else if (t.equals(StringDecoder.decode("")))
						enabled = false;
					else {
						System.err.println(StringDecoder.decode(""));
						return;
					}
					i++; // advance to next location
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					key = args[++i];
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					String type = args[++i];
					source = type;
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					srcFile = args[++i];
					dinf = true;
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					source = args[++i];
					urlE = true;
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					source = args[++i];
					hexE = true;
				} else if (arg.equals(StringDecoder.decode("")) && i+1 < args.length) {
					dstFile = args[++i];
				} else if (arg.equals(StringDecoder.decode(""))&& i+1 < args.length) {
					String rad = args[++i];
					radix = FileUtil.parseInt(rad, 16);
				} else if (arg.equals(StringDecoder.decode(""))) {
					genKey = true;
				} else {
					System.out.println(StringDecoder.decode("") + arg);
					return;
				}
			}
		}
		
		if (hexE && source != null && source.length() > 0) {
			System.out.println(FileUtils.hexEncode(source, radix));
			return;
		} else if (urlE && source != null && source.length() > 0) {
			System.out.println(FileUtils.urlEncode(source, radix));
			return;
		} else if (dinf && srcFile != null && srcFile.length() > 0) {
			FileCipher fc = new FileCipher();
			Header header;
			try {
				 header = fc.readHeader(0, new BufferedInputStream(new FileInputStream(srcFile)));
				 if (header.valid) {
					 System.out.println(StringDecoder.decode("") + header.keyHash);
					 System.out.println(StringDecoder.decode("") + header.keySize);
					 System.out.println(StringDecoder.decode("") + header.length);
					 System.out.println(StringDecoder.decode("") + header.mode);
				 } else
					 System.out.println(StringDecoder.decode(""));
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return;
		} else if (genKey && key != null && key.length() > 0) {
			if (writeRandomKey(new File(key)))
				System.out.println(StringDecoder.decode("") + key);
			else
				System.err.println(StringDecoder.decode(""));
			return;
		} else if (source == null) {
			if (key != null) {
				// Assume that this is the name of the file where the input is stored
				try {
					source = FileUtil.readFile(key);
				} catch (IOException ioe) {
					System.err.println(ioe.getMessage());
					return;
				}
			}
		}
		// Now process the file like you are supposed to
		try {
			// Use the target location that was supplied or
			// Use a random tempfile location if target locataion is null
			File tempfile = null;
			if (dstFile == null || dstFile.isEmpty()) {
				tempfile = TempFileManager.getInstance().createDefaultTempFile();
				dstFile = tempfile.getAbsolutePath();
			}
			// OK now we are really ready to go
			FileCipher cifer = new FileCipher();
			cifer.processFile(srcFile, dstFile, source, enabled);
			
			if (tempfile != null && tempfile.exists()) {
				String content = FileUtil.readFile(tempfile);
				System.out.println();
				System.out.println(content);
				System.out.println();
			}
			System.out.println(StringDecoder.decode(""));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VelroniaException se) {
			if (se.getErrorCode() == 0) {
				System.err.println(srcFile + StringDecoder.decode(""));
			} else if (se.getErrorCode() == 1) {
				System.err.println(StringDecoder.decode(""));
			} else
				System.err.println(se.getMessage());
		}
	}

	/** Encrypts or decrypts the given source file into the given target file.
	 * Prints an error and does nothing if the source file does not exist.
	 * @param srcFile Path of the file to be processed
	 * @param dstFile Path of the resulting file
	 * @param key Crypto key
	 * @param encrypt If true, encrypt, if false, decrypt
	 */
	public void processFile(String srcFile, String dstFile, String key, boolean encrypt) throws IOException, VelroniaException {
		File file = new File(srcFile);
		if (!file.exists()) {
			System.err.println(StringDecoder.decode("") + srcFile + StringDecoder.decode(""));
			return;
		}
		processStreams(file, new File(dstFile), key, encrypt);
	}
	
	/** Returns the status of the given file
	 * @param file File to check
	 * @param source The cryptographic key
	 *  
	 * @return An int whose value is 
	 * <br>-1 - cannot check file<br>0 - file is not encrypted<br>1 - file is encrypted and key is good<br> 2 - file is encrypted BUT key is bad
	 */
	public int getFileStatus(File file, String source) {
		if (!file.exists())
			return -1;
		try {
			int keyCode = (source == null ? 0 : source.hashCode());
			InputStream fird = new BufferedInputStream(new FileInputStream(file)); // read the
			// header
			Header header = readHeader(keyCode, fird);
			fird.close();
			if (source != null) { // identify if the file is encrypted AND if the key is good for
						   			// this file
				if (header.valid) {
					if (header.keyMatches)
						return 1; // The file is encrypted and the key hash matches the header
					else
						return 2; // The file is encrypted but the key hash does not match the header
				} else
					return 0; // The file is not encrypted
			} else { // just check if the file is encrypted
				if (header.valid)
					return 1;
				else
					return 0;
			}
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return -1;
		}
	}

	/** Generates a key to be used for encrypting/decrypting files based on a given password.
	 * The key length is always 16 bytes regardless of the length of the given source, and the
	 * key length is always the same, therefore, given the same password, you can always 
	 * generate the same key.
	 * @param source Text from which the key will be generated, usually a password
	 * @return A key value as a SecretKey object
	 */
	private SecretKey makeKey(String source) {
		if (source == null)
			return null;
		
		int keyLen = 16;
		
		if (source.length() < keyLen)
			source = FileUtil.pad(source, keyLen, '0');
		
		byte[] cipher = source.getBytes();
		byte[] keyValue = new byte[keyLen];
		for (int i = 0; i < keyValue.length; i++)
			keyValue[i] = cipher[i];
		
		SecretKey keySpec = new SecretKeySpec(keyValue, keyAlgorithm);

		return keySpec;
	}
	
	private SecretKey deriveKey(String password) {
		SecretKey result = null;
	    SecretKeyFactory factory;
		try {
			factory = SecretKeyFactory.getInstance(StringDecoder.decode(""));
			SecretKey tmp = factory.generateSecret(new PBEKeySpec(
					 password.toCharArray(), salt, 65536, 256));
			result = new SecretKeySpec(tmp.getEncoded(), keyAlgorithm);
		} catch (InvalidKeySpecException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}

	    return result;
	}

	/** This method reads the header of an encrypted file. The header of an encrypted
	 * file is also kept as the last header read.
	 *
	 * @return Header object that contains important information about the file.
	 */
	private Header readHeader(int keyCode, InputStream fird) {
		Header result = new Header();
		DataInputStream dis = new DataInputStream(fird);
		try {
			String algo = dis.readUTF();
			result.valid = algo.equals(keyAlgorithm);
			if (!result.valid)
				return result;
			int key = dis.readInt();
			result.keyHash = key;
			result.keyMatches = (keyCode == result.keyHash);
			int size = dis.readInt();
			result.keySize = size;
			long length = dis.readLong();
			result.length = length;
			long mode = dis.readInt();
			result.mode = mode;
			if (result.keySize == 256 && result.mode == 2
					|| result.keySize == 128 && result.mode == 1) {
				// All good
			} else
				LoggingFW.log(30000, this, StringDecoder.decode("") + result.keySize + StringDecoder.decode("") + result.mode);
		} catch (IOException e) {
			result.valid = false;
		}
		
		
		header = result;
		return result;
	}

	/** Decrypts an input stream into the destination stream.
	 * Read errors are ignored.
	 * @param inputStream Stream with the encrypted contents.
	 * @param destination OutputStream that receives the decrypted contents; it is closed at the end.
	 */
	private void decryptStream(InputStream inputStream, OutputStream destination) {
		try {
			inputStream = new javax.crypto.CipherInputStream(inputStream, decryptor);
			int read = 0;
			long progressCount = 0;
			while ((read = inputStream.read(buffer)) >= 0) {
				destination.write(buffer, 0, read);
				bytesProcessed += read;
				progressCount++;
				// Throttle the reporting, report every so many bytes of processing. 
				// Otherwise, we could end up reporting too much
				if ((progressCount % progressInterval) == 0)
					reportProgress();
			}
			destination.close();
		} catch (IOException e) {
		}
	}

	/** Returns a decryptor. This can be used to decrypt by the use of a <code>OutputStream</code>
	 * object. The resulting <code>OutputStream</code> object can be used as an
	 * argument to constructors that will do the actual writing.
	 * Later inputs to the returned stream will be decrypted and passed on to the original
	 * output stream.
	 * <br><br>
	 * This is used for on-the-fly decryption and doesn't involve temp files. */
	public OutputStream decryptingOutputStream(OutputStream os, String key) {
		SecretKey sk = null;

		if (useStrongKey)
			sk = deriveKey(key);
		else
			sk = makeKey(key);
		initCiphers(sk);

		CipherOutputStream cos = new CipherOutputStream(os, decryptor);
		return cos;
	}

	/**
	 * Returns the decrypted contents of the given file as a String. The original file
	 * is not modified; a temporary copy is decrypted instead.
	 * 
	 * @param file Must exist and must be a valid encrypted file. If not, will result in a
	 * 		<code>VelroniaException</code>.
	 * @param key Pass phrase used to encrypt the file.
	 * @return The decrypted contents of the file.
	 */
	public String decryptFileToString(File file, String key) throws VelroniaException {
		// First duplicate the file - we do not want to modify
		// the orignal.
		File tempFile = TempFileManager.getInstance().createDefaultTempFile();
		FileOperations fmgr = FileSystemProbe.createOperations();
		if (!fmgr.copyFile(file, tempFile))
			throw new VelroniaException(StringDecoder.decode(""));
		
		String result = "";
		// Decrypt the copy in place
		int ok = decryptInPlace(tempFile, key);
		if (ok == 1) {
			try {
				result = FileUtil.readFile(tempFile);
				tempFile.delete();
			} catch (IOException e) {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
			}
		} else {
			tempFile.delete();
			throw new VelroniaException(StringDecoder.decode("") + ok);
		}
		return result;
	}
	
	/** Initializes the ciphers according to the value of the <code>useStrongKey</code> variable.
	 * If this member is true, the ciphers are initialized with a zero initialization vector.
	 * Otherwise, plain AES is used. Errors are kept in <code>lastError</code>.*/
	private void initCiphers(SecretKey key) {
		try {
			//*** Create Cipher
			if (useStrongKey) {
				// We need a "parameter spec" only for AES - this is the initial vector
				byte[] ivBytes = new byte[16];
				IvParameterSpec paramSpec = new IvParameterSpec(ivBytes);
				encryptor = Cipher.getInstance(StringDecoder.decode(""));
				decryptor = Cipher.getInstance(StringDecoder.decode(""));
				//*** Initialize the Ciphers to ENCRYPT AND DECRYPT
				encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);
			} else {
				encryptor = Cipher.getInstance(keyAlgorithm);
				decryptor = Cipher.getInstance(keyAlgorithm);
				// No parameter spec necessary
				//*** Initialize the Ciphers to ENCRYPT AND DECRYPT
				encryptor.init(Cipher.ENCRYPT_MODE, key);
				decryptor.init(Cipher.DECRYPT_MODE, key);
			}
			if (LoggingFW.isDebugEnabled(this)) {
				byte[] iv = encryptor.getIV();
				LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + encryptor.getAlgorithm() + StringDecoder.decode(""));
				LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + encryptor.getBlockSize());
				if (iv != null)
					FileUtil.logBytes(StringDecoder.decode(""), iv);
				else
					LoggingFW.log(10000, unusedEmpty, StringDecoder.decode(""));
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			lastError = e.getMessage();
		}
	}

	/** Decrypts the input file into the destination file. The input file is not modified.
	 * @param inputFile Encrypted file
	 * @param destinationFile File that receives the decrypted contents
	 * @param key Crypto key
	 * @return 1 means success; -3 means an error occurred; -4 means the wrong key was used
	 */
	public int decryptFile(File inputFile, File destinationFile, String key) {
		return runFile(inputFile, destinationFile, key, false);
	}

	/**
	 * This writes the encrypted version of the source stream on a sink stream.
	 * It is assumed that the cipher has been initialized before this method is called.
	 * The sink is closed at the end.
	 * @return Number of bytes read from the source
	 */
	private long copyWithCipher(InputStream source, OutputStream sink) throws IOException {
		long result = 0;
		sink = new javax.crypto.CipherOutputStream(sink, encryptor);
		int read = 0;
		long progressCount = 0;
		while ((read = source.read(buffer)) >= 0) {
			result += read;
			sink.write(buffer, 0, read);
			bytesProcessed += read;
			progressCount++;
			// Throttle the reporting, report every so many bytes of processing. 
			// Otherwise, we could end up reporting too much
			if ((progressCount % progressInterval) == 0)
				reportProgress();
		}
		sink.close();
		return result;
	}

	/**
	 * Decrypts a Base 64 String that was encrypted using encryptHex and returns the
	 * decrypted String, or null on failure.
	 */
	public String decryptHex(String hex) {
		String result = null;
		try {
			byte[] arr = Base64Codec.decode(hex.toCharArray());
			arr = decryptor.doFinal(arr);
			result = new String(arr, unusedEmpty);
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Encrypts the given String with the current encryptor and returns the result
	 * in Base 64, or null on failure.
	 */
	public String encryptHex(String text) {
		String result = null;
		try {
			byte[] arr = text.getBytes(unusedEmpty);
			arr = encryptor.doFinal(arr);
			result = new String(Base64Codec.encode(arr));
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public String getHeaderInfo() {
		if (header == null)
			return StringDecoder.decode("");
		else
			return header.describe();
	}

	/** Returns a Decryptor. This can be used to decrypt as an <code>InputStream</code>
	 * object. The resulting <code>InputStream</code> object can be used as an
	 * argument to constructors, for instance <code>BufferedReader</code>. Later
	 * reads from the returned stream will be decrypted from the original
	 * inputStream.
	 * <br><br>
	 * This is used for on-the-fly decryption and doesn't involve temp files. */
	public InputStream decryptingInputStream(InputStream is, String key) {

		SecretKey sk = null;

		if (useStrongKey)
			sk = deriveKey(key);
		else
			sk = makeKey(key);
		initCiphers(sk);

		CipherInputStream cis = new CipherInputStream(is, decryptor);
		return cis;
	}
	/** Takes an unencrypted file and encrypts it. After encryption, the file remains
	 * under the same name, hence the phrase <i>in place</i>.
	 * 
	 * @param file File to be encrypted; the file will be replaced by its encrypted version.
	 * @param key Crypto key
	 * @return 1 means success; -2 means the file could not be replaced; -3 means an error
	 * occurred; -4 means the wrong key was used
	 */
	public int encryptFile(File file, String key) {
		return processInPlace(file, key, true);
	}
	
	/** Takes an encrypted file and restores it to the unencrypted form. After decryption, the file remains
	 * under the same name, hence the phrase <i>in place</i>.
	 * 
	 * @param file File to be decrypted; the file will be replaced by its decrypted version.
	 * @param key Crypto key
	 * @return 1 means success; -2 means the file could not be replaced; -3 means an error
	 * occurred; -4 means the wrong key was used
	 */
	public int decryptInPlace(File file, String key) {
		return processInPlace(file, key, false);
	}
	
	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
	}

	/**
	 * Encrypts or decrypts the input file into the target file and maps errors
	 * to result codes.
	 * @param inputFile File that needs to be encrypted/decrypted.
	 * @param targetFile  If null, it will cause an exception
	 * @param source The password that will be used for encrypting or decrypting the file.
	 * @param encrypt If true, then file will be encrypted, otherwise decrypted.
	 * 
	 * @return int -3 means an error occured; -4 means the wrong key was used; 1 means success
	 */
	private int runFile(File inputFile, File targetFile, String source, boolean encrypt) {
		int result = 1;
		String mode = (encrypt ? StringDecoder.decode("") : StringDecoder.decode(""));
		try {
			processStreams(inputFile, targetFile, source, encrypt);
		} catch (IOException e) {
			String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + inputFile.getAbsolutePath() 
							+ StringDecoder.decode("")+e.getMessage();
			LoggingFW.log(40000, this, msg);
			LoggingFW.log(10000, unusedEmpty, msg);
			result = -3; // file error
		} catch (VelroniaException se) {
			if (se.getErrorCode() == 2) {
				String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + inputFile.getAbsolutePath() + StringDecoder.decode("") + se.getMessage();
				LoggingFW.log(40000, this, msg);
				LoggingFW.log(10000, unusedEmpty, msg);
				result = -4; // wrong key
			} else {
				String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + inputFile.getAbsolutePath() + StringDecoder.decode("") + se.getMessage();
				LoggingFW.log(40000, this, msg);
				LoggingFW.log(10000, unusedEmpty, msg);
				result = -3; // file error
			}
		} catch (Throwable t) { // This may be OutOfMemoryError
			String msg = StringDecoder.decode("") + mode + StringDecoder.decode("") + t.getMessage();
			LoggingFW.log(40000, this, msg);
			LoggingFW.log(10000, unusedEmpty, msg);
			result = -3; // file error
		}
		return result;
	}

	/**
	 * The most basic of all the methods. All file methods of class FileCipher are
	 * written in terms of this method
	 * @param inputFile File to encrypt/decrypt.
	 * @param targetFile File that receives the result.
	 * @param key Secret/password
	 * @param encrypt If true, encrypt, if false, decrypt
	 * @throws VelroniaException 
	 * @throws IOException 
	 */
	public void processStreams(File inputFile, File targetFile, String key, boolean encrypt) throws IOException, VelroniaException {
		SecretKey sk = null;
		if (useStrongKey)
			sk = deriveKey(key);
		else 
			sk = makeKey(key);
		initCiphers(sk);
		if (lastError != null)
			throw new VelroniaException(lastError);

		BufferedInputStream fird = new BufferedInputStream(new FileInputStream(inputFile)); // read the
																					// source file
		BufferedOutputStream duster = new BufferedOutputStream(new FileOutputStream(targetFile)); // write the target file

		totalLength = inputFile.length();
		bytesProcessed = 0;
		if (encrypt) {
			LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + inputFile.getName());
			// Write the header
			DataOutputStream dos = new DataOutputStream(duster);
			dos.writeUTF(keyAlgorithm);
			dos.writeInt(key.hashCode());
			dos.writeInt(useStrongKey ? 256 : 128);
			dos.writeLong(inputFile.length());
			dos.writeInt(useStrongKey ? 2 : 1);
			
			// Also write the data
			long count = copyWithCipher(fird, duster);
			if (count != inputFile.length())
				throw new VelroniaException(StringDecoder.decode("") + inputFile.getAbsolutePath() + StringDecoder.decode("") + count);
		} else {
			LoggingFW.log(10000, unusedEmpty, StringDecoder.decode("") + inputFile.getName());
			Header h = readHeader(key.hashCode(), fird);
			if (h.valid) {
				if (h.keyMatches) {
					if (h.keySize == 256 && !useStrongKey) {
						// In this case, re-init but use strong key
						useStrongKey = true;
						SecretKey skLocal = deriveKey(key);
						initCiphers(skLocal);
						if (lastError != null){
							fird.close();
							duster.close();
							throw new VelroniaException(lastError);
						}
					} else if (h.keySize == 128 && useStrongKey) {
						// In this case, re-init but use weak key
						useStrongKey = false;
						SecretKey skLocal = makeKey(key);
						initCiphers(skLocal);
						if (lastError != null){
							fird.close();
							duster.close();
							throw new VelroniaException(lastError);
						}
					}
					decryptStream(fird, duster);
				} else {
					fird.close();
					duster.close();
					throw new VelroniaException(StringDecoder.decode("") + key.hashCode() + StringDecoder.decode("") + h.keyHash, 2);
				}
			} else {
				fird.close();
				duster.close();
				throw new VelroniaException(StringDecoder.decode(""), 1);
			}
		}
        try {
			fird.close();
	        duster.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}

	}

	/** Returns the size the file had before it was encrypted, as stored in its header.
	 * @param sourceFile Encrypted file whose original size is to be determined.
	 * @param key Hash of the key used during encryption.
	 * @return Size of the file before encryption.<br><br>
	 * -1 if the file does not exist<br> -2 if the file is not encrypted<br> -3 if the key hash does not match<br>
	 * -4 if there was an I/O error.
	 */
	public long getOriginalSize(File sourceFile, int key) {		
		if (!sourceFile.exists())
			return -1;
		
		long length = -1;
		try {
			InputStream fird = new BufferedInputStream(new FileInputStream(sourceFile)); // read the
																						 // header
			Header header = readHeader(key, fird);
			fird.close();
			if (header.valid) { 
				if (header.keyMatches)
					length = header.length;
				else
					return -3; // The file is encrypted but the key hash does not match
			} else
				return -2; // The file is not encrypted
			
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return -4;
		}
		return length;

	}

	/** Calls {@link #getFileStatus(File, String)} */
	public int getEncryptionStatus(File sourceFile) {
		return getFileStatus(sourceFile, null);
	}
	
	/**
	 * Encrypts the given payload as a token and URL-encodes the result.
	 * 
	 * @param planTextPayload Payload to be encrypted
	 * @return Encrypted value, ready to be used in an URL, or an empty string on failure.
	 */
	public static String encodeForUrl(String planTextPayload) {
		try {
		    String encrypted = encryptToken(planTextPayload);
		    String urlEncoded = URLEncoder.encode(encrypted, "");
		    return urlEncoded;
	    } catch (UnsupportedEncodingException e) {
	    	LoggingFW.log(40000, unusedEmpty, StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
	    	LoggingFW.log(40000, unusedEmpty, StringDecoder.decode("") + e.getMessage());
		}
		return unusedEmpty; 
	}
	
	/** The same as {@link #encryptText(String, String)} only that the encryption key is fixed
	 * and the token suffix is appended.
	 * @param planTextPayload Payload to be encrypted.
	 * @return Encrypted payload, base 64 encoded
	 * @throws VelroniaException
	 */
	public static String encryptToken(String planTextPayload) throws VelroniaException {
		if (planTextPayload == null)
			return null;
		
		byte[] bytes = planTextPayload.getBytes(StandardCharsets.UTF_8);
		String encoded = new String(Base64Codec.encode(bytes));
		String encrypted = encryptText(encoded, unusedText);
		StringBuilder sb = new StringBuilder();
		sb.append(encrypted);
		sb.append(tokenSuffix);
		
		return sb.toString();
	}

	/**
	 * Decrypts the given encrypted <code>String</code> by removing the token
	 * suffix from it, decrypting it with the fixed key and decoding the Base 64 result.
	 * 
	 * @param encryptedPayload
	 *            Payload to be decrypted
	 * @return Plain text value of the given value
	 * @throws VelroniaException
	 */
	public static String decryptToken(String encryptedPayload) throws VelroniaException {
		if (encryptedPayload == null)
			return null;

		if (encryptedPayload.endsWith(tokenSuffix) == false)
			throw new VelroniaException(StringDecoder.decode(""), 5006);

		String encryptedPart = encryptedPayload.substring(0, encryptedPayload.length() - tokenSuffix.length());
		String encoded = FileCipher.decryptText(encryptedPart, unusedText);
		String result = new String(Base64Codec.decode(encoded.toCharArray()), StandardCharsets.UTF_8);
		return result;
	}
	
	/** Decrypts the given text using the given key.
	 * @param cipherText This method expects the text to be encrypted and embedded in Base 64 string.
	 * @param key Encryption key
	 * @throws VelroniaException
	 */
	public static String decryptText(String cipherText, String key) throws VelroniaException {
		byte[] decoded = null;
		
		if (cipherText == null || cipherText.length() < key.length())
			throw new VelroniaException(StringDecoder.decode(""));

		char[] keyArray = cipherText.toCharArray();
		byte[] source = Base64Codec.decode(keyArray);
		decoded = FileCipher.decryptBytes(source, key);

		String result = new String(decoded);
		return result;
	}
}

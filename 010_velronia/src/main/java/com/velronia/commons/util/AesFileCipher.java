/*
 * Encrypts and decrypts whole files with AES, and also short strings and URL tokens; it has a
 * command line front end and a directory walker. Each encrypted file starts with a header that
 * transformFile writes and readHeader parses: an algorithm string, the password's hashCode, a
 * block size of 128 or 256, the original length and a format version. The cipher stream follows
 * the header. A key comes either from padding and truncating the password to 16 bytes or, when
 * use256 is set, from a SecretKeyFactory over a PBEKeySpec. initCiphers turns that key into the
 * shared encryptCipher and decryptCipher fields. Because those fields are instance state,
 * encryptText and the one-argument decryptWithKey work only after transformFile has set up the
 * ciphers.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.FileStatusListener;
import com.velronia.commons.listener.ProgressListener;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.JvmZipSupport;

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
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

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
 * The AES cipher 
 *
 */
public class AesFileCipher {
	// The suffix is appended to the encrypted token.
	public static String suffix = "";
	
	private static final String TAG = "";
	private static final String ALGORITHM = "AES";
	private static final String EMPTY = "";
	private static final String CIPHER_ALGORITHM = "AES";

	/**
	 * Progress is reported once every 300 reads. With the 4096-byte buffer that is at most
	 * 1,228,800 bytes between reports, and fewer when reads return short.
	 */
	private static final long PROGRESS_INTERVAL = 300;

	/**
	 * Set by initCiphers when cipher setup throws. transformFile checks it after each initCiphers
	 * call and rethrows it as a VelroniaException.
	 */
	private String errorMessage = null;
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private ProgressListener progressListener;
	/**
	 * Running count of bytes written by encryptStream or decryptStream. transformFile resets it to
	 * 0 for each file, and reportProgress divides it by totalBytes.
	 */
	private long bytesDone = 0;
	/**
	 * Shared read buffer for encryptStream and decryptStream of this instance.
	 */
	private byte[] buffer = new byte[4096]; // 4k buffer
	private long totalBytes;
	/**
	 * Last header stored by readHeader, shown through describeHeader. A header whose algorithm tag
	 * does not match is returned early and never stored here.
	 */
	private AesFileCipher.Header header;
	byte[] salt = new byte[]{};
	
	int version = 19;
	/**
	 * Selects derived 256-bit keys with an IV-based cipher over padded 128-bit keys. During
	 * decryption transformFile switches it to match the file header, and the new value stays for
	 * later calls on this instance.
	 */
	private boolean use256 = false;

	public AesFileCipher(boolean use256) {
		this.progressListener = null;
		this.use256 = use256;
		// If use256 is requested and the value from JvmZipSupport.getJvmVersionLimit is below 162,
		// 256-bit mode is turned off and a message is logged. The instance then behaves like one
		// built with false.
		int limit = JvmZipSupport.getJvmVersionLimit();
		
		if ( use256 && limit < 162) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			this.use256 = false;
		}
	}
	
	/**
	 * use256 keeps its default false, so files are encrypted with the 16-byte password key.
	 * Decryption can still switch to 256 from a file header.
	 */
	public AesFileCipher() {
		this.progressListener = null;
	}
	
	/**
	 * The listener receives percentages from reportProgress. use256 stays false.
	 */
	public AesFileCipher(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Encrypts the text into a token and URL-encodes it.
	 */
	public static String encodeToken(String text) {
		// Any encoding or token failure is logged and EMPTY is returned rather than thrown.
		try {
			String token = encryptToken( text);
			return URLEncoder.encode( token, EMPTY);
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log( 40000, TAG, StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, TAG, StringDecoder.decode("") + e.getMessage());
		}

		return EMPTY;
	}

	/**
	 * Builds a 16-byte AES key straight from the password text. A password shorter than 16
	 * characters is first run through ByteCodec.pad with '0' up to keySize. Only the first 16
	 * bytes of its platform-default encoding are then kept; for example, a 20-character ASCII
	 * password keeps only its first 16 bytes. A null password gives a null key, which makes
	 * initCiphers fail and set errorMessage.
	 */
	private SecretKey buildKey( String password) {
		if ( password == null ) {
			return null;
		}
		
		int keySize = 16; // 16 bytes = 128 bits
		
		// password is too short
		if ( password.length() < keySize ) {
			password = ByteCodec.pad( password, keySize, '0');
		}
		
		//  Convert the string into bytes
		byte[] rawKey = password.getBytes();
		
		// Trim down the bytes
		byte rawNewKey[] = new byte[keySize];
		
		// This copy needs rawKey to hold at least 16 bytes, which the padding step is there to
		// provide.
		for ( int u = 0; u < keySize; u++) {
			rawNewKey[u] = rawKey[u];
		}
		
		SecretKey key = new SecretKeySpec( rawNewKey, ALGORITHM);
		
		return key;
	}
	
	/**
	 * Build secret key from the password
	 */
	private SecretKey deriveKey( String password) {
		// Runs the password through the factory with 65536 iterations and a 256-bit output, then
		// rewraps the encoded bytes as an AES key. Lookup or spec failures are logged and give
		// null, so the next initCiphers call fails and sets errorMessage. password must not be
		// null, since toCharArray is called before any check.
		SecretKey key = null;
		SecretKey inter = null;
		
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance( StringDecoder.decode(""));
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
			inter = factory.generateSecret(spec);
			key = new SecretKeySpec(inter.getEncoded(), CIPHER_ALGORITHM);
		}
		catch ( InvalidKeySpecException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")+ e.getMessage());
		} 
		catch (NoSuchAlgorithmException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")+ e.getMessage());
		}
		
		return key;
	}
	
	/**
	 * Reads only the header and returns the stored original length. The other results are -1 if
	 * the file is missing, -2 if the header is not valid, -3 if passwdHash differs from the stored
	 * hash, and -4 on an I/O error.
	 */
	public long getOriginalLength( File file, int passwdHash) {
		if ( !file.exists() ) {
			return -1;
		}
		
		// Test the key
		try {
			InputStream is = new BufferedInputStream(new FileInputStream( file));
			Header header = readHeader( passwdHash, is);
			is.close();
			
			if (!header.isValid) {
				return -2;
			}
			
			if ( !header.isPasswordValid ) {
				return -3;
			}
			
			return header.length;
			
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		
		return -4;
	}
	
	/**
	 * Returns the 'Header' indicating the algorithm used to build a file. This method expects
	 * that the IS to be at the 0 position
	 * @param inputStream
	 */
	private Header readHeader( int returnPassword, InputStream inputStream) {
		// Reads the fields in exactly the order transformFile writes them: UTF string, int, int,
		// long, int. DataInputStream reads straight through to the given stream, so the caller's
		// stream is left just after the header, where the cipher data begins. An IOException, such
		// as a file shorter than the header, marks the header invalid.
		Header header = new Header();
		
		inputStream = new DataInputStream( inputStream);

		try {
			String algorithm = ((DataInputStream) inputStream).readUTF();
			
			header.isValid = algorithm.equals( ALGORITHM);
			
			// When the tag does not match, the later fields keep their defaults, and this.header
			// is not updated.
			if ( !header.isValid ) {
				return header;
			}
			
			header.passwordHash = ((DataInputStream) inputStream).readInt();
			header.isPasswordValid =  (returnPassword == header.passwordHash );
			
			header.blockSize = ((DataInputStream) inputStream).readInt();
			header.length = ((DataInputStream) inputStream).readLong();
			header.version = ((DataInputStream) inputStream).readInt();

			// 128 with version 1 and 256 with version 2 are the only pairs transformFile writes.
			// Any other pair is only logged, and the header is still returned as valid.
			boolean isAES8 = header.blockSize == 128 && header.version == 1;
			boolean isAES256 = header.blockSize == 256 && header.version == 2;
			
			if ( !( isAES8 || isAES256 )) {
				LoggingFW.log( 30000, this, StringDecoder.decode("") + header.blockSize + StringDecoder.decode("") + header.version);
			}
		} catch (IOException e) {
			header.isValid = false;
		}
		
		this.header = header;
		return header;
	}
	
	/**
	 * Parsed file header. isValid is false when the algorithm tag did not match or reading failed.
	 * isPasswordValid compares the stored hash with the one passed to readHeader. version is read
	 * as an int but held in a long.
	 */
	private class Header {
		boolean isValid = false;
		boolean isPasswordValid = false;
		long length = 0; // length of the original file
		int blockSize;
		long version;	// 1 corresponds to AES 128-bit, 2 to AES 256-bit
		int passwordHash;
		
		/**
		 * Joins the hash, block size, version, length and password check into one line for
		 * describeHeader.
		 */
		public String describe() {
			return( StringDecoder.decode("") + passwordHash + StringDecoder.decode("") + blockSize +
				StringDecoder.decode("") + version + StringDecoder.decode("") + length +
				StringDecoder.decode("") + isPasswordValid);
		}
	}

	/**
	 * Command line entry point for encrypting and decrypting files.
	 */
	public static void main( String[] args) {
		// With fewer than two arguments only the usage text is printed.
		if (args.length < 2) {
			printUsage();
			return;
		}

		String inputFile = null;
		String outputFile = null;
		String password = null;
		String pswFile = null;
		boolean bEncrypt = true;
		boolean bFileToken = false;
		boolean bPasswordCheck = false;
		boolean bGenerate = false;
		boolean bVerify = false;
		int bitsPerKey = 16;

		for ( int u = 0; u < args.length; u++) {
			String key = args[u];

			if (!key.startsWith(""))
				continue;

			// Each option that takes a value consumes the next argument through ++u. If such an
			// option is the last argument, its test fails and it falls through to the later
			// branches.
			if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				inputFile = args[++u];
			} else if ( key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				String act = args[++u];
				
				if ( act.equals( StringDecoder.decode("")) ) {
					bEncrypt = true;
				}
				else if ( act.equals( StringDecoder.decode("")) ) {
					bEncrypt = false;
				}
				else {
					System.err.println( StringDecoder.decode(""));
					return;
				}
				
			} else if ( key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				password = args[++u];
			} else if ( key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				pswFile = args[++u];
			} else if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				bPasswordCheck = true;
				inputFile = args[++u];
			} else if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				bFileToken = true;
				pswFile = args[++u];
			} else if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				bVerify = true;
				pswFile = args[++u];
			} else if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				outputFile = args[++u];
			} else if (key.equals( StringDecoder.decode("")) && (u + 1 < args.length)) {
				bitsPerKey = ByteCodec.parseInt( args[++u], 16);
			} else if (key.equals( StringDecoder.decode(""))) {
				bGenerate = true;
			} else {
				System.out.println(StringDecoder.decode("") + key);
				return;
			}
		}

		// Quick code path
		if (bVerify && pswFile != null && pswFile.length() > 0) {
			System.out.println(ByteCodec.verifyToken(pswFile, bitsPerKey));
			return;
		}
		if (bFileToken && pswFile != null && pswFile.length() > 0) {
			System.out.println(ByteCodec.createToken(pswFile, bitsPerKey));
			return;
		}
		
		if ( bPasswordCheck && inputFile != null && inputFile.length() > 0) {
			AesFileCipher cs = new AesFileCipher();
			
			try {
				// Hash 0 is passed only because this mode prints the header fields and ignores
				// isPasswordValid.
				AesFileCipher.Header h = cs.readHeader( 0, new BufferedInputStream( new FileInputStream( inputFile)));
				if ( h.isValid) {
					System.out.println( StringDecoder.decode("") + h.passwordHash);
					System.out.println( StringDecoder.decode("") + h.blockSize);
					System.out.println( StringDecoder.decode("") + h.length);
					System.out.println( StringDecoder.decode("") + h.version);
				}
				else {
					System.out.println( StringDecoder.decode("")); 
				}
				
				return;
			} catch (Exception e) {
				System.out.println( e.getMessage());
				return;
			}
		}
		
		// Standard code path
		if (bGenerate && password != null && password.length() > 0) {
			// In generate mode the password argument is used as the path of the file that receives
			// the random key bytes.
			if ( writeRandomKey( new File(password))) {
				System.out.println( StringDecoder.decode("") + password);
			} else {
				System.err.println( StringDecoder.decode(""));
			}
			return;
		}

		// If no password file option was given, the password argument names a key file whose
		// content, read through ByteCodec.readKeyFile, is stored in pswFile. From here on pswFile
		// holds the password text passed to processFile.
		if (pswFile == null && password != null) {
			try {
				pswFile = ByteCodec.readKeyFile(password);
			} catch (IOException e) {
				System.err.println( e.getMessage());
				return;
			}
		}	

		try {
			// Generate random file name, if one is not provided.
			File tempOut = null;
			// Without an output path the result goes to a temp file. Its content is printed once
			// processing finishes.
			if (outputFile == null || outputFile.isEmpty()) {
				tempOut = TempFileManager.getInstance().createDefaultTempFile(); 
				outputFile = tempOut.getAbsolutePath();
			}

			AesFileCipher cs = new AesFileCipher();
			cs.processFile( inputFile, outputFile, pswFile, bEncrypt);
			
			// In case it had been a temp file, print the content
			if ( tempOut != null && tempOut.exists()) {
				String s = ByteCodec.readFileToString(tempOut);
				
				System.out.println();
				System.out.println( s);
				System.out.println();
			}
			
			System.out.println( StringDecoder.decode(""));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VelroniaException e) {
			// Error code 1 comes from transformFile when the input has no valid header. Other
			// codes, apart from 0, print the exception message.
			if ( e.getErrorCode() == 0) {
				System.err.println( inputFile + StringDecoder.decode(""));
			} else if (e.getErrorCode() == 1) {
				System.err.println( StringDecoder.decode(""));
			} else {
				System.err.println(e.getMessage());
			}
		}
	}
	
	
	private static void printUsage() {
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
		System.out.println();
		System.out.println( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode(""));
	}

	/**
	 * Returns transformInPlace's status: 1 on success, -2 on a delete or move failure, -3 on
	 * errors, -4 on a wrong password.
	 */
	public int encryptInPlace( File source, String password) {
		return transformInPlace( source, password, true);
	}

	public int decryptInPlace( File source, String password) {
		return transformInPlace( source, password, false);
	}

	/**
	 * Writes the result to a temp file first, then deletes the source and moves the temp file into
	 * its place. Failures are logged through both log calls and turned into negative status codes
	 * instead of exceptions.
	 */
	private int transformInPlace( File source, String password, boolean encrypt) {
		// Temporary output file
		File out = TempFileManager.getInstance().createDefaultTempFile();  

		String task = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");
	
		try {
			transformFile( source, out, password, encrypt);
			
			// Keep original file last modified date so that when encrypted, the modification date
			// is not destroyed
			long ts = source.lastModified();
			
			// Delete the original file
			if ( source.delete() ) {
				// Now, move the temp file to the original file
				if ( FileOperations.getInstance().moveFile( out, source)) {
					// The timestamp was read before the delete, because the deleted file has no
					// lastModified to read afterwards.
					source.setLastModified( ts);
					String s = new StringBuilder( StringDecoder.decode( "")).append( task).append( StringDecoder.decode( "")).append( source).toString();
					LoggingFW.log(10000, TAG, s);
					return 1;
					
				} else {
					String s = new StringBuilder( StringDecoder.decode( "")).append( task).append( StringDecoder.decode( "")).append( source).toString();
					LoggingFW.log(10000, TAG, s);
					return -2;
				}
			} else {
				String s = new StringBuilder( StringDecoder.decode( "")).append( task).append( StringDecoder.decode( "")).append( source).toString();
				LoggingFW.log(10000, TAG, s);
				return -2;
			}
			
			
		} catch (IOException e) {
			String s = new StringBuilder( StringDecoder.decode( "")).append( task).append(" " ).append( source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, TAG, s);
			return -3;
		}
		catch (VelroniaException e) {
			// Code 2 is transformFile's wrong-password error, which is reported as -4 so that
			// callers can tell it apart from other failures.
			if ( e.getErrorCode() == 2) {
				String s = new StringBuilder( StringDecoder.decode( "")).append( task).append(" " ).append( source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, TAG, s);
				return -4;
			} else {
				String s = new StringBuilder( StringDecoder.decode( "")).append( task).append(" " ).append( source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, TAG, s);
				return -3;
			}
		} catch (Throwable e) {
			String s = new StringBuilder( StringDecoder.decode( "")).append( task).append(StringDecoder.decode("")).append(e.getMessage()).toString();
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, TAG, s);
			return -3;
		}
		
	}

	/**
	 * Encrypts or decrypts inputFile into outFile.
	 * @throws VelroniaException 
	 * @throws IOException 
	 */
	public void transformFile(File inputFile, File outFile, String password, boolean encrypt) throws IOException, VelroniaException {
		// Chooses the key according to use256 and sets up both ciphers. It then either writes a
		// header followed by the encrypted stream, or validates the header and decrypts what
		// follows it. When decrypting, the key mode is switched to match the file's block size
		// before any data is read. Streams opened here are closed on the error paths shown and at
		// the end.
		SecretKey secretKey;
		
		if ( use256) {
			secretKey = deriveKey( password);
		}
		else {
			secretKey = buildKey( password);
		}
		
		initCiphers( secretKey);

		if ( errorMessage != null) {
			throw new VelroniaException( errorMessage);
		}

		BufferedInputStream bis = new BufferedInputStream( new FileInputStream( inputFile));		
		BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( outFile));
		// While decrypting, this length includes the header and padding, so percentages are
		// measured against the encrypted file size.
		totalBytes = inputFile.length();
		bytesDone = 0;

		// Process the file
		if ( encrypt) {
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + inputFile.getName());

			// Write the header, including the password hash, at the beginning of the file
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF( ALGORITHM);
			// The header stores password.hashCode(). Decryption, checkPassword and verifyFile
			// compare against this int and never try the key.
			dos.writeInt( password.hashCode());
			dos.writeInt( use256 ? 256 : 128);
			dos.writeLong( inputFile.length());
			dos.writeInt( use256 ? 2 : 1);

			
			long processed = encryptStream( bis, bos);

			// A processed count that differs from the file length means the input changed or was
			// not read to its end.
			if ( processed != inputFile.length()) {
				throw new VelroniaException( new StringBuilder( StringDecoder.decode( "")).append( inputFile.getAbsolutePath()).append( StringDecoder.decode("")).append( processed).toString());
			}
		} else {
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + inputFile.getName());

			// Validate the password in the file
			Header h = readHeader( password.hashCode(), bis);
			
			if ( !h.isValid) {
				bis.close();
				bos.close();
				throw new VelroniaException( StringDecoder.decode( ""), 1);
			} 
			
			if ( !h.isPasswordValid) {
				bis.close();
				bos.close();
				throw new VelroniaException( new StringBuilder( StringDecoder.decode( "")).append( password.hashCode()).append( StringDecoder.decode( "")).append( h.passwordHash).toString(), 2);
			}
			
			// Adjust the key if necessary
			if ( h.blockSize == 256 && !use256) {
				use256 = true;
				
				secretKey = deriveKey( password);
				initCiphers( secretKey);

				if ( errorMessage != null) {
					bis.close();
					bos.close();
					throw new VelroniaException( errorMessage);
				}
			} else if (h.blockSize == 128 && use256) {
				use256 = false;
				secretKey = buildKey( password);
				initCiphers( secretKey);

				if ( errorMessage != null) {
					bis.close();
					bos.close();
					throw new VelroniaException( errorMessage);
				}
			}
			
			
			decryptStream( bis, bos);
		}
		
		try {
			bis.close();
			bos.close();
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		
	}

	/**
	 * Returns a fixed text until readHeader has stored a header on this instance.
	 */
	public String describeHeader() {
		
		if ( header == null ) {
			return StringDecoder.decode("");
		}
		
		return header.describe();
	}
	
	/**
	 * The 256 path uses an IvParameterSpec over a new 16-byte array, and the same spec goes to
	 * both ciphers so that decryption uses the IV encryption used. The 128 path asks for plain
	 * "AES", which takes the provider's default mode and padding. Exceptions are recorded in
	 * errorMessage, not thrown. Debug logging of algorithm, block size and IV runs only when debug
	 * is enabled.
	 */
	private void initCiphers( SecretKey secretKey) {
		try {
			//Create the AES cipher for encryption and decryption
			if ( use256) {
				byte[] iv = new byte[16];
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
				encryptCipher  = Cipher.getInstance( StringDecoder.decode(""));
				decryptCipher  = Cipher.getInstance( StringDecoder.decode(""));
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
				decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
			}
			else {
				encryptCipher  = Cipher.getInstance("AES");
				decryptCipher  = Cipher.getInstance("AES");
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
				decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);	
			}

			// Debug messages
			if ( !LoggingFW.isDebugEnabled( this) ) {
				return;
			}

			// Initialization vector used for encryption
			byte[] encryptionIv = encryptCipher.getIV();
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + encryptCipher.getAlgorithm() + StringDecoder.decode(""));
			LoggingFW.log(10000, TAG, StringDecoder.decode("") + encryptCipher.getBlockSize());

			if (encryptionIv != null) {
				ByteCodec.dumpBytes(StringDecoder.decode(""), encryptionIv);
			} else {
				LoggingFW.log(10000, TAG, StringDecoder.decode(""));
			}
			
		} catch (Exception e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
			errorMessage = e.getMessage();
		} 
	}

	/**
	 * Returns the number of plaintext bytes read. transformFile compares it with the input length.
	 */
	private long encryptStream( InputStream in, OutputStream out) throws IOException {
		long bytesProcessed = 0;
		out = new CipherOutputStream( out, encryptCipher);
		int numRead = 0;

		long nr = 0;
		while ((numRead = in.read(buffer)) >= 0) {
			bytesProcessed+= numRead;
			out.write( buffer, 0, numRead);
			bytesDone += numRead;

			if ( ++nr % PROGRESS_INTERVAL == 0 ) {
				reportProgress();
			}
		}
		// Closing the CipherOutputStream finishes the cipher, writing the last padded block, and
		// also closes the underlying stream. Without the close the file would be cut short.
		out.close();

		return bytesProcessed;
	}

	/**
	 * Decrypt a file
	 * @param in	Read input from this stream
	 * @param out	Write decrypted output to this stream
	 */
	private void decryptStream( InputStream in, OutputStream out) {
		// Reads through a CipherInputStream built on the stream that readHeader left positioned
		// after the header. bytesDone counts the decrypted bytes written.
		try {
			in = new CipherInputStream( in, decryptCipher);
			int numRead = 0;
			long nr = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);
				bytesDone += numRead;

				if ( ++nr % PROGRESS_INTERVAL == 0 ) {
					reportProgress();
				}
			}
			out.close();
		} catch (IOException e) {
		}
	}

	private void reportProgress() {
		// Guards the division below; an empty input only logs a message.
		if (totalBytes == 0) {
			LoggingFW.log( 10000, TAG, StringDecoder.decode(""));
			return; 
		}

		// The percentage is computed in long arithmetic before it widens to double, so fractions
		// are dropped. For example, 1,228,800 done of 5,000,000 total gives 122,880,000 /
		// 5,000,000 = 24, not 24.576.
		double percentDone = bytesDone * 100L /totalBytes;
		LoggingFW.log( 10000, TAG, StringDecoder.decode("") + percentDone );

		if ( progressListener == null ) {
			return;
		}
		progressListener.updatePercentDone( 0, (int) percentDone);
	}

	/**
	 * Uses encryptCipher from the last initCiphers call, so transformFile must have run first. The
	 * result is Base64 text, or null when encryption fails.
	 */
	public String encryptText( String str) {
		byte[] bytes = null;
		
		String rt = null;
		
		try {
			bytes = str.getBytes( EMPTY);
			bytes = encryptCipher.doFinal( bytes);
			rt = new String( Base64Codec.encode( bytes));
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		
		return rt;
	}

	/**
	 * A missing input file only prints a message and returns, so the caller sees no exception.
	 */
	public void processFile( String inputFileName, String outFileName, String password, boolean bEncrypt) throws IOException, VelroniaException {
		File file = new File( inputFileName);
		if (!file.exists()) {
			System.err.println( new StringBuilder( StringDecoder.decode(""))
				.append( inputFileName).append( StringDecoder.decode(""))
				.toString());
			return;
		}
		File outFile = new File( outFileName);
		transformFile( file, outFile, password, bEncrypt);
	}
	
	/**
	 * Returns whether a file is encrypted or not
	 * @param file the file
	 * @return 1 if encrypted, 0 if not, -1 on error
	 */
	public int isEncrypted( File file) {
		// checkPassword with a null password tests only the header. The result is 1 for a valid
		// header, 0 for none, and -1 for a missing file or an I/O error.
		int rv = checkPassword( file, null);

		return rv;
	}

	/**
	 * Base-64 encodes and then encrypts the text, appending the suffix
	 * @throws VelroniaException 
	 */
	public static String encryptToken (String str) throws VelroniaException {
		// Base64-encodes the UTF-8 bytes, encrypts that text with encryptWithKey and the fixed key
		// literal, then appends suffix. decryptToken undoes these steps in reverse order.
		if (str == null) {
			return null;
		}
		
		// first, base64 the string
		str = new String( Base64Codec.encode( str.getBytes(StandardCharsets.UTF_8)));
		
		// second, encrypt it
		String s = AesFileCipher.encryptWithKey(str, "" );
		String t = s + AesFileCipher.suffix;
		
		return t;
	}
	
	/**
	 * Decrypt and then decode the given string to a plain text
	 * @throws VelroniaException 
	 */
	public static String decryptToken( String str) throws VelroniaException {

		// first, obtain the actual value
		if (str == null) {
			return null;
		}

		// suffix is a public mutable static, so changing it between encryptToken and decryptToken
		// makes this check fail with code 5006.
		if ( !str.endsWith( AesFileCipher.suffix)) {
			throw new VelroniaException(StringDecoder.decode(""), 5006);
		}
		
		// Strips exactly suffix.length() characters before decrypting.
		String s = str.substring( 0, str.length() - suffix.length());

		s = AesFileCipher.decryptWithKey( s, "" );
		
		// second, base-64 decode it
		byte[] bytes = Base64Codec.decode( s.toCharArray());
		s = new String( bytes, StandardCharsets.UTF_8);
		
		return s;
	}
	
	/**
	 * A null input is treated as EMPTY. The transformation and the key algorithm come from system
	 * properties, with built-in defaults. The key bytes are the literal's bytes, so the literal
	 * must have an AES key length (16, 24 or 32 bytes), or init fails. Every failure is wrapped in
	 * a VelroniaException, and the result is Base64 text.
	 */
	public static String encryptWithKey( String str, String keyLiteral) throws VelroniaException {
		byte[] bytes = null;

		if ( str == null) {
			str = EMPTY;
		}

		try {
			String instanceAlgorithm = System.getProperty( StringDecoder.decode(""), StringDecoder.decode(""));
			String keyAlgorithm = System.getProperty( StringDecoder.decode(""), "AES");
			SecretKey key = new SecretKeySpec( keyLiteral.getBytes( EMPTY), keyAlgorithm);
			Cipher cipher = Cipher.getInstance( instanceAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			bytes = str.getBytes( EMPTY);
			bytes = cipher.doFinal( bytes);
		} catch ( Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}

		return new String( Base64Codec.encode( bytes));
	}

	/**
	 * Decrypts a base-64 encoded string with the given key
	 * @param str
	 * @param keyLiteral
	 * @throws VelroniaException
	 */
	public static String decryptWithKey(String str, String keyLiteral) throws VelroniaException {
		byte[] bytes = null;

		// Rejects a null input, or input shorter than the key literal, before any decoding.
		if ( str == null || str.length() < keyLiteral.length()) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		try {
			SecretKey skeySpec = new SecretKeySpec( keyLiteral.getBytes( EMPTY), "AES");
			// Unlike encryptWithKey, the transformation here is not read from a system property,
			// so changing that property affects only encryption. The plaintext is then built with
			// the platform default charset.
			Cipher cipher = Cipher.getInstance( StringDecoder.decode(""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			bytes = Base64Codec.decode( str.toCharArray() );
			bytes = cipher.doFinal(bytes);
		} catch ( Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}

		return new String( bytes);
	}

	/**
	 * Uses decryptCipher from the last initCiphers call. It returns null if decoding or decryption
	 * fails.
	 */
	public String decryptWithKey (String str) {
		byte[] bytes = null;
		
		String rt = null;
		
		try {
			bytes = Base64Codec.decode( str.toCharArray() );
			bytes = decryptCipher.doFinal(bytes);
			rt = new String( bytes, EMPTY);
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		
		return rt;
	}
	
	/**
	 * Decrypts a copy in a temp file, so the original file is left encrypted. A status other than
	 * 1 from decryptInPlace deletes the copy and is reported in the exception message.
	 */
	public String decryptFileToString( File file, String password) throws VelroniaException {
		File tmpFile = TempFileManager.getInstance().createDefaultTempFile();
		boolean b = FileOperations.getInstance().copyFile( file, tmpFile);
		
		if (!b) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		
		int i = this.decryptInPlace( tmpFile, password);
		
		if (i != 1) {
			tmpFile.delete();
			throw new VelroniaException(new StringBuilder( StringDecoder.decode("")).append(i).toString());
		}
		
		try {
			String s = ByteCodec.readFileToString(tmpFile);
			tmpFile.delete();
			return s;
			
		} catch (IOException e) {
			throw new VelroniaException(new StringBuilder( StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Generates an AES key of the provider's default size and writes its raw encoded bytes to the
	 * file. It returns false only when AES is unavailable, or when ByteCodec.writeToFile reports
	 * failure.
	 */
	public static boolean writeRandomKey( File file) {
		byte[] bytes = null;
		
		KeyGenerator keyGen = null;
		
		try {
			 keyGen = KeyGenerator.getInstance( CIPHER_ALGORITHM);
			 SecretKey key = keyGen.generateKey();
			 bytes = key.getEncoded();
			 return ByteCodec.writeToFile( file, bytes);
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log( 40000, TAG, StringDecoder.decode(""));
			return false;
		}
	}

	/**
	 * Returns (as needed) whether a file is encrypted or not or password used with the file
	 * @param file the file
	 * @param password the password, or null to only check for encryption
	 * @return 1 if encrypted (with the given password), 2 if encrypted with another password,
	 *         0 if not encrypted, -1 on error
	 */
	public int checkPassword( File file, String password) {
		// With a password the result is 1 for a matching hash, 2 for another hash, 0 for no valid
		// header, and -1 for a missing file or an I/O error. A null password uses hash 0 and
		// reports only 1 or 0.
		int rv = -1; 
		
		if (!file.exists() ) {
			return rv;
		}
		
		// Test the key
		try {
			int pwd = (password == null) ? 0 : password.hashCode();
			InputStream is = new BufferedInputStream( new FileInputStream( file));
			Header header = readHeader(pwd, is);
			is.close();
			
			if ( password != null ) {
				rv = header.isValid ? (header.isPasswordValid ? 1 : 2) : 0;
			}
			else {
				rv = header.isValid ? 1 : 0;
			}
			
		
		} catch (IOException e) {
			rv  = -1;
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}

		return rv;
	}

	/**
	 * Returns 1 if the hash matches, -1 if it differs, -2 if the file is null or missing, -3 if
	 * the header is not valid, and -100 if anything throws.
	 */
	public int verifyFile( File file, int passwordHash) {
		try {
			if ( file == null || !file.exists()) {
				return -2;
			}
			
			// Test the key
			InputStream is = new BufferedInputStream( new FileInputStream( file));

			Header header = readHeader(passwordHash, is);
			is.close();
			
			if (!header.isValid) {
				return -3;
			}
			
			if ( !header.isPasswordValid ) {
				return -1;
			}
			
			return 1;
		
		} catch (Throwable e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		}

		return -100;
	}

	/**
	 * Encrypts or decrypts each file in the directory whose state allows it and reports
	 * a status for each file to the listener.
	 * @param encrypt		true: Encrypt
	 * 						false: Decrypt
	 */
	public void processFiles(FileStatusListener eL, File dir, boolean encrypt, String password, boolean isRecursive) {
		// listFiles gives null when dir is not a directory or cannot be read. In that case nothing
		// is reported.
		File[] files = dir.listFiles();

		if ( files == null ) {
			return;
		}

		for ( int i = 0; i < files.length; i++) {
			// Subdirectories are walked depth-first only when isRecursive is set. Directories
			// themselves never reach the listener.
			if (files[i].isDirectory()) {
				if ( isRecursive ) {
					processFiles(eL, files[i], encrypt, password, isRecursive);
				}
				continue;
			}

			int status = -6;
			
			File file = files[i];
			
			// When encrypting, only plain files are processed. When decrypting, only
			// files encrypted with the given password are processed.
			int result = this.checkPassword(file, password);
			
			
			// A plain file is encrypted and a file with a matching hash is decrypted; both pass
			// through transformInPlace. Other checks report -6 for a different password, and -5
			// for the remaining cases. For example, encrypting a file already encrypted with the
			// same password reports -5, while encrypting one locked with another password reports
			// -6.
			if ( (encrypt && result ==0) || (!encrypt && result == 1)) {
				status = this.transformInPlace( file, password, encrypt);
			}
			else if ( result == 2 ) {
				status = -6;
			}
			else {
				status = -5;
			}
			
			if ( eL != null ) {
				eL.onFileProcessed(file, status);
			}
		}

		return;
	}
}

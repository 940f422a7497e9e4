/*
 * Encrypts and decrypts files, streams, byte arrays and strings with AES, using either a 16-byte
 * key built straight from the password's bytes or a 256-bit key derived from the password with
 * PBEKeySpec. The file path runs processFile → processStream, which writes or reads a plaintext
 * header, then copyEncrypted or copyDecrypted. The header holds the algorithm name, password hash,
 * key size, original length and a mode marker; readHeader parses it for checkFilePassword,
 * checkPasswordHash, readOriginalLength and decryption. Each instance carries shared state across
 * calls: the cipher pair built by initCiphers, the use256Bit flag, progress counters, errorMessage
 * and lastHeader. The static helpers build their own Cipher per call, and main wraps the
 * operations as a command-line tool.
 */
package com.velronia.commons.util;

import com.velronia.commons.callbacks.FileProcessListener;
import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipSettings;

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

import unnamed.StringDecoder;

public class AesFileCipher
{
	/**
	 * Both ciphers are always built together from one key by initCiphers. processStream builds
	 * them only while either is null, and rebuilds them afterwards only when a header's key size
	 * differs from use256Bit.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	public static final String emptyPrefix = "";
	/**
	 * Public and non-final, so callers can change it. Strings made by encryptStringWithSuffix
	 * before a change then fail decryptCompactString's endsWith test.
	 */
	public static String suffix = "";
	/**
	 * Password used by both compact-string helpers, so they must agree on it.
	 */
	private static final String emptyPassword = "";

	/**
	 * Reused by both copy loops of this instance; each read fills at most 4096 bytes.
	 */
	private byte[] buffer = new byte[ 4096];

	/**
	 * Reset to 0 by processFile and grown by the copy loops. reportProgress divides it by
	 * totalBytes.
	 */
	private long bytesProcessed = 0;
	/**
	 * Set only by initCiphers when cipher setup throws, and nothing resets it. After one failure,
	 * every later errorMessage check on this instance throws.
	 */
	private String errorMessage = null;

	private static final String aesName = "AES";
	/**
	 * Written as the first header field by processStream, and compared by readHeader to decide
	 * whether a file counts as encrypted.
	 */
	private static final String cipherAlgorithm = "AES";

	private static final String defaultPassword = "";

	// for progress
	private ProgressListener progressListener = null;
	/**
	 * Set from the source file's length in processFile. A value of 0 makes reportProgress skip the
	 * percentage.
	 */
	private long totalBytes = 0;
	/**
	 * Progress is reported every 300 reads. With the 4096-byte buffer, that is at most 300 × 4096
	 * = 1,228,800 bytes between reports.
	 */
	private static final long PROGRESS_INTERVAL = 300;

	private int magicNumber = 19;

	/**
	 * Result of parsing one file header. valid is false when the first string is not
	 * cipherAlgorithm or a read fails, and matches compares the stored password hash with the
	 * caller's hash.
	 */
	private static final class HeaderInfo
	{
		private long length = 0;
		private int passwordHash;
		private boolean matches = false;
		private int keySize;
		
		/**
		 * Read with readInt and widened to long. processStream writes 2 for 256-bit keys and 1 for
		 * 128-bit keys.
		 */
		private long mode = 0;
		
		/**
		 * Only the algorithm-name test sets this; a key-size/mode mismatch leaves it true.
		 */
		private boolean valid = false;

		/**
		 * Joins passwordHash, keySize, mode, length and matches with fixed labels, for
		 * describeLastHeader.
		 */
		public String describe()
		{
			return new StringBuilder( StringDecoder.xorDecode( "")).append( passwordHash)
					.append( StringDecoder.xorDecode( "")).append( keySize).append( StringDecoder.xorDecode( "")).append( mode)
					.append( StringDecoder.xorDecode( "")).append( length).append( StringDecoder.xorDecode( "")).append( matches)
					.toString();
		}
	}

	/**
	 * Salt fed to deriveKeyFromPassword. The derived 256-bit key depends on it, so decrypting
	 * needs the same salt that was used to encrypt.
	 */
	byte[] salt = new byte[] {};

	/**
	 * Selects the key path (derived vs. padded bytes) and the cipher setup. processStream flips it
	 * to match a header's recorded key size.
	 */
	private boolean use256Bit = false;
	/**
	 * Updated by readHeader only when the algorithm name matched or a read failed; an early return
	 * on a wrong algorithm leaves the previous header in place.
	 */
	private HeaderInfo lastHeader;

	/**
	 * Builds a key by the current use256Bit mode and replaces both shared ciphers. No header is
	 * read or written. Setup failures only set errorMessage. A null password returns a null key on
	 * the 128-bit path and throws NullPointerException on the 256-bit path.
	 */
	public OutputStream openDecryptingOutputStream( OutputStream out, String password)
	{
		SecretKey key = null;

		if( use256Bit)
		{
			key = deriveKeyFromPassword( password);
		}
		else
		{
			key = makeKeyFromPassword( password);
		}

		initCiphers( key);
		return new CipherOutputStream( out, decryptCipher);
	}

	/**
	 * Same key and cipher setup as openDecryptingOutputStream. Bytes written to the returned
	 * stream leave encrypted, with no header, so processStream's decrypt path cannot read the
	 * result.
	 */
	public OutputStream openEncryptingOutputStream( OutputStream out, String password)
	{
		SecretKey key = null;

		if( use256Bit)
		{
			key = deriveKeyFromPassword( password);
		}
		else
		{
			key = makeKeyFromPassword( password);
		}

		initCiphers( key);
		return new CipherOutputStream( out, encryptCipher);
	}

	/**
	 * Reading from the returned stream yields decrypted bytes of the raw cipher data. Any header
	 * must already have been consumed by the caller.
	 */
	public InputStream openDecryptingInputStream( InputStream in, String password)
	{
		SecretKey key = null;

		if( use256Bit)
		{
			key = deriveKeyFromPassword( password);
		}
		else
		{
			key = makeKeyFromPassword( password);
		}
		initCiphers( key);
		return new CipherInputStream( in, decryptCipher);
	}

	/**
	 * Reading from the returned stream yields encrypted bytes, with no header prepended.
	 */
	public InputStream openEncryptingInputStream( InputStream in, String password)
	{
		SecretKey key = null;

		if( use256Bit)
		{
			key = deriveKeyFromPassword( password);
		}
		else
		{
			key = makeKeyFromPassword( password);
		}
		initCiphers( key);
		return new CipherInputStream( in, encryptCipher);
	}

	/**
	 * Works on a temp copy, so the encrypted file itself is left unchanged. decryptFile returns 1
	 * on success, and any other code is placed in the thrown exception's message.
	 */
	public String decryptFileToString( File encryptedFile, String password) throws VelroniaException
	{
		String contents = null;

		// First, copy it into a temp file
		File decryptedFile = AppEnvironment.getInstance().createDefaultTempFile();
		// The copy is required because decryptFile replaces the file it is given.
		boolean success = FileSystemProbe.createOperations().copyFile( encryptedFile, decryptedFile);
		if( success == false)
		{
			throw new VelroniaException(StringDecoder.xorDecode(""));
		}

		int ret = decryptFile( decryptedFile, password); // this method decrypts a file in place. That is, it does everything in the same file.
		if( ret == 1)
		{
			try
			{
				contents = CommonUtil.readFileToString( decryptedFile);
				// The temp file is deleted only after its text has been read.
				decryptedFile.delete();
			}
			catch( IOException e)
			{
				throw new VelroniaException( new StringBuilder( StringDecoder.xorDecode( "")).append( e.getMessage()).toString());
			}
		}
		else
		{
			decryptedFile.delete();
			throw new VelroniaException( new StringBuilder( StringDecoder.xorDecode( "")).append( ret).toString());
		}

		return contents;
	}

	/**
	 * Builds a 16-byte key without hashing. Shorter passwords are padded by CommonUtil.padString
	 * with '0' to 16 characters, and only the first 16 encoded bytes are kept. So
	 * "abcdefghijklmnopX" and "abcdefghijklmnopY" give the same key. A null password yields a null
	 * key, which makes initCiphers fail.
	 */
	private SecretKey makeKeyFromPassword( String pw)
	{
		if( pw == null)
		{
			return null;
		}

		int keyLength = 16;

		if( pw.length() < keyLength)
		{
			pw = CommonUtil.padString( pw, keyLength, '0');
		}

		// Uses the platform default charset, so non-ASCII passwords may give different keys on
		// platforms with different defaults.
		byte[] b = pw.getBytes();
		byte[] keyBytes = new byte[ keyLength];

		int counter = 0;
		// If the encoded password has fewer than 16 bytes, the remaining key bytes stay 0. If it
		// has more, the loop stops at 16.
		for( byte bCur : b)
		{
			keyBytes[ counter++] = bCur;
			if( counter >= keyLength)
			{
				break;
			}
		}

		return new SecretKeySpec( keyBytes, cipherAlgorithm);
	}
	
	/**
	 * Encrypts or decrypts (in-place) the files of a directory.
	 * 
	 * @param listener A FileProcessListener to notify when a file belonging directly to this directory has been processed.
	 * @param folderSrc
	 * <i>Directory containing files to be encrypted or decrypted (in-place)</i>
	 * @param encrypt true if files need to be encrypted.
	 * @param password
	 *            Password used for encryption or decryption.
	 * @param recurse
	 *            If true, process files in subdirectories of folder.
	 */
	public void processDirectory(FileProcessListener listener, File folderSrc, boolean encrypt, String password, boolean recurse)
	{
		// listFiles returns null when folderSrc is not a directory or cannot be read. Nothing is
		// reported to the listener then.
		File[] files = folderSrc.listFiles();

		if( files == null)
		{
			return;
		}

		int idx = 0;
		int retCode = 0;
		// idx always equals the position of srcFile, so files[idx] and srcFile are the same entry.
		for( File srcFile : files)
		{
			if( files[ idx].isDirectory() != false)
			{
				if( recurse != false)
				{
					processDirectory( listener, files[ idx], encrypt, password, recurse);
				}
			}
			else
			{
				File f = files[ idx];
				int pwdCheckRet = checkFilePassword( f, password);
				
				// A file is encrypted only when it has no header (status 0), and decrypted only
				// when its header hash matches the password (status 1).
				if( (encrypt == true && pwdCheckRet == 0) || (encrypt == false && pwdCheckRet == 1))
				{
					retCode = processFileInPlace( f, password, encrypt);
				}
				else if( pwdCheckRet == 2)
				{
					retCode = -6; // wrong password
				}
				else
				{
					// Also covers status -1 (missing or unreadable file).
					retCode = -5; // File already encrypted/decrypted. No action taken.
				}
				
				if( listener != null)
				{
					// Called once for each non-directory entry, with 1, -2, -3 or -4 from
					// processFileInPlace, or -5 or -6.
					listener.onFileProcessed( f, retCode);
				}
			}
			idx++;
		}
	}

	/**
	 * Writes the raw encoded bytes of a fresh key from KeyGenerator's default AES key size.
	 * Returns false only when AES is unavailable or writeBytes reports failure.
	 */
	public static boolean createKeyFile( File file)
	{
		try
		{
			KeyGenerator keyGen = KeyGenerator.getInstance( aesName);
			SecretKey key = keyGen.generateKey();
			return CommonUtil.writeBytes( file, key.getEncoded());
		}
		catch( NoSuchAlgorithmException e)
		{
			LoggingFW.log( 40000, "", StringDecoder.xorDecode( ""));
		}
		return false;
	}

	/**
	 * Reverses encryptStringWithSuffix: strip the suffix, decryptString (Base64 decode, then AES),
	 * then Base64-decode that text and read it as UTF-8. A null input returns null, and a missing
	 * suffix throws error code 5006.
	 */
	public static String decryptCompactString( String encryptedString) throws VelroniaException
	{
		if( encryptedString == null)
		{
			return null;
		}

		if( encryptedString.endsWith( suffix) == false)
		{
			throw new VelroniaException(StringDecoder.xorDecode(""), 5006);
		}

		// Remove suffix
		String encWithoutSuffix = encryptedString.substring( 0, encryptedString.length() - suffix.length());
		
		// The text was Base64 encoded before encryption, so it is decoded after decrypting.
		String decryptedString = AesFileCipher.decryptString( encWithoutSuffix, emptyPassword);
		// The decrypted text is itself Base64, because encryptStringWithSuffix encoded the
		// plaintext before encrypting.
		return new String( Base64FileUtil.decodeBase64( decryptedString.toCharArray()), StandardCharsets.UTF_8);
	}


	/**
	 * Pipeline: UTF-8 bytes → Base64 text → encryptString (UTF-8, AES, Base64) → suffix appended.
	 * A null text returns null rather than an encrypted empty string.
	 */
	public static String encryptStringWithSuffix( String text) throws VelroniaException
	{
		if( text == null)
		{
			return null;
		}

		// First, Base64 encode the data before doing the encryption.
		String inputTextEncoded = new String( Base64FileUtil.encodeBase64( text.getBytes( StandardCharsets.UTF_8)));

		String encrypted = encryptString( inputTextEncoded, emptyPassword);
		return new StringBuilder(encrypted.toString()).append(suffix).toString();
	}


	/**
	 * Any exception, including the null-password one thrown inside the try, is rewrapped as a
	 * VelroniaException carrying the original message and cause.
	 */
	public static byte[] decryptBytes( byte[] inputBytes, String password) throws VelroniaException
	{
		SecretKeySpec key = null;
		Cipher cipher;
	
		try
		{
			if( password == null)
			{
				throw new VelroniaException( StringDecoder.xorDecode( ""));
			}

			int keyLength = 16; // 128 bits for AES
			// Passwords longer than 16 characters are cut to 16. Shorter ones are not padded,
			// unlike makeKeyFromPassword.
			if( password.length() > keyLength)
			{
				password = password.substring( 0, keyLength);
			}

			// The key is as long as the encoded password. Cipher.init rejects lengths AES does not
			// accept, and that failure surfaces as a VelroniaException.
			key = new SecretKeySpec( password.getBytes( ""), cipherAlgorithm);
			cipher = Cipher.getInstance( StringDecoder.xorDecode( ""));
			cipher.init( Cipher.DECRYPT_MODE, key);

			return cipher.doFinal( inputBytes);
		}
		catch( Exception e)
		{
			throw new VelroniaException( e.getMessage(), e);
		}
	}

	/**
	 * Uses the same 16-character truncation as decryptBytes. Every failure is wrapped as a
	 * VelroniaException.
	 */
	public static byte[] encryptBytes( byte[] inputBytes, String password) throws VelroniaException
	{
		SecretKeySpec key = null;
		Cipher cipher;
	
		try
		{
			if( password == null)
			{
				throw new VelroniaException( StringDecoder.xorDecode( ""));
			}

			int keyLength = 16; // 128 bits for AES
			if( password.length() > keyLength)
			{
				password = password.substring( 0, keyLength);
			}

			// The transformation and the key's algorithm name come from system properties with
			// defaults, while decryptBytes uses a fixed transformation. Output only decrypts there
			// if both sides resolve to the same transformation.
			String defaultAlgorithm = System.getProperty( StringDecoder.xorDecode( ""),
					StringDecoder.xorDecode( ""));
			String algorithm = System.getProperty( StringDecoder.xorDecode( ""), cipherAlgorithm);
			key = new SecretKeySpec( password.getBytes( ""), algorithm);
			cipher = Cipher.getInstance( defaultAlgorithm);
			cipher.init( Cipher.ENCRYPT_MODE, key);

			return cipher.doFinal( inputBytes);
		}
		catch( Exception e)
		{
			throw new VelroniaException( e.getMessage(), e);
		}
	}


	/**
	* Decodes the Base64 input and decrypts it with the given password.
	* Decrypting with a different password than the one used for encryption fails.
	*/
	public static String decryptString( String inputString, String password) throws VelroniaException
	{
		String decryptedText = null;
		byte[] inputBytes = null;

		// Do some sanity checking
		if( inputString == null || inputString.length() < password.length())
		{
			// Reached when inputString is null, or shorter than the password. If inputString is
			// non-null and password is null, the length check throws NullPointerException first.
			throw new VelroniaException( StringDecoder.xorDecode( ""));
		}

		// The input is Base64 text of the cipher bytes, as produced by encryptString.
		byte[] base64Bytes = Base64FileUtil.decodeBase64( inputString.toCharArray());
		byte[] decryptedBytes = decryptBytes( base64Bytes, password);
		decryptedText = new String( decryptedBytes);

		return decryptedText;
	}
	
	/**
	 * A null text is treated as empty, so the result is the Base64 of an encrypted empty string,
	 * never null.
	 */
	public static String encryptString(String text, String password)throws VelroniaException
	{
		byte[] key = null;

		if( text == null)
		{
			text = "";
		}
		
		byte[] inputBytes = text.getBytes( StandardCharsets.UTF_8);
		byte[] outputBytes = encryptBytes( inputBytes, password);
		return new String( Base64FileUtil.encodeBase64( outputBytes));
	}

	/**
	 * The requested 256-bit mode can be turned off twice before it is stored: by a system-property
	 * check, and when ZipSettings.getEntryLimit() is below 162. For example, a limit of 100 with
	 * use256Bit true logs a message and stores false.
	 */
	public AesFileCipher( boolean use256Bit)
	{
		progressListener = null;
		
		if( System.getProperty( "", "").equals( StringDecoder.xorDecode( "")))
		{
			use256Bit = false;
		}

		int entryLimit = ZipSettings.getEntryLimit();
		if( use256Bit && entryLimit < 162)
		{
			LoggingFW.log( 20000, this, StringDecoder.xorDecode( ""));
			use256Bit = false;
		}
		// The parameter may have been reset above, so the field gets the adjusted value.
		this.use256Bit = use256Bit;
	}
	
	/**
	*
	* progressListener can be null if not interested in receiving progress.
	*/
	public AesFileCipher( ProgressListener progressListener)
	{
		this.progressListener = null;

		this.progressListener = progressListener;

		// This constructor always starts in 128-bit mode; processStream can still switch modes
		// from a header.
		use256Bit = false;
	}

	/**
	 * Leaves use256Bit at its field default of false and sets no progress listener.
	 */
	public AesFileCipher()
	{
		progressListener = null;

		progressListener = null;
	}

	/**
	 * Despite the parameter name, a single file is processed, through processFileInPlace.
	 */
	public int encryptFile(File folder, String password)
	{
		return processFileInPlace( folder, password, true);
	}

	public int decryptFile( File file, String password)
	{
		return processFileInPlace( file, password, false);
	}

	/**
	 * Writes the result to a temp file, deletes the original, moves the temp file into its place
	 * and restores the original timestamp. Returns 1 on success, -2 if the delete or move fails,
	 * -4 for a password-hash mismatch (error code 2), and -3 for any other failure.
	 */
	private int processFileInPlace( File encDecFile, String password, boolean encrypt)
	{
		File tmpFile = AppEnvironment.getInstance().createDefaultTempFile();

		String op = encrypt ? StringDecoder.xorDecode( "") : StringDecoder.xorDecode( "");

		try
		{
			processFile( encDecFile, tmpFile, password, encrypt);
			// Captured before the delete, since the timestamp is lost with the file.
			long lastModified = encDecFile.lastModified();
			boolean success = encDecFile.delete();
			if( success)
			{
				// Reached only after the original is deleted. If the move fails, the processed
				// data remains only in the temp file.
				success = FileSystemProbe.createOperations().moveFile( tmpFile, encDecFile);
				if( success != false)
				{
					encDecFile.setLastModified( lastModified);
					LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( op).append( StringDecoder.xorDecode( "")).append( encDecFile)
							.toString());
				}
				else
				{
					LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( op).append( StringDecoder.xorDecode( ""))
							.append( encDecFile).toString());
					return -2;
				}
			}
			else
			{
				LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( op).append( StringDecoder.xorDecode( ""))
						.append( encDecFile).toString());
				return -2;
			}
		}
		catch( IOException e)
		{
			String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
					.append( encDecFile.getAbsolutePath()).append( StringDecoder.xorDecode( ""))
					.append( e.getMessage()).toString();
			LoggingFW.log( 40000, this, msg);
			LoggingFW.log( 10000, "", msg);
			return -3;
		}
		catch( VelroniaException e)
		{
			// Error code 2 comes from processStream's header-hash mismatch.
			if( e.getErrorCode() == 2)
			{
				String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
						.append( encDecFile.getAbsolutePath()).append( StringDecoder.xorDecode( ""))
						.append( e.getMessage()).toString();
				LoggingFW.log( 40000, this, msg);
				LoggingFW.log( 10000, "", msg);
				return -4;
			}
			else
			{
				String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
						.append( encDecFile.getAbsolutePath()).append( StringDecoder.xorDecode( ""))
						.append( e.getMessage()).toString();
				LoggingFW.log( 40000, this, msg);
				LoggingFW.log( 10000, "", msg);
				return -3;			
			}
		}
		catch( Throwable e)
		{
			// Catches runtime errors too, such as NullPointerException from a null password, so
			// callers always get a code.
			String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op)
					.append( StringDecoder.xorDecode( "")).append( e.getMessage()).toString();
			LoggingFW.log( 40000, this, msg);
			LoggingFW.log( 10000, "", msg);
			return -3;
		}
		return 1;
	}

	/**
	* @param source and target cannot be the same.
	* @param password
	* Password used for decryption.
	*/
	public int decryptFileTo( File source, File target, String password)
	{
		// Leaves source unchanged; target is overwritten by FileOutputStream.
		return processFileSafely( source, target, password, false);
	}

	/**
	*
	* Encrypts or decrypts source into target.
	*
	* @return 1 on success, -4 if the password is wrong, -3 on other errors.
	*/
	private int processFileSafely( File source, File target, String password, boolean encrypt)
	{
		// Shares processFileInPlace's error mapping, but has no -2 case because no file is moved.
		String op = encrypt ? StringDecoder.xorDecode( "") : StringDecoder.xorDecode( "");
		
		try
		{
			processFile( source, target, password, encrypt);
		}
		catch( IOException e)
		{
			String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
					.append( source.getAbsolutePath()).append( StringDecoder.xorDecode( "")).append( e.getMessage())
					.toString();
			LoggingFW.log( 40000, this, msg);
			LoggingFW.log( 10000, "", msg);
			return -3;
		}
		catch( VelroniaException e)
		{
			// Error code 2 is processStream's password-hash mismatch, mapped to -4.
			if( e.getErrorCode() == 2)
			{
				String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
						.append( source.getAbsolutePath()).append( StringDecoder.xorDecode( ""))
						.append( e.getMessage()).toString();
				LoggingFW.log( 40000, this, msg);
				LoggingFW.log( 10000, "", msg);
				return -4;
			}
			else
			{
				String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op).append(" ")
						.append( source.getAbsolutePath()).append( StringDecoder.xorDecode( ""))
						.append( e.getMessage()).toString();
				LoggingFW.log( 40000, this, msg);
				LoggingFW.log( 10000, "", msg);
				return -3;			
			}
		}
		catch( Throwable e)
		{
			String msg = new StringBuilder( StringDecoder.xorDecode( "")).append( op)
					.append( StringDecoder.xorDecode( "")).append( e.getMessage()).toString();
			LoggingFW.log( 40000, this, msg);
			LoggingFW.log( 10000, "", msg);
			return -3;
		}
		return 1;
	}

	/**
	*
	* Checks whether a file is encrypted or not.
	*
	* @param password
	* If null, it just checks to see whether this file is encrypted.
	* @return 1 if the file is encrypted (and, when a password is given, the password matches).
	* 2 if the file is encrypted with a different password.
	* 0 if file is not encrypted.
	* -1 if the file does not exist or some error occurs reading the file
	*/
	public int checkFilePassword( File file, String password)
	{
		// Both branches return 1 or 0 from the header's algorithm check; only a supplied password
		// adds case 2. FileNotFoundException and other IOExceptions fall through to -1.
		if( file.exists() == false)
		{
			return -1;
		}

		try
		{
			InputStream in = null;
			HeaderInfo info;
			// Null maps to hash 0; matches is then ignored below.
			int pwHash = password == null ? 0 : password.hashCode();

			in = new BufferedInputStream( new FileInputStream( file));
			
			info = readHeader( pwHash, in);
			in.close();

			// A match compares String.hashCode values only. For example, "Aa" and "BB" both hash
			// to 2112 and are treated alike.
			if( password != null)
			{
				if( info.valid)
				{
					return info.matches ? 1 : 2;
				}
				return 0;
			}
			else
			{
				if( info.valid)
				{
					return 1;
				}
				return 0;
			}

		}
		catch( IOException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		return -1;
	}

	/**
	* @return 1 if the file is encrypted with the given password hash, -1 if the hash differs,
	* -3 if the file is not encrypted, -2 if the file does not exist, -100 on errors.
	*/
	public int checkPasswordHash( File file, int passwordHash)
	{
		// Takes a precomputed hash, so callers can check a file without holding the password. Any
		// Throwable maps to -100.
		try
		{
			if( file == null || file.exists() == false)
			{
				return -2;
			}

			InputStream in = new BufferedInputStream( new FileInputStream( file));
			HeaderInfo info = readHeader( passwordHash, in);
			in.close();

			if( info.valid == false)
			{
				return -3;
			}
			if( info.matches == false)
			{
				return -1;
			}
			return 1;
		}
		catch( Throwable e)
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.xorDecode( ""))
					.append( file).append( StringDecoder.xorDecode( "")).append( e.getMessage()).toString());
			return -100;
		}
	}

	/**
	 * Consumes exactly the header from the stream, because DataInputStream reads only what each
	 * call needs. The caller's stream is left positioned at the cipher data, which processStream
	 * relies on. For "AES" the header is 2 + 3 + 4 + 4 + 8 + 4 = 25 bytes.
	 */
	private HeaderInfo readHeader(int newPassHash, InputStream in)
	{
		HeaderInfo ret = new HeaderInfo();
		
		in = new DataInputStream( in);
		
		try
		{
			// For a file without a header, the first two bytes are taken as a string length.
			// Reading a bogus length either fails (valid false) or yields a string that does not
			// equal cipherAlgorithm.
			String algorithm = ((DataInputStream) in).readUTF();
			
			ret.valid = algorithm.equals( cipherAlgorithm);
			if( ret.valid == false)
			{
				return ret;
			}
			
			ret.passwordHash = ((DataInputStream) in).readInt();
			// The hash is compared whether or not the remaining fields can be read.
			ret.matches = newPassHash == ret.passwordHash;
			
			ret.keySize = ((DataInputStream) in).readInt();
			ret.length = ((DataInputStream) in).readLong();
			ret.mode = ((DataInputStream) in).readInt();
			
			// 2 is written for 256 bit keys, 1 for 128 bit keys
			boolean keyMatchesMode = (ret.keySize == 256 && ret.mode == 2L) || (ret.keySize == 128 && ret.mode == 1L);
			
			// A mismatch is only logged; valid stays true and processStream still trusts keySize.
			if( keyMatchesMode == false)
			{
				LoggingFW.log( 30000, this, new StringBuilder( StringDecoder.xorDecode( "")).append( ret.keySize)
						.append( StringDecoder.xorDecode( "")).append( ret.mode).toString());
			}
		}
		catch( IOException e)
		{
			ret.valid = false;
		}
		

		// Set for headers that matched the algorithm or hit a read error, not for the early return
		// above.
		lastHeader = ret;
		return ret;
	}

	/**
	 * Turns the password into a 256-bit AES key from PBEKeySpec, the salt field and 65,536
	 * iterations. Returns null on factory or key-spec failure, which makes the following
	 * initCiphers fail. A null password throws NullPointerException.
	 */
	private SecretKey deriveKeyFromPassword( String password)
	{
		try
		{
			SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance( StringDecoder.xorDecode( ""));
			PBEKeySpec spec = new PBEKeySpec( password.toCharArray(), salt, 65536, 256); // AES-256
			SecretKey pbeKey = pbkdf2.generateSecret( spec);
			return new SecretKeySpec( pbeKey.getEncoded(), cipherAlgorithm);
		}
		catch( InvalidKeySpecException e)
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.xorDecode( "")).append( e.getMessage()).toString());
		}
		catch( NoSuchAlgorithmException e)
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.xorDecode( "")).append( e.getMessage()).toString());
		}
		return null;
	}

	/**
	* Reads the original (unencrypted) length stored in the header of an encrypted file.
	*
	* @return the length, -1 if the file does not exist, -2 if it is not encrypted,
	* -3 if the password hash differs, -4 on read errors.
	*/
	public long readOriginalLength( File encryptedFile, int password)
	{
		// The int parameter is a password hash, compared with the header's stored hash.
		if( encryptedFile.exists() == false)
		{
			return -1;
		}

		BufferedInputStream in;
		HeaderInfo info;

		try
		{
			in = new BufferedInputStream( new FileInputStream( encryptedFile));
			
			info = readHeader( password, in);
			in.close();
	
			if( info.valid)
			{
				// Returns the plaintext length written at encryption time, not the encrypted
				// file's size.
				return info.matches ? info.length : -3;
			}
			return -2;
		}
		catch( IOException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		return -4;
	}

	/**
	 * A missing source only prints a message and returns, without throwing. The target is created
	 * or overwritten.
	 */
	public void processPaths( String srcPath, String destPath, String password, boolean encrypt) throws IOException, VelroniaException
	{
		File source = new File( srcPath);
		if( source.exists() == false)
		{
			System.err.println( new StringBuilder( StringDecoder.xorDecode( "")).append( srcPath).append( StringDecoder.xorDecode( "")).toString());
			return;
		}
		File target = new File( destPath);

		processFile( source, target, password, encrypt);
	}

	public void processFile( File sourceFile, File targetFile, String password, boolean encrypt) throws IOException, VelroniaException
	{
		InputStream in = new BufferedInputStream( new FileInputStream( sourceFile));
		OutputStream out = new BufferedOutputStream( new FileOutputStream( targetFile));

		// Progress is measured against the source size. When decrypting, that includes the header
		// and padding, so the reported percentage stays below 100.
		totalBytes = sourceFile.length();
		this.bytesProcessed = 0;

		processStream( sourceFile.getAbsolutePath(), sourceFile.length(), password, encrypt, in, out);

		try
		{
			// Closing a stream already closed by copyEncrypted or copyDecrypted is harmless.
			// Failures here are only logged.
			in.close();
			out.close();
		}
		catch( IOException e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}

	/**
	* Encrypting writes a header (algorithm, password hash, key size, original length, key marker)
	* followed by the encrypted data. Decrypting reads that header, checks it against the password
	* and switches the key size to the one recorded in the header when needed.
	*/
	public void processStream( String path, long originalLength, String password, boolean encrypt, InputStream in, OutputStream out) throws IOException, VelroniaException
	{
		// Ciphers are built from this password only if none exist yet. Later calls reuse them
		// unless the header forces a key-size switch. A null password throws NullPointerException
		// at hashCode.
		if( encryptCipher == null || decryptCipher == null)
		{
			initCiphersWithPassword( password);
		}

		if( encrypt)
		{
			LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( path).toString());
			// The header goes straight to out, outside the cipher, so readHeader can parse it
			// before any key is known.
			DataOutputStream headerOut = new DataOutputStream( out);
			headerOut.writeUTF( cipherAlgorithm);
			headerOut.writeInt( password.hashCode());
			headerOut.writeInt( use256Bit ? 256 : 128);
			headerOut.writeLong( originalLength);
			headerOut.writeInt( use256Bit ? 2 : 1);

			// Closes out, through the CipherOutputStream, after writing the final block.
			long written = copyEncrypted( in, out);
			// The length check runs after all data is written, so a mismatch leaves a complete but
			// rejected target.
			if( written != originalLength)
			{
				throw new VelroniaException( new StringBuilder( StringDecoder.xorDecode( ""))
						.append( path).append( StringDecoder.xorDecode( "")).append( written).toString());
			}
		}
		else
		{
			LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( path).toString());
			// The header is read from the same stream, so copyDecrypted starts right after it.
			HeaderInfo info = readHeader( password.hashCode(), in);
			if( info.valid == false)
			{
				in.close();
				out.close();
				// Error code 1 marks a file without a valid header; main prints a dedicated
				// message for it.
				throw new VelroniaException( StringDecoder.xorDecode( ""), 1);
			}
			// Error code 2 is mapped to -4 by processFileInPlace and processFileSafely.
			if( info.matches == false)
			{
				in.close();
				out.close();
				throw new VelroniaException( new StringBuilder( StringDecoder.xorDecode( ""))
						.append( password.hashCode()).append( StringDecoder.xorDecode( "")).append( info.passwordHash).toString(), 2);
			}

			// The header's key size overrides the constructor's choice. For example, a 128-bit
			// instance reading a header with keySize 256 switches to a derived key before copying.
			// Key sizes other than 128 or 256 keep the current ciphers.
			if( info.keySize == 256 && !use256Bit)
			{
				use256Bit = true;
				initCiphers( deriveKeyFromPassword( password));
				if( errorMessage != null)
				{
					in.close();
					out.close();
					throw new VelroniaException( errorMessage);
				}
			}
			else if( info.keySize == 128 && use256Bit)
			{
				// Switches a 256-bit instance back to the padded 16-byte key for a file written
				// with 128-bit keys.
				use256Bit = false;
				initCiphers( makeKeyFromPassword( password));
				if( errorMessage != null)
				{
					in.close();
					out.close();
					throw new VelroniaException( errorMessage);
				}
			}
			// The plaintext length stored in the header is not checked against the decrypted
			// output.
			copyDecrypted( in, out);
		}
	}

	/**
	 * Turns initCiphers' recorded failure into an exception. Because errorMessage is never
	 * cleared, an earlier failure also triggers it.
	 */
	private void initCiphersWithPassword( String password) throws VelroniaException
	{
		SecretKey key = null;

		if( use256Bit)
		{
			key = deriveKeyFromPassword( password);
		}
		else
		{
			key = makeKeyFromPassword( password);
		}

		initCiphers( key);
		if( errorMessage != null)
		{
			throw new VelroniaException( errorMessage);
		}
	}

	/**
	 * Replaces both shared ciphers. Exceptions are caught and stored in errorMessage instead of
	 * being thrown, so callers must check that field.
	 */
	private void initCiphers( SecretKey key)
	{
		try
		{
			if( use256Bit)
			{
				// A new 16-byte array is used as the IV for both ciphers, so encrypt and decrypt
				// agree without storing an IV in the header.
				byte[] iv = new byte[ 16];
				IvParameterSpec ivSpec = new IvParameterSpec( iv);
				encryptCipher = Cipher.getInstance( StringDecoder.xorDecode( ""));
				decryptCipher = Cipher.getInstance( StringDecoder.xorDecode( ""));

				encryptCipher.init( Cipher.ENCRYPT_MODE, key, ivSpec);
				decryptCipher.init( Cipher.DECRYPT_MODE, key, ivSpec);
			}
			else
			{
				// The 128-bit path uses the provider's default mode and padding for "AES", with no
				// IV.
				encryptCipher = Cipher.getInstance( aesName);
				decryptCipher = Cipher.getInstance( aesName);

				encryptCipher.init( Cipher.ENCRYPT_MODE, key);
				decryptCipher.init( Cipher.DECRYPT_MODE, key);
			}

			// Logs the algorithm, the block size and the IV (or its absence) only when debug
			// logging is on for this instance.
			if( LoggingFW.isDebugEnabled( this))
			{
				byte[] iv = encryptCipher.getIV();
				LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( encryptCipher.getAlgorithm()).append(StringDecoder.xorDecode( "")).toString());
				LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( encryptCipher.getBlockSize()).toString());

				if( iv != null)
				{
					CommonUtil.logBytes( StringDecoder.xorDecode( ""), iv);
				}
				else
				{
					LoggingFW.log( 10000, "", StringDecoder.xorDecode( ""));
				}
			}
		}
		catch( Exception e)
		{
			LoggingFW.log( 40000, this, e.getMessage(), e);
			errorMessage = e.getMessage();
		}
	}

	/**
	 * Returns the count of plaintext bytes read, which processStream compares with the original
	 * length.
	 */
	private long copyEncrypted( InputStream in, OutputStream out) throws IOException
	{
		long ret = 0;

		// Wrapping the stream means closing it also closes the caller's out.
		out = new CipherOutputStream( out, encryptCipher);

		int numRead = 0;

		long progressCount = 0;
		// read returns -1 at end of stream; a 0-byte read is written as nothing and still counts
		// toward progress.
		while ((numRead = in.read( buffer)) >= 0)
		{
			ret += numRead;
			out.write( buffer, 0, numRead);
			bytesProcessed += numRead;

			++progressCount;
			if( (progressCount % PROGRESS_INTERVAL) == 0)
			{
				reportProgress();
			}
		}

		// Closing flushes the final padded cipher block; without it the output would be
		// incomplete.
		out.close();
		return ret;
	}

	/**
	 * Any IOException, including one from a bad final block, is caught and discarded.
	 * processStream then returns normally after a partial copy.
	 */
	private void copyDecrypted( InputStream in, OutputStream out)
	{
		
		try
		{
			in = new CipherInputStream( in, decryptCipher);
	
			int numRead = 0;
	
			long progressCount = 0;
			while ((numRead = in.read( buffer)) >= 0)
			{
				out.write( buffer, 0, numRead);
				// Counts decrypted bytes, while totalBytes holds the encrypted file's size.
				bytesProcessed += numRead;
	
				++progressCount;
				if( (progressCount % PROGRESS_INTERVAL) == 0)
				{
					reportProgress();
				}
			}
	
			out.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Logs a percentage and forwards it to the listener, with 0 as the first argument.
	 */
	private void reportProgress()
	{
		if( totalBytes == 0)
		{
			LoggingFW.log( 10000, "", StringDecoder.xorDecode( ""));
			return;
		}
		// The division is done on longs before widening to double, so 1,500 of 4,000 bytes gives
		// 37, not 37.5.
		double percentProcessed = ( bytesProcessed * 100 ) / totalBytes;
		LoggingFW.log( 10000, "", new StringBuilder( StringDecoder.xorDecode( "")).append( percentProcessed)
				.toString());

		if( progressListener == null)
		{
			return;
		}
		progressListener.updatePercentDone( 0, (int) percentProcessed);
	}

	/**
	 * Prints the help text shown when main gets fewer than two arguments.
	 */
	private static void printUsage()
	{
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println();
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println();
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println();
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println();
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println();
		System.out.println( StringDecoder.xorDecode( ""));
		System.out.println( StringDecoder.xorDecode( ""));
	}

	/**
	* Returns
	*   -1  	The file does not exist or could not be read.
	*    0 		Not encrypted
	*    1		Encrypted
	*/
	public int getFileStatus( File file)
	{
		// With a null password, checkFilePassword never returns 2, so only -1, 0 or 1 come back.
		return checkFilePassword( file, null);
	}

	/**
	 * Describes the header last parsed by readHeader on this instance, or a fixed text if none was
	 * parsed.
	 */
	public String describeLastHeader()
	{
		if( lastHeader == null)
		{
			return StringDecoder.xorDecode( "");
		}
		return lastHeader.describe();
	}

	/**
	 * Uses the instance's encryptCipher directly, with no header, so ciphers must already exist
	 * (for example from an open* call). Otherwise a NullPointerException is thrown. Padding and
	 * block errors return null.
	 */
	public String encryptText( String text)
	{
		try
		{
			byte[] utf8 = text.getBytes( "");

			// doFinal resets the cipher afterwards, so the same instance can encrypt further
			// texts.
			byte[] enc = encryptCipher.doFinal( utf8);

			return new String( Base64FileUtil.encodeBase64( enc));
		}
		catch( BadPaddingException e)
		{
			return null;
		}
		catch( IllegalBlockSizeException e)
		{
			return null;
		}
		catch( UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * Expects Base64 of bytes encrypted by the current encryptCipher key. It returns null on
	 * padding or block-size errors, which a wrong key usually triggers.
	 */
	public String decryptText( String text)
	{
		try
		{
			byte[] dec = Base64FileUtil.decodeBase64( text.toCharArray());

			byte[] utf8 = decryptCipher.doFinal( dec);

			return new String( utf8, "");

		}
		catch( BadPaddingException e)
		{
			return null;
		}
		catch( IllegalBlockSizeException e)
		{
			return null;
		}
		catch( UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	* Encrypts the text and URL encodes the result.
	*/
	public static String encryptForUrl( String str)
	{
		// Runs encryptStringWithSuffix, then URL-encodes the result so it can travel in a query
		// string.
		try
		{
			String ret, compactEncrypted = encryptStringWithSuffix( str);
			ret = URLEncoder.encode( compactEncrypted, emptyPrefix);

			return ret;
		}
		catch (UnsupportedEncodingException e)
		{
			LoggingFW.log( 40000, emptyPrefix, new StringBuilder( StringDecoder.xorDecode( "")).append( e.getMessage())
					.toString());
	
		}
		catch (VelroniaException e)
		{
			LoggingFW.log( 40000, emptyPrefix, new StringBuilder( StringDecoder.xorDecode( "")).append( e.getMessage())
					.toString());
		}
		// On any failure the result is emptyPrefix, after logging; callers cannot tell it apart
		// from a genuinely empty result.
		return emptyPrefix;
	}
	
	/**
	 * Parses all options first, then runs just one action, in this order: password to Base64,
	 * password to hex, header dump, key-file creation, then file processing.
	 */
	public static void main( String[] args)
	{
		if( args.length < 2)
		{
			printUsage();
			return;
		}
		
		String inputFile = null, outputFile = null, keyFile = null, password = null;
		boolean enc = true;
		boolean hFileName = false;
		boolean xH = false, b64 = false;
		int radix = 16;
		boolean inputIsKey = false;

		// An option that needs a value but is the last argument fails its length test. It falls
		// through to the unknown-argument branch, which stops the program.
		for( int idx = 0; idx < args.length; ++idx)
		{
			String arg = args[ idx];
			if( arg.startsWith("") == false)
			{
				continue;
			}
			
			if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				inputFile = args[ ++idx];
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				// The mode value is checked before idx is advanced past it; an unknown value ends
				// the program.
				String modeArg = args[ idx+1];
				if( modeArg.equals(StringDecoder.xorDecode( "")))
				{
					enc = true;
				}
				else if( modeArg.equals(StringDecoder.xorDecode( "")))
				{
					enc = false;
				}
				else
				{
					System.err.println( StringDecoder.xorDecode( ""));
					return;
				}
				
				++idx;
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				keyFile = args[ ++idx];
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				password = args[ ++idx];
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				inputFile = args[ ++idx];
				hFileName = true;
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				password = args[ ++idx];
				xH = true;
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				password = args[ ++idx];
				b64 = true;
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				outputFile = args[ ++idx];
			}
			else if( arg.equals( StringDecoder.xorDecode( "")) && (idx+1) < args.length)
			{
				String radixStr = args[ ++idx];
				radix = CommonUtil.parseRadix( radixStr, 16);
			}
			else if( arg.equals( StringDecoder.xorDecode( "")))
			{
				inputIsKey = true;
			}
			else
			{
				System.out.println( new StringBuilder( StringDecoder.xorDecode( "")).append( arg).toString());
				return;
			}
		}

		// Base64 output takes priority over every other action when a password was given this way.
		if( b64 && password != null && password.length() > 0)
		{
			System.out.println( CommonUtil.toBase64( password, radix));
			return;
		}

		if( xH && password != null && password.length() > 0)
		{
			System.out.println( CommonUtil.toHex( password, radix));
			return;
		}

		// Header dump: readHeader is called with hash 0, so only the parsed fields are printed and
		// matches is ignored.
		if( hFileName && inputFile != null && inputFile.length() > 0)
		{
			AesFileCipher ae = new AesFileCipher();
			try
			{
				BufferedInputStream in = new BufferedInputStream( new FileInputStream( inputFile));
				HeaderInfo info = ae.readHeader( 0, in);
		
				if( info.valid == false)
				{
					System.out.println( StringDecoder.xorDecode( ""));
					return;
				}
				
				System.out.println(new StringBuilder( StringDecoder.xorDecode( "")).append( info.passwordHash).toString());
				System.out.println(new StringBuilder( StringDecoder.xorDecode( "")).append( info.keySize).toString());
				System.out.println( new StringBuilder( StringDecoder.xorDecode( "")).append( info.length).toString());
				System.out.println(new StringBuilder( StringDecoder.xorDecode( "")).append( info.mode).toString());
			}
			catch( Exception e)
			{
				System.out.println( e.getMessage());
			}
			
			return;
		}

		// A key file is written only when the key option was given with a key-file path; no file
		// is encrypted then.
		if( inputIsKey && keyFile != null && keyFile.length() > 0)
		{
			boolean retOk = AesFileCipher.createKeyFile( new File( keyFile));
			if( retOk != false)
			{
				System.out.println(new StringBuilder( StringDecoder.xorDecode( "")).append( keyFile).toString());
				return;
			}
			System.err.println( StringDecoder.xorDecode( ""));
			return;
		}

		// The key file's content serves as the password only when no password option was given.
		if( password == null && keyFile != null)
		{
			try
			{
				password = CommonUtil.readKeyFile( keyFile);
			}
			catch( IOException e)
			{
				System.err.println(e.getMessage());
				return;
			}
		}

		try
		{
			String contents = null;
			File decryptedFile = null;

			// Without an output path, the result goes to a temp file whose contents are printed
			// afterwards.
			if( outputFile == null || outputFile.isEmpty())
			{
				decryptedFile = AppEnvironment.getInstance().createDefaultTempFile();
				outputFile = decryptedFile.getAbsolutePath();
			}

			// A fresh instance runs in 128-bit mode, switching to 256 bits only when decrypting a
			// header that records it.
			new AesFileCipher().processPaths( inputFile, outputFile, password, enc);
			if( decryptedFile != null && decryptedFile.exists())
			{
				contents = CommonUtil.readFileToString( decryptedFile);
				System.out.println();
				System.out.println( contents);
				System.out.println();
			}

			System.out.println( StringDecoder.xorDecode( ""));
		}
		catch( IOException e)
		{
			e.printStackTrace();
		}
		catch( VelroniaException e)
		{
			// Error code 0 gets a message naming the input file, and code 1 (no valid header) gets
			// a fixed message.
			if( e.getErrorCode() == 0)
			{
				System.err.println(new StringBuilder( String.valueOf( inputFile)).append( StringDecoder.xorDecode( "")).toString());
			}
			else if( e.getErrorCode() == 1)
			{
				System.err.println( StringDecoder.xorDecode( ""));
			}
			else
			{
				System.err.println( e.getMessage());
			}
		}
	}

    /**
     * Decrypts a Base64 encoded string with the given key
     * (joined from 001's copy: its LicenseChecker calls it)
     */
    public static String decryptHex( String cipherText, String publicKey ) throws VelroniaException 
    {
        // The key is the raw encoded bytes of publicKey with no truncation or padding, so its
        // length must be one AES accepts. The text must be at least as long as the key; a non-null
        // text with a null key throws NullPointerException.
        if ( cipherText != null && cipherText.length() >= publicKey.length() )
        {
            byte[] clearTextBytes;
            try 
            {
                byte[] keyBytes = publicKey.getBytes( "" );

            	// generate aes secret key from the user input string
                SecretKeySpec sks = new SecretKeySpec(keyBytes, cipherAlgorithm);

            	// Instantiate the cipher
    			Cipher cipher = Cipher.getInstance( unnamed.StringTable.get("") );

    			cipher.init(Cipher.DECRYPT_MODE, sks);
    			// Decodes with Base64Util, not the Base64FileUtil used by the other helpers.
    			byte[] encryptedBytes = Base64Util.decode(cipherText.toCharArray());
    			clearTextBytes = cipher.doFinal(encryptedBytes);
            } 
            catch (Exception e)
            {
                throw new VelroniaException( e.getMessage(), e );
            }
            return new String( clearTextBytes );
        }
        // Thrown for a null cipherText or one shorter than publicKey.
        throw new VelroniaException( unnamed.StringTable.get("") );
    }
}

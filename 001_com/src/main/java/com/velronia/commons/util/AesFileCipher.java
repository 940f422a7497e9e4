/*
 * Encrypts and decrypts files and short strings with AES through javax.crypto. For files,
 * processStreams builds an encrypt/decrypt Cipher pair in initCiphers, from a key made either by
 * rawKey (16 bytes taken from the key string) or by deriveKey (password-based derivation). On
 * encryption it writes a plain header (algorithm name, key hash, key bits, original length, mode)
 * and then the cipher stream; on decryption it checks that header with readHeader before
 * decrypting. processFileInPlace runs processStreams into a temp file, replaces the original and
 * maps the outcome to integer codes for encryptFile, decryptFile, processDirectory and
 * decryptFileToString. Each instance shares its buffer, byte counters, cipher pair, error text and
 * last header across calls, so one instance serves one operation at a time.
 */
package com.velronia.commons.util;

import com.velronia.commons.callback.FileStatusListener;
import com.velronia.commons.callback.SettingListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zipstream.RuntimeEnvironment;

import unnamed.StringTable;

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

public class AesFileCipher 
{
	/** Constructor **/
	public AesFileCipher( SettingListener settingListener )
	{
		// Stores the listener that reportProgress calls with onIntSetting(0, percent) while
		// streams are processed.
		this.progressListener = settingListener;
	}
	
	/** Constructor **/
	public AesFileCipher()
	{
		// Without a listener, progress is only logged.
		this.progressListener = null;
	}

	private static final String ALGORITHM = "AES";
	/**
	 * Shared by encryptStream and decryptStream, so each loop pass moves at most 4096 bytes.
	 */
	private final byte[] buffer = new byte[4096];
	/**
	 * Reset to 0 by processStreams before each run and raised by both stream loops; reportProgress
	 * divides it by totalBytes, which processStreams sets to the source file's length.
	 */
	private long bytesProcessed = 0;
	private long totalBytes;
	private SettingListener progressListener = null;

	/**
	 * With full 4096-byte reads, progress is reported about every 300 * 4096 = 1,228,800 bytes.
	 */
	private static final long PROGRESS_INTERVAL = 300; 	// Update after so many iterations...

    private static final String ALGORITHM_2 = "AES";
    private static final String EMPTY_PREFIX = "";
    private static final String EMPTY_SUFFIX = "";
	/**
	 * Public and mutable; encryptWithSuffix appends it and decryptWithSuffix demands and strips
	 * it, so both sides must see the same value.
	 */
	public static String suffix = EMPTY_SUFFIX; 

	/**
	 * Chooses between deriveKey and rawKey and between the two setups in initCiphers;
	 * processStreams can flip it while decrypting, and the new value then stays for later calls on
	 * the instance.
	 */
	private boolean useAes256 = false; // Default AES-128

	/**
	 * Set by initCiphers when cipher setup throws; processStreams turns a non-null value into a
	 * VelroniaException.
	 */
	private String error = null;
	int version = 19;
	/**
	 * Passed as the salt to PBEKeySpec in deriveKey; the header stores no salt, so decryption can
	 * only rebuild the key because the same password and this same array always derive the same
	 * bytes.
	 */
	byte[] salt = new byte[]{};;

	/**
	 * Both ciphers are replaced on every initCiphers call; cipher serves encryptStream and
	 * encryptText, decryptCipher serves decryptStream and decryptText.
	 */
	private Cipher cipher;
	private Cipher decryptCipher;

    /**
     * Filled by readHeader: valid is false when the leading string is not ALGORITHM or a read
     * fails, and matchesKey compares the stored hash with the caller's hash, never the key itself.
     */
    private static class Header {
    	int		keyHash;
    	int		keyBits;
    	long	originalLength = 0;
    	long	mode = 0;
    	boolean	matchesKey = false;
    	boolean	valid = false;

		/**
		 * Joins keyHash, keyBits, mode, originalLength and matchesKey with labels taken from
		 * StringTable.
		 */
		public String describe() 
		{
			return StringTable.get("") + keyHash + StringTable.get("")	
				   + keyBits + StringTable.get("")	
				   + mode + StringTable.get("")	
				   + originalLength + StringTable.get("") 
				   + this.matchesKey ;
		}
    	
    }
    /**
     * Holds the last header read by readHeader on this instance for describeHeader; it is null
     * until a header has been read.
     */
    private Header header;


    
	/**
	 * Encrypts a text with the encrypt cipher and returns it Base64 encoded
	 */
	public String encryptText( String text )
	{
	    // cipher is only set by initCiphers, which runs inside processStreams, so that must have
	    // run on this instance first; encryption failures return null instead of throwing.
	    try 
	    {
	        byte[] cleartext = text.getBytes( "" );
	        byte[] ciphertext = this.cipher.doFinal(cleartext);
	        return new String(Base64Util.encode(ciphertext));
	    } 
	    catch (IllegalBlockSizeException e) 
		{
	        return null;
	    } 
	    catch (BadPaddingException e) 
		{
	        return null;
	    } 
	    catch (UnsupportedEncodingException e) 
		{
	        return null;
	    }
	}
	
	
	/**
	 * Decrypts a Base64 encoded text with the decrypt cipher
	 */
	public String decryptText( String text )
	{
		// The Base64 text is decoded before doFinal; padding, block size or charset failures
		// return null.
		try
		{
			byte[] ciphertext = Base64Util.decode( text.toCharArray() );
			byte[] cleartext = this.decryptCipher.doFinal(ciphertext);
			return new String( cleartext, "" );
		}
		catch (BadPaddingException e)
		{
			return null;
		}
		catch (IllegalBlockSizeException e)
		{
			return null;
		}
		catch( UnsupportedEncodingException e )
		{
			return null;
		}
	}
	
    /**
     * When AES-256 is requested and RuntimeEnvironment reports a version below 162, a warning is
     * logged through LoggingFW; progressListener stays null.
     */
    public AesFileCipher( boolean aesStrength )
    {
    	useAes256 = aesStrength;
    	int extract_version = 0;
    	extract_version = RuntimeEnvironment.getRuntimeVersion();
    	if ( useAes256 && extract_version < 162 )
    	{
    		LoggingFW.log( 20000, this, StringTable.get("") );
    		aesStrength = false;
    	}
    	
    }
	
    /**
     * Plaintext goes through a CipherOutputStream over fos; the return value counts plaintext
     * bytes read, which processStreams compares with the source length.
     */
    private long encryptStream( InputStream fis, OutputStream fos ) throws IOException
    {
    	int bytesRead;
    	// Create a CipherOutputStream
    	@SuppressWarnings("resource")
		CipherOutputStream cos = new CipherOutputStream( fos, this.cipher );

    	long totalBytesRead = 0;
    	long loopCount = 0;

    	// read returns -1 only at end of input; a 0-byte read just repeats the loop.
    	while ( ( bytesRead = fis.read( this.buffer ) ) >= 0 ) 
    	{
    		totalBytesRead += bytesRead;
    		cos.write( this.buffer, 0, bytesRead);
    		bytesProcessed += bytesRead;
    		loopCount++;
    		if ( loopCount % PROGRESS_INTERVAL == 0 )
    			reportProgress();
    	}
    	// Closing writes the final padded block and also closes fos; if this close were skipped,
    	// the last block would be missing and decryption would fail.
    	cos.close();
    	return totalBytesRead;
    }
    
    /** 
     * Generates a random AES key and writes it to the given file
     * @return true if the key was written
     */
    public static boolean writeNewKey( File target )
    {
    	try
    	{
    		// The key size is the provider's default for KeyGenerator on AES, since no init call
    		// sets it; the encoded bytes go to the file through FileUtil.writeBytes, and false is
    		// returned if AES is unavailable.
    		KeyGenerator kgen = KeyGenerator.getInstance( ALGORITHM );
    		SecretKey     skey = kgen.generateKey();	// AES key
    		return FileUtil.writeBytes( target, skey.getEncoded() );
    	}
    	catch( NoSuchAlgorithmException e )
    	{
    		LoggingFW.log( 40000, "", StringTable.get("") );
			return false;
    	}
    }
    
    
	private void reportProgress()
	{
		// Guards against dividing by zero when the source file is empty.
		if ( totalBytes == 0 )
		{
			LoggingFW.log( 10000, "", StringTable.get("") );
			return;
		}
		// The division is on longs, so the percent is truncated before it becomes a double:
		// 5,000,000 of 12,000,000 bytes gives 500,000,000 / 12,000,000 = 41, reported as 41.0.
		double p =  ( bytesProcessed * 100 ) / totalBytes;
		LoggingFW.log( 10000, "", StringTable.get("") + p );
		if ( progressListener == null )
			return;
		progressListener.onIntSetting( 0,  (int) p );
	}
	
	

    /**
     * Encrypts or decrypts source into target.
     * 
     * Format of the encrypted output:
     * [1] algorithm name (UTF)
     * [2] key hash code (int)
     * [3] key bits (int)
     * [4] original length (long)
     * [5] mode (int): 1 = AES-128, 2 = AES-256
     * [6] rest of the ciphered stream
     */

    public void processStreams(File source, File target, String key, boolean isEncrypt) throws IOException, VelroniaException
    {
    	// Setup 
    	if ( this.useAes256 ) 
    		initCiphers( deriveKey( key ) );
    	else
    		initCiphers( rawKey(key) );
    	// The key was chosen by useAes256 before any header is read; a decryption may still switch
    	// it below after readHeader.
    	if ( error != null )
    		throw new VelroniaException( error );
    	// Both files are opened before the mode branch, so the target is created or truncated even
    	// when the header check later fails.
    	BufferedInputStream fis = new BufferedInputStream(new FileInputStream(source ));
    	BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(target ));
    	// For decryption this is the encrypted file's length, header included, so percentages
    	// there are measured against that size.
    	this.totalBytes = source.length();
    	this.bytesProcessed = 0;

    	if ( isEncrypt )
    	{
        	// Prepare header
            LoggingFW.log( 10000, "", StringTable.get("") + source.getName());
        	// The header is written unencrypted. "AES" via writeUTF takes 2 length bytes plus 3
        	// chars, then 4 + 4 + 8 + 4 bytes follow, so the ciphertext starts at byte 25. The
        	// key's String.hashCode is stored so readers can check a key without decrypting.
        	DataOutputStream dos = new DataOutputStream(fos);
        	dos.writeUTF(ALGORITHM);
        	dos.writeInt( key.hashCode() );
        	// Key bits and mode are written as the pairs 256/2 or 128/1; readHeader logs a warning
        	// for any other pair.
        	dos.writeInt( useAes256? 256: 128 );		// Key bits
        	dos.writeLong( source.length() );
        	dos.writeInt( (useAes256?2:1));
    		// encryptStream writes to fos directly; DataOutputStream keeps no buffer of its own,
    		// so the header bytes already sit in fos ahead of the ciphertext.
    		long length = encryptStream( fis, fos ); 
    		// A mismatch means the number of bytes read differs from the length recorded in the
    		// header, for example because the file changed during the read.
    		if ( length != source.length() )
    			throw new VelroniaException( StringTable.get("") + source.getAbsolutePath() + StringTable.get("") + length );
    	}
    	else
    	{
    		// Decrypt
            LoggingFW.log( 10000, "", StringTable.get("") + source.getName());
    		// readHeader consumes exactly the header bytes, leaving fis at the first ciphertext
    		// byte for decryptStream.
    		Header header = readHeader( key.hashCode(), fis );
    		// Error code 1 marks a file without a valid header; processFileInPlace maps it to -3.
    		if ( !header.valid )
    		{
    			fis.close();
    			fos.close();
    			throw new VelroniaException( StringTable.get(""), 1);
    		}

    		// Error code 2 marks a key whose hash differs from the stored one; processFileInPlace
    		// maps it to -4 and main prints the message.
    		if ( !header.matchesKey )
    		{
    			fis.close();
    			fos.close();
    			throw new VelroniaException( StringTable.get("") + key.hashCode() + StringTable.get("") + header.keyHash, 2 );
    		}
    		
    		// The file's header decides the key size: a 256-bit file re-derives the key with
    		// deriveKey and a 128-bit file switches back to rawKey, so one instance can decrypt
    		// both kinds.
    		if ( header.keyBits == 256 && !this.useAes256 )
    		{
    			this.useAes256 = true;
    			initCiphers( deriveKey( key ) );
        		if ( error != null )
        		{
        			fis.close();
        			fos.close();
        			throw new VelroniaException( error );
        		}
    		}
    		else if ( header.keyBits == 128 && this.useAes256 )
    		{
    			this.useAes256 = false;
    			initCiphers( rawKey(key) );
        		if ( error != null )
        		{
        			fis.close();
        			fos.close();
        			throw new VelroniaException( error );
        		}
    		}
    		
    		// Header was fine. Let's decrypt
    		decryptStream( fis, fos );
    	}
    	
    	// For encryption fos was already closed by encryptStream and for decryption by
    	// decryptStream; close failures here are only logged.
    	try
    	{
        	fis.close();
        	fos.close();
    	}
    	catch( IOException e )
    	{
    		LoggingFW.log( 40000, this, e.getMessage(), e );
    	}
    } 
    
    /**
     * listFiles returns null for a non-directory or an I/O error, and then nothing is reported.
     */
    public void processDirectory( FileStatusListener listener, File f, boolean isEncrypt, String key, boolean recursive )
    {
    	File[] files = f.listFiles();
    	if ( files == null )
    		return;
    	for ( int i = 0; i < files.length; i++ )
    	{
    		if ( files[i].isDirectory() )
    		{
    			if ( recursive )
    				processDirectory( listener, files[i], isEncrypt, key, recursive );
    		}
    		else
    		{
    			File source = files[i];
    			int koRetCode = -5;
    			// Only files checkPassword reports as plain (0) are encrypted, and only files with
    			// a matching key (1) are decrypted. A wrong key (2) is reported as -6. Every other
    			// case is reported as -5 without touching the file: already encrypted when
    			// encrypting, plain when decrypting, or unreadable.
    			int formatRetCode = checkPassword( source, key );
    			if ( ( isEncrypt && formatRetCode == 0 ) || 
    				 ( !isEncrypt && formatRetCode == 1 ) )
    				koRetCode = processFileInPlace( source, key, isEncrypt );
    			else if ( formatRetCode == 2 )
    				koRetCode = -6;
    			// Otherwise the listener receives processFileInPlace's code: 1 on success, -2, -3
    			// or -4 on failure.
    			if ( listener != null )
    				listener.onFileStatus( source, koRetCode );
    		}
    	}
    }
    
    /** Decrypt file in place **/
    public int decryptFile( File file, String key )
    {
    	// Returns processFileInPlace's code: 1 ok, -2 file not replaced, -3 I/O or format error,
    	// -4 key mismatch.
    	return processFileInPlace( file, key, false );
    }
    
    /** Encrypt file in place **/
    public int encryptFile( File file, String key )
    {
    	return processFileInPlace( file, key, true );
    }
    
    /**
     * Checks an encrypted file against a key hash code.
     * @return -2 = file missing, -3 = invalid file format, -1 = key does not match, 1 = ok, -100 = error
     */
    public int checkKeyHash( File sourceFile, int keyHashCode )
    {
    	// Any Throwable, including a failure to open the file, ends in -100 after logging.
    	try
    	{
    		if ( sourceFile == null || !sourceFile.exists() )
    			return -2;
    		InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
    		Header header = readHeader( keyHashCode, fis );
    		fis.close();
    		if ( !header.valid )
    			return -3;
    		if ( !header.matchesKey )
    			return -1;
    		return 1;
    	}
    	catch( Throwable t )
    	{
    		LoggingFW.log( 40000, this, StringTable.get("") + sourceFile + StringTable.get("") + t.getMessage() );
    		return -100;
    	}
    }
    
    /**
     * The result is written to a temp file first, so a failure in processStreams leaves the
     * original untouched; only after success is the original deleted and the temp moved over it.
     */
    private int processFileInPlace( File file, String key, boolean isEncrypt )
    {
		Long mt = null;
		File temp =  TempFiles.getInstance().createTempFile();
		String msg= isEncrypt? StringTable.get(""):StringTable.get("");
		try
		{
			processStreams( file, temp, key, isEncrypt );
			// Read before the delete so the replaced file keeps the original modification time.
			mt = file.lastModified();
			if ( file.delete() )
			{
				if ( FileInspector.createFileSystem().moveFile( temp, file, true ) )
				{
					file.setLastModified( mt );
					LoggingFW.log( 10000, "", StringTable.get("") + msg + StringTable.get("") + file );
					return 1;
				}
				else
				{
					LoggingFW.log( 10000, "", StringTable.get("") + msg + StringTable.get("") + file );
					// -2 covers both a failed move and, below, a failed delete.
					return -2;
				}
			}
			else
			{
				LoggingFW.log( 10000, "", StringTable.get("") + msg + StringTable.get("") + file );
				return -2;
			}
		}
		catch (IOException e)
		{
			String s = StringTable.get("") + msg + StringTable.get("") + file.getAbsolutePath() + StringTable.get("") + e.getMessage();
			LoggingFW.log( 40000, this, s );
			LoggingFW.log( 10000, "", s );
			return -3;
		}
		catch( VelroniaException e )
		{
			// Only error code 2 (key mismatch) yields -4; code 1 and all other errors yield -3.
			if ( e.getErrorCode() == 2 )
			{
				String s = StringTable.get("") + msg + StringTable.get("") + file.getAbsolutePath() + StringTable.get("") + e.getMessage();
				LoggingFW.log( 40000, this, s );
				LoggingFW.log( 10000, "", s );
				return -4;
			}
			else
			{
				String s = StringTable.get("") + msg + StringTable.get("") + file.getAbsolutePath() + StringTable.get("") + e.getMessage();
				LoggingFW.log( 40000, this, s );
				LoggingFW.log( 10000, "", s );
				return -3;
			}
		}
		catch( Throwable t )
		{
			// Catches anything else, such as runtime exceptions from processStreams, as -3.
			String s = StringTable.get("") + msg + StringTable.get("") + t.getMessage();
			LoggingFW.log( 40000, this, s );
			LoggingFW.log( 10000, "", s );
			return -3;
		}
    }
    
    
    /**
     * Reads the fields in the same order processStreams writes them and stops after the algorithm
     * string when it does not match. A short file or bad data ends in IOException and valid =
     * false. An odd key-bits/mode pair is only logged, and the header stays valid. The result is
     * also kept in this.header.
     */
    private Header readHeader( int keyHashCode, InputStream fis )
    {
    	Header header = new Header();
    	DataInputStream dis = new DataInputStream(fis);
    	try 
		{
    		// On a plain file readUTF takes the first two bytes as a length: text starting with
    		// "He" gives 0x4865 = 18533, so a shorter file hits EOF (invalid) and a longer one
    		// fails the string comparison.
    		header.valid = dis.readUTF().equals(ALGORITHM);
    		if ( !header.valid )
    			return header;
    		header.keyHash = dis.readInt();
    		header.matchesKey = keyHashCode == header.keyHash;
    		header.keyBits = dis.readInt();
    		header.originalLength = dis.readLong();
    		header.mode = dis.readInt();
    		boolean ok = ( ( header.keyBits == 256 && header.mode == 2L )
    					|| ( header.keyBits == 128 && header.mode == 1L ) );
    		if(! ok)
    		{
    			LoggingFW.log( 30000, this, StringTable.get("") + header.keyBits + StringTable.get("") + header.mode );
    		}
		} 
    	catch (IOException e) 
		{
    		header.valid = false;
		}
    	this.header = header;
    	return header;
    }
    
    public int checkFormat( File source )
    {
    	// A null password makes checkPassword test the format only: 1 encrypted, 0 not encrypted,
    	// -1 missing or unreadable.
    	return checkPassword( source, null );
    }
    
    
    /**
     * Check if key matches the file.
     * @param sourceFile
     * @param password - null to only do file format check.
     * @return
     * 	-1 = file missing or unreadable, 0 = not an encrypted file, 1 = ok, 2 = key does not match
     */
    public int checkPassword( File sourceFile, String password )
    {
    	if ( !sourceFile.exists() )
    		return -1;
    	try 
		{
    		int keyHashCode;
    		// With a null password the hash 0 is passed, but matchesKey is then ignored.
    		if ( password == null )
    			keyHashCode = 0;
    		else
    			keyHashCode = password.hashCode();
			InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
			Header header = readHeader( keyHashCode, fis );
			fis.close();
			// null = don't check key
			if ( password != null )
			{
				if ( header.valid )
				{
					if ( header.matchesKey )
						return 1;
					else
						return 2;
				}
				else
					return 0;
			}
			else
			{
				if ( header.valid )
					return 1;
				else
					return 0;
			}
		} 
    	catch (IOException e) 
    	{
    		LoggingFW.log( 40000, this, e.getMessage(), e );
    		return -1;
		}
    }
    
    public String describeHeader()
    {
    	if ( header == null )
    		return StringTable.get("");
    	return header.describe();
    }
    
    /**
     * Codes: -1 file missing, -2 not an encrypted file, -3 key hash mismatch, -4 I/O error;
     * otherwise the plaintext length stored in the header.
     */
    public long getOriginalLength( File sourceFile, int keyHashCode )
	{
    	if ( !sourceFile.exists() )
    		return -1;
    	try 
		{
			InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
			Header header = readHeader( keyHashCode, fis );
			fis.close();
			if ( header.valid )
			{
				if ( header.matchesKey )
					return header.originalLength;
				else
					return -3;
			}
			return -2;
		} 
    	catch (IOException e) 
    	{
    		LoggingFW.log( 40000, this, e.getMessage(), e );
    		return -4;
		}
	}

    /**
     * A key shorter than 16 characters goes through FileUtil.padString with '0', and only the
     * first 16 bytes of its default-charset encoding are used, so "0123456789abcdefXYZ" and
     * "0123456789abcdef" give the same AES key. A null key yields null.
     */
    private SecretKey rawKey( String key )
    {
    	int keyLength = 16;
    	if ( key == null )
    		return null;
    	if ( key.length() < keyLength )
    		key = FileUtil.padString( key, keyLength, '0' );
    	byte[] keyBytes = key.getBytes();
    	byte[] rawBytes = new byte[keyLength];
    	for ( int i = 0; i < keyLength; i++ )
    		rawBytes[i] = keyBytes[i];
    	return new SecretKeySpec( rawBytes, ALGORITHM );
    }

    /**
     * Failures are not thrown; they are logged and their message is stored in error for
     * processStreams to check.
     */
    private void initCiphers( SecretKey key )
    {
    	try
    	{
    		if ( useAes256 )
    		{
    			// Zero IV
    			byte[] iv = new byte[16];
    			// Both ciphers share this spec; since the header carries no IV, decryption only
    			// works because it rebuilds the identical one.
    			IvParameterSpec spec = new IvParameterSpec( iv );
    			cipher = Cipher.getInstance( StringTable.get("") );
    			decryptCipher = Cipher.getInstance( StringTable.get("") );
    			cipher.init( Cipher.ENCRYPT_MODE, key, spec );
    			decryptCipher.init( Cipher.DECRYPT_MODE, key, spec );
    		}
    		else
    		{
    			// Plain "AES" leaves mode and padding to the provider's defaults.
    			cipher = Cipher.getInstance( ALGORITHM );
    			decryptCipher = Cipher.getInstance( ALGORITHM );
    			cipher.init( Cipher.ENCRYPT_MODE, key );
    			decryptCipher.init( Cipher.DECRYPT_MODE, key );
    		}
    		// Everything after this point is diagnostic logging, done only when debug logging is
    		// on.
    		if ( !LoggingFW.isDebugEnabled( this ) )
    			return;
    		// getIV returns null for modes that use no IV, which the branch below handles.
    		byte[] iv = cipher.getIV();
    		LoggingFW.log( 10000, "", StringTable.get("") + cipher.getAlgorithm() + StringTable.get("") );
    		LoggingFW.log( 10000, "", StringTable.get("") + cipher.getBlockSize() );
    		if ( iv != null )
    		{
    			FileUtil.logBytes( StringTable.get(""), iv );
    			return;
    		}
    		LoggingFW.log( 10000, "", StringTable.get("") );
    	}
    	catch( Exception e )
    	{
    		LoggingFW.log( 40000, this, e.getMessage(), e );
    		error = e.getMessage();
    	}
    }

    /**
     * decryptStream writes through fos and closes it; fis is left open for processStreams to
     * close.
     */
    private void decryptStream( InputStream fis, OutputStream fos )
    {
    	int bytesRead;
    	try 
		{
			// Create a CipherInputStream
			CipherInputStream cis = new CipherInputStream(fis, this.decryptCipher);
			long loopCount = 0;
			// Chunk sizes follow the cipher's output and can differ from 4096, or be 0, before -1
			// marks the end.
			while ((bytesRead = cis.read(this.buffer)) >= 0) 
			{
			    fos.write( this.buffer, 0, bytesRead);
	    		bytesProcessed += bytesRead;
	    		loopCount++;
	    		if ( loopCount % PROGRESS_INTERVAL == 0 )
	    			reportProgress();
			}
			fos.close();
		} 
    	catch (IOException e) 
		{
    		// Ignore
		}
    }

    /**
     * Runs password-based derivation with PBEKeySpec (65536 iterations, 256-bit length) through a
     * factory named by StringTable. The derived bytes are rewrapped as an AES SecretKeySpec so the
     * Cipher accepts them. On failure it returns null, and initCiphers then fails and sets error.
     */
    private SecretKey deriveKey(String pString) 
    {
        try 
		{
            SecretKeyFactory factory = SecretKeyFactory.getInstance( StringTable.get("") );
            PBEKeySpec keySpec = new PBEKeySpec(pString.toCharArray(), salt, 65536, 256); // AES-256
            SecretKey secretKey = factory.generateSecret(keySpec);
            return new SecretKeySpec(secretKey.getEncoded(), ALGORITHM_2);
        } 
        catch (InvalidKeySpecException e) 
        {
        	LoggingFW.log( 40000, this, StringTable.get("") + e.getMessage() );
        } 
        catch (NoSuchAlgorithmException e) 
        {
        	LoggingFW.log( 40000, this, StringTable.get("") + e.getMessage() );
        }
        return null;
    }
    
	/**
	 * Needs at least two arguments. The options, named by StringTable entries, are read first;
	 * then the first matching mode runs: encode a string, decode a string, show a file's header,
	 * generate a key file, or else process a file.
	 */
	public static void main(String[] args)
	{
		if ( args.length < 2 )
		{
			printUsage();
			return;
		}
		String iPath = null; 
		String oPath = null;
		String kPath = null;
		String pStr = null;
		
		// preserveHeader is passed to processPaths as isEncrypt, so its default true encrypts and
		// false decrypts.
		boolean preserveHeader = true;
		
		boolean genKey = false;
		boolean showKey = false;
		boolean decodeString = false;
		boolean encodeString = false;
		int intBase = 16;
		int argIndex = 0;
		String option;
		
		while ( argIndex < args.length )
		{
			option = args[ argIndex ];
			if ( option.startsWith( "" ) )
			{
				// Options that take a value only match when one follows; otherwise parsing falls
				// through to the unknown-option branch and stops.
				if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
					iPath = args[ ++argIndex ];
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
				{
					String param = args[ argIndex + 1 ];
					if ( param.equals( StringTable.get("") ) )
						preserveHeader = true;
					else if( param.equals( StringTable.get("") ) )
						preserveHeader = false;
					else
					{
						System.err.println( StringTable.get("") );
						return;
					}
					// Skips the value here, and the increment at the loop's end skips the option
					// itself.
					argIndex++;
				}
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
					kPath = args[ ++argIndex ];
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
					pStr = args[ ++argIndex ];
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
				{
					iPath = args[ ++argIndex ];
					showKey = true;
				}
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
				{
					pStr = args[ ++argIndex ];
					decodeString = true;
				}
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
				{
					pStr = args[ ++argIndex ];
					encodeString = true;
				}
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
					oPath = args[ ++argIndex ];
				else if( option.equals( StringTable.get("") ) && argIndex + 1 < args.length )
					intBase = FileUtil.parseInt( args[ ++argIndex ], 16 );
				else if( option.equals( StringTable.get("") ) )
					genKey = true;
				else
				{
					System.out.println( StringTable.get("") + option );
					return;
				}
			}
			argIndex++;
		}
		
		if ( encodeString && pStr != null && pStr.length() > 0 )
		{
			System.out.println( FileUtil.encodeWithBase( pStr, intBase ) );
			return;
		}
		else if ( decodeString && pStr != null && pStr.length() > 0 )
		{
			System.out.println( FileUtil.decodeWithBase( pStr, intBase ) );
			return;
		}
		else if ( showKey && iPath != null && iPath.length() > 0 )
		{
			AesFileCipher cipher = new AesFileCipher();
			try
			{
				InputStream fis = new BufferedInputStream(new FileInputStream( iPath ));
				// Hash 0 is passed because only the stored fields are printed and matchesKey is
				// not used.
				Header header = cipher.readHeader( 0, fis );
	    		if ( !header.valid )
					 System.out.println( StringTable.get("") );
	    		else
	    		{
					System.out.println( StringTable.get("") + header.keyHash );
					System.out.println( StringTable.get("") + header.keyBits );
					System.out.println( StringTable.get("") + header.originalLength );
					System.out.println( StringTable.get("") +  header.mode );
	    		}
			}
			catch ( Exception e )
			{
				System.out.println( e.getMessage() );
			}
			return;
		}
		else if ( genKey && kPath != null && kPath.length() > 0 )
		{
			if( writeNewKey( new File( kPath ) ) )
				System.out.println( StringTable.get("") + kPath );
			else
				System.err.println( StringTable.get("") );
			return;
		}
		
		// A password given on the command line takes precedence over the key file's contents.
		if ( pStr == null && kPath != null )
		{
			try 
			{
				pStr = FileUtil.readFile( kPath );
			}
			catch (IOException e) 
			{
				System.err.println(e.getMessage() );
				return;
			}
		}
		try
		{
			// output must not be null - make sure we resolve null value by using temp file
			File tmp = null;
			// Without an output path the result goes to a temp file, whose contents are printed
			// afterwards.
			if ( oPath == null || oPath.isEmpty() )
			{
				tmp = TempFiles.getInstance().createTempFile();
				oPath = tmp.getAbsolutePath();
			}

			
			AesFileCipher cipher = new AesFileCipher();
			cipher.processPaths( iPath, oPath, pStr, preserveHeader );
			
			if( tmp != null && tmp.exists() )
			{
				String content = FileUtil.readFileAsString( tmp );
				System.out.println();
				System.out.println( content );
				System.out.println();
			}
			System.out.println( StringTable.get("") );
		}
		catch ( IOException e ) {e.printStackTrace();}
		catch ( VelroniaException e ) 
		{
			// Code 1 is the invalid-header error from processStreams; codes other than 0 and 1
			// print the exception message.
			if ( e.getErrorCode() == 0 )
				System.err.println( iPath + StringTable.get("") );
			else if ( e.getErrorCode() == 1 )
				System.err.println( StringTable.get("") );
			else
				System.err.println( e.getMessage() );
		}
	}
	
	
	private static void printUsage()
	{
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
		System.out.println();
		System.out.println( StringTable.get("") );
		System.out.println( StringTable.get("") );
	}

    public void processPaths( String sourcePath, String targetPath, String key, boolean isEncrypt ) throws IOException, VelroniaException
    {
    	// A missing source is reported on stderr and the method returns without throwing or
    	// creating the target.
    	File source = new File( sourcePath );
    	if ( !source.exists() )
    	{
    		System.err.println( StringTable.get("") + sourcePath + StringTable.get("") );
    		return;
    	}
    	processStreams( source, new File( targetPath ), key, isEncrypt );
    }
    
    /**
     * Encrypt a string and return a string that is safe to be used as a parameter in a URL.
     * @return the encrypted string with a suffix, or an empty string on failure.
     */
    public static String encryptAndUrlEncode( String text )
    {
    	try 
    	{
			// Returns an empty string when encryption or URL encoding fails.
			return URLEncoder.encode( encryptWithSuffix( text), "" );
		} 
    	catch (UnsupportedEncodingException e) 
		{
			LoggingFW.log( 40000, "", StringTable.get("") + e.getMessage() );
		} 
		catch (VelroniaException e) 
		{
			LoggingFW.log( 40000, "", StringTable.get("") + e.getMessage() );
		}
    	return "";
    	
    }
    
    
    /**
     * Base64 encodes the text, encrypts it and appends the suffix.
     * @return the encrypted string with a suffix.
     */
    public static String encryptWithSuffix( String clearText) 
    		throws VelroniaException 
    {
        if ( clearText == null )
        	return null;
    	
        // The UTF-8 bytes are first turned into Base64, so only ASCII reaches encryptString: "é"
        // is C3 A9 in UTF-8 and becomes "w6k=".
        char[] encodeBytes = Base64Util.encode( clearText.getBytes(StandardCharsets.UTF_8) );
    	clearText = new String( encodeBytes );
    	
    	// EMPTY_PREFIX is passed as encryptString's key argument, and decryptWithSuffix passes the
    	// same constant to decryptHex.
    	String cipherText = encryptString( clearText, EMPTY_PREFIX );
        return cipherText + suffix;
    }
    
    
    /**
     * Decrypt a string that had been encrypted by {@link #encryptWithSuffix}
     * @return the decrypted string
     */
    public static String decryptWithSuffix( String password ) 
    		throws VelroniaException 
    {
        if ( password == null )
        	return null;
        // A missing suffix is error 5006; otherwise exactly suffix.length() characters are cut
        // from the end.
        if ( ! password.endsWith( suffix ) )
        	throw new VelroniaException( StringTable.get(""), 5006 );
        String noSuffix = password.substring( 0, password.length() - suffix.length() );
        // The steps of encryptWithSuffix are undone in reverse: decryptHex, then Base64 decode,
        // then UTF-8 decode.
        String clearText = decryptHex( noSuffix, EMPTY_PREFIX );
        byte[] decodedBytes = Base64Util.decode( clearText.toCharArray() );
        
        clearText = new String( decodedBytes, StandardCharsets.UTF_8 );
        return clearText;
    }

    
    /**
     * Encrypts a string with the given key and returns it Base64 encoded
     */
    public static String encryptString( String clearText, String publicKey ) 
    		throws VelroniaException 
    {
        String cipherTextHex = null;

        // A null input is encrypted as the empty string, not rejected.
        if ( clearText == null )
        	clearText = "";
        
        try 
        {
            // Transformation and algorithm can be overridden by system properties whose names come
            // from StringTable.
            String transformation = System.getProperty( StringTable.get(""), StringTable.get("") );
            String algorithm = System.getProperty( StringTable.get(""), ALGORITHM );

            // The key bytes must be a valid AES key length (16, 24 or 32 bytes), or init throws;
            // that and every other failure is rethrown as VelroniaException.
            byte[] keyBytes = publicKey.getBytes( "" );
            
			// generate aes secret key from the user input string
            SecretKeySpec sks = new SecretKeySpec(keyBytes, algorithm);

			// get the cipher algorithm for AES
			Cipher cipher = Cipher.getInstance( transformation );

			// specify the encryption mode
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			
			// encrypt the plaintext using the cipher
			byte[] encryptedBytes = cipher.doFinal( clearText.getBytes( "" ) );

	        // The result is Base64 text despite the variable's name.
	        cipherTextHex = new String( Base64Util.encode( encryptedBytes ) );
        } 
        catch (Exception e)
        {
            throw new VelroniaException( e.getMessage(), e );
        }
        return cipherTextHex;
    }
    
    
    /**
     * Decrypts a Base64 encoded string with the given key
     */
    public static String decryptHex( String cipherText, String publicKey ) throws VelroniaException 
    {
        // Needs a non-null cipherText at least as long as publicKey, or it throws. Its
        // transformation is fixed by StringTable and ignores the system properties encryptString
        // reads.
        if ( cipherText != null && cipherText.length() >= publicKey.length() )
        {
            byte[] clearTextBytes;
            try 
            {
                byte[] keyBytes = publicKey.getBytes( "" );

            	// generate aes secret key from the user input string
                SecretKeySpec sks = new SecretKeySpec(keyBytes, ALGORITHM);

            	// Instantiate the cipher
    			Cipher cipher = Cipher.getInstance( StringTable.get("") );

    			cipher.init(Cipher.DECRYPT_MODE, sks);
    			byte[] encryptedBytes = Base64Util.decode(cipherText.toCharArray());
    			clearTextBytes = cipher.doFinal(encryptedBytes);
            } 
            catch (Exception e)
            {
                throw new VelroniaException( e.getMessage(), e );
            }
            // The plaintext bytes are decoded with the platform's default charset.
            return new String( clearTextBytes );
        }
        throw new VelroniaException( StringTable.get("") );
    }
    
    
    public String decryptFileToString( File source, String password ) throws VelroniaException
    {
    	// The copy protects the source: decryptFile replaces the temp file in place, never the
    	// original.
    	File temp = TempFiles.getInstance().createTempFile();
    	if( ! FileInspector.createFileSystem().copyFile( source, temp ) )
    		throw new VelroniaException( StringTable.get("") );
    	// Only code 1 leads to reading; every other processFileInPlace code deletes the temp file
    	// and is put in the exception message.
    	int koRetCode = decryptFile( temp, password );
    	if ( koRetCode == 1 )
    	{
    		try {
				String s = FileUtil.readFileAsString( temp );
				temp.delete();
				return s;
			} catch (IOException e) {
				throw new VelroniaException( StringTable.get("") + e.getMessage() );
			}
    	}
    	else
    	{
    		temp.delete();
    		throw new VelroniaException( StringTable.get("") + koRetCode );
    	}
    }
}

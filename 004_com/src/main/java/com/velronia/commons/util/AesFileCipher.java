/*
 * Holds two separate AES file schemes in one class, each with its own fields, constructors and
 * entry point. The first, built by the (boolean, String) constructor, writes the layout in the
 * class comment: encryptStream makes a fresh data IV and data key, wraps them under a key derived
 * from the password and a random header IV, and adds one HMAC over the wrapped keys and one over
 * the ciphertext; decryptStream checks both while undoing the steps. The second writes a
 * DataOutputStream header (algorithm name, password hash code, key size, original length, mode)
 * followed by CipherOutputStream data; readHeader parses that header for checkKey,
 * checkFileStatus, getOriginalSize and transformFile. Cipher, Mac, digest, key and progress fields
 * are instance state overwritten by each call, and no method here synchronizes on them. Static
 * helpers (encryptBytes, decryptBytes, encryptText, decryptText and the suffix pair) build their
 * own ciphers from the first 16 characters of a key string.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringCodec;
import com.velronia.commons.contract.AesEncryptionStatus;
import com.velronia.commons.contract.WorkDoneStatus;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.zipstream.PlatformUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import unnamed.StringDecoder;

/**
 * Encrypts and decrypts files with AES.
 *
 * Data format:
 *  byte[3]		'A', 'E', 'S'
 *  byte		version (1 or 2)
 *  byte		options
 *  Extended Section // *ONLY* for version 2
 *  byte[2]		extension length, followed by that many bytes; repeated until a length of 0
 *  // End of Extended Section
 *  byte[16]	IV for the key derived from the password
 *  byte[48]	data IV and data key, encrypted with the password key
 *  byte[32]	HMAC of the previous 48 bytes, keyed with the password key
 *  byte[]		data encrypted with the data key, in 16-byte blocks
 *  byte		number of bytes used in the last block (0 means all 16)
 *  byte[32]	HMAC of the encrypted data, keyed with the data key
 */

public class AesFileCipher {

    private static final String blankText = "";
	/**
	 * Shared by encryptStream and decryptStream, which initialise it first with the password key
	 * for the 48-byte key block and then with the data key for the payload.
	 */
	private Cipher cipher;
	/**
	 * Used by hashIterations and deriveKey; each resets it before use, so no state carries over
	 * between calls.
	 */
	private MessageDigest digest;
	private SecureRandom random;
	/**
	 * Size of the data key and of the buffer deriveKey starts from; with ivLength it gives the
	 * 48-byte wrapped key block.
	 */
	private static final int keyLength = 32;
	private static final String textLabel = "";
    private static final String algorithm = "AES";
    private static final byte[] emptyBytes = { };

    private static final String defaultText = "";
    private IvParameterSpec dataIv;
    private SecretKeySpec encKey;
	/**
	 * Set by setPassword; deriveKey hashes these bytes with the header IV as salt.
	 */
	private byte[] password;
	/**
	 * Used as the length of each stored HMAC value read back from the stream.
	 */
	private static final int macKeyLength = 32;
	/**
	 * IV size, and also the block size of the data loops in both stream methods.
	 */
	private static final int ivLength = 16;
    private static final String unusedLabel = "";
    private SecretKeySpec dataKey;
	private Mac hmac;
    private static final String reservedLabel = "";
    private IvParameterSpec headerIv;
    /**
     * Gates debugDump and logDebug; fixed at construction.
     */
    private final boolean DEBUG;

	/**
	 * Draws 16 random bytes and replaces them with the first 16 bytes of a digest over 256 further
	 * random draws (see hashIterations).
	 */
	protected byte[] generateIv(){
		byte[] iv = randomBytes(ivLength);
		hashIterations(iv, 256);
		return iv;
       }

    /**
     * Encodes the password with the charset named by textLabel; a null pass throws
     * NullPointerException from getBytes.
     */
    public void setPassword(String pass) throws UnsupportedEncodingException {
        this.password = pass.getBytes(textLabel);
        debugDump(StringCodec.decode(""), password);
    }

    /**
     * Reverses encryptStream and writes plaintext to out. fileLength must be the whole input
     * length: totalLen starts at 134 (3 magic, 1 version, 1 options, 16 IV, 48 key block, 32 HMAC,
     * 1 padding count, 32 trailing HMAC) and grows by 2 plus each extension length for version 2,
     * and what is left must be the data blocks.
     */
    public void decryptStream(long fileLength, InputStream in, OutputStream out)
        throws IOException, GeneralSecurityException {
        try {
            byte[] headerData = null;
            long totalLen = 134L;           // base - varies due to optionals

            // The first three bytes must decode, with the same charset setPassword uses, to the
            // algorithm name.
            byte[] magic = new byte[3];
            readFully(in, magic);
            if (!new String(magic, textLabel).equals(algorithm))
                throw new IOException(StringCodec.decode(""));

            // read() gives -1 at end of stream, which also fails the range check.
            int version = in.read();
            if (version < 1 || version > 2)
                throw new IOException(StringCodec.decode("") + version);
            logDebug(StringCodec.decode("") + version);
            int options = in.read();
            if (version == 2) {
                byte[] tmp = new byte[2];
                // Each extension is a big-endian 2-byte length and that many skipped bytes; a zero
                // length ends the list. Example: 00 05, five bytes, then 00 00 add 7 and then 2 to
                // totalLen.
                while(true){
                    readFully(in, tmp);
                    int extended = (((0xff & tmp[0]) << 8) |
                                (0xff & tmp[1]));
                    // A short skip is reported as a format error rather than retried.
                    if (in.skip(extended) != extended)
                        throw new IOException(StringCodec.decode(""));
                    totalLen += 2 + extended;
                    logDebug(StringCodec.decode("") + extended);
                    if( extended == 0 ) break;
                }
            }
            byte[] iv = new byte[ivLength];
            readFully(in, iv);
            headerIv = new IvParameterSpec(iv);
            // The stored header IV is the salt deriveKey used at encryption, so the same password
            // rebuilds the same password key.
            encKey = new SecretKeySpec(deriveKey(headerIv.getIV(),
                password), algorithm);
            debugDump(StringCodec.decode(""), headerIv.getIV());
            debugDump(StringCodec.decode(""), encKey.getEncoded());
            cipher.init(Cipher.DECRYPT_MODE, encKey, headerIv);
            byte[] tmp = new byte[ivLength + keyLength];
            readFully(in, tmp);
            debugDump(StringCodec.decode(""), tmp);
            // Decrypting the 48-byte block gives the 16-byte data IV followed by the 32-byte data
            // key, the order encryptStream wrote them.
            byte[] rawCiphertext = cipher.doFinal(tmp);
            dataIv = new IvParameterSpec(rawCiphertext, 0, ivLength);
            dataKey = new SecretKeySpec(rawCiphertext, ivLength, keyLength, algorithm);
            debugDump(StringCodec.decode(""), dataIv.getIV());
            debugDump(StringCodec.decode(""), dataKey.getEncoded());

            // The header HMAC is keyed with the password key and computed over the still-encrypted
            // 48-byte block, matching encryptStream.
            SecretKeySpec macKey = new SecretKeySpec(encKey.getEncoded(), unusedLabel);
            hmac.init(macKey);
            byte[] calculatedMac = hmac.doFinal(tmp);

            byte[] expectedMac = new byte[macKeyLength];
            readFully(in, expectedMac);
            // A mismatch stops here, before any plaintext is written.
            if(!MessageDigest.isEqual(calculatedMac, expectedMac))
                throw new IOException(StringCodec.decode(""));
            debugDump(StringCodec.decode(""), expectedMac);

            // After header and trailer the remainder must be whole 16-byte blocks.
            if ((fileLength - totalLen) % 16 != 0)
                throw new IOException(StringCodec.decode(""));
            // With no data blocks the padding byte is read now, since the loop below will not run;
            // -1 marks it as not yet read.
            int padded = ((fileLength - totalLen) == 0) ? in.read() : -1;
            logDebug(StringCodec.decode("") + (fileLength - totalLen));

            cipher.init(Cipher.DECRYPT_MODE, dataKey, dataIv);
            macKey = new SecretKeySpec(dataKey.getEncoded(), unusedLabel);
            hmac.init(macKey);
            byte[] src = new byte[ivLength];
            byte[] dst = new byte[ivLength];
            // Example: a 166-byte version 1 input gives (166 - 134) / 16 = 2 blocks.
            int nBlocks = (int)((fileLength - totalLen) / 16);
            while (nBlocks > 0) {
                int len = src.length;
                if (in.read(src, 0, len) != len)
                    throw new IOException(StringCodec.decode(""));
                cipher.update(src, 0, len, dst);
                hmac.update(src, 0, len);
                // After the last block the padding count is read; 1 to 15 trims that block to so
                // many bytes, 0 keeps all 16.
                if (--nBlocks == 0 && padded < 0) {
                    padded = in.read();
                    logDebug(StringCodec.decode("") + padded);
                    if (padded > 0) len = padded;
                }
                out.write(dst, 0, len);
            }
            out.write(cipher.doFinal());

            // The trailing HMAC covers only the ciphertext blocks, keyed with the data key.
            byte[] calcEndMac = hmac.doFinal();
            byte[] expectEndMac = new byte[macKeyLength];
            readFully(in, expectEndMac);
            if(!MessageDigest.isEqual(calcEndMac, expectEndMac))
                throw new IOException(StringCodec.decode(""));
            debugDump(StringCodec.decode(""), expectEndMac);
        }
        catch (InvalidKeyException e) {
            // Key problems are rethrown with the original exception as cause.
            throw new GeneralSecurityException("", e);
        }
    }
	/**
	 * Buffers the source and target and hands them to encryptStream. encryptionFileType becomes
	 * the version byte, so 1 and 2 are the values decryptStream accepts. A missing source prints
	 * to stderr and returns before the target is created.
	 */
	public void encryptFile(int encryptionFileType, String sourceFilePath, String targetFilePath) throws IOException, GeneralSecurityException {
		InputStream in = null;
		OutputStream out = null;
		try {		
			if( !new File( sourceFilePath ).exists() ){
				System.err.println( new StringBuilder( StringCodec.decode("") ).append( sourceFilePath ).append( StringCodec.decode("") ).toString());
				return;
			}
			in = new BufferedInputStream(new FileInputStream(sourceFilePath));
			logDebug(StringCodec.decode("") + sourceFilePath);
			out = new BufferedOutputStream(new FileOutputStream(targetFilePath));
			logDebug(StringCodec.decode("") + targetFilePath);
			encryptStream(encryptionFileType, in, out);
		}
		finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}
		/**
		 * Same mixing as generateIv; the result becomes the header IV, which also salts deriveKey.
		 */
		protected byte[] generateSalt(){
		final byte[] out = randomBytes(ivLength);
		hashIterations(out, 256);
		return out;
        }

    /**
     * Feeds the seed and num fresh random draws into the digest, then copies the first seed.length
     * bytes of the hash back into seed. val aliases seed, so each draw overwrites the caller's
     * array in place. The final copy needs a digest output at least seed.length long; the assert
     * caps seed at keyLength.
     */
    protected void hashIterations(byte[] seed, int num){
		assert seed.length <= keyLength;
		byte[] val = seed;
		digest.reset();
		digest.update(val);
		for(int i=0; i < num; i++){
			random.nextBytes(val);
			digest.update(val);
		}
		val = digest.digest();
		System.arraycopy(val, 0, seed, 0, seed.length);
    }

/**
 * Prints desc and the bytes as signed decimal values to stdout only when DEBUG is set; a different
 * string follows the last byte than the others.
 */
protected void debugDump(String desc, byte[] bytes) {
    if (DEBUG) {
        StringBuilder sb = new StringBuilder(StringCodec.decode(""));
        sb.append(desc);
        sb.append(StringCodec.decode(""));
        for (int i=0; i < bytes.length; i++) {
            sb.append(bytes[i]);
            sb.append((i < bytes.length - 1) ? StringCodec.decode("") : StringCodec.decode(""));
        }
        System.out.println( sb.toString() );
    }
}
	/**
	 * Entry point for the first scheme: args[0] starting with 'e' encrypts as version 2, 'd'
	 * decrypts; args[1] is the password and args[2], args[3] the input and output paths. Fewer
	 * than four arguments print a usage line; any exception is printed as a stack trace.
	 */
	public static void main(String args[]) {
		try {
			if (args.length < 4) {
				System.out.println(StringCodec.decode(""));
			} else {
				AesFileCipher ctr = new AesFileCipher(false, args[1]);
                if( args[0].charAt(0 ) == 'e' )
                    ctr.encryptFile(2, args[2], args[3]);
                else{
                    if( args[0].charAt(0 ) == 'd' )
                        ctr.decryptFile(args[2], args[3]);
                    else
                        System.out.println( StringCodec.decode(""));
                }
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public AesFileCipher( String pwd  ) throws GeneralSecurityException, UnsupportedEncodingException {
		this( false, pwd );
	}

        /**
         * Logs at level 10000 only when DEBUG is set.
         */
        protected void logDebug(String msg){
        if (DEBUG) LoggingFW.log(10000,this, msg);
    }

    /**
     * Stores the debug flag and password bytes, then looks up the SecureRandom, MessageDigest,
     * Cipher and Mac shared by the stream methods; a lookup failure is rethrown with the original
     * as cause.
     */
    public AesFileCipher(boolean isDebug, String pwd)
        throws GeneralSecurityException, UnsupportedEncodingException {
        try {
            DEBUG = isDebug;
            setPassword(pwd);
            random = SecureRandom.getInstance("");
            digest = MessageDigest.getInstance("");
            cipher = Cipher.getInstance("");
            hmac = Mac.getInstance("");

        }
        catch (GeneralSecurityException e) {
            throw new GeneralSecurityException("", e);
        }
    }

/**
 * Copies the salt into a zero-filled 32-byte buffer, then hashes buffer plus password 8192 times,
 * each round starting from the previous digest. After the first round the length is the digest's
 * output length. The salt must be at most 32 bytes or arraycopy throws; a 16-byte IV fills the
 * first half.
 */
protected byte[] deriveKey(byte[] salt, byte[] pwd){
        byte[] out = new byte[keyLength];

        System.arraycopy(salt, 0, out, 0, salt.length);
        for(int i=0; i < 8192; i++){
            digest.reset();
            digest.update(out);
            digest.update(pwd);
            out = digest.digest();
        }
        return out;
    }

	/**
	 * 32 random bytes mixed by hashIterations over 32 draws; the result becomes the data key.
	 */
	protected byte[] generateKey(){
		final byte[] out = randomBytes(keyLength);
		hashIterations(out, keyLength);
		return out;
	}


    
	/**
	 * Writes the layout in the class comment with a new header IV, password key, data IV and data
	 * key on every call. encryptionFileType is written as the version byte, and only version 2
	 * adds the two zero bytes that end an empty extension list.
	 */
	public void encryptStream(int encryptionFileType, InputStream in, OutputStream out) throws IOException, GeneralSecurityException{
		try{
			byte[] headerData = null;
			headerIv = new IvParameterSpec(generateSalt());
			encKey = new SecretKeySpec(deriveKey(headerIv.getIV(), password), algorithm);

			dataIv = new IvParameterSpec(generateIv());
			dataKey = new SecretKeySpec(generateKey(), algorithm);

			debugDump(StringCodec.decode(""), headerIv.getIV());
			debugDump(StringCodec.decode(""), encKey.getEncoded());
			debugDump(StringCodec.decode(""), dataIv.getIV());
			debugDump(StringCodec.decode(""), dataKey.getEncoded());
  			out.write(algorithm.getBytes(textLabel)); // algorithm (3 bytes)
			out.write(encryptionFileType);                                 // version (1 byte)
			out.write(0);                                 // options (1 byte)
			if (encryptionFileType == 2){
				// extension length (2 byte)
				out.write(0);
				out.write(0);
			}
			out.write(headerIv.getIV());                       // IV (16 bytes)
			// update encrypts the 16-byte data IV into the start of the 48-byte block and doFinal
			// the 32-byte data key after it at offset ivLength.
			byte[] ciphertextData = new byte[ivLength + keyLength];
			cipher.init(Cipher.ENCRYPT_MODE, encKey, headerIv);
			cipher.update(dataIv.getIV(), 0, dataIv.getIV().length, ciphertextData);
			cipher.doFinal(dataKey.getEncoded(), 0, dataKey.getEncoded().length, ciphertextData, ivLength);
			out.write(ciphertextData);
			debugDump(StringCodec.decode(""), ciphertextData);
			// HMAC over the encrypted key block, keyed with the password key; decryptStream checks
			// it before trusting the keys.
			SecretKeySpec macKey = new SecretKeySpec(encKey.getEncoded(), unusedLabel);
			hmac.init(macKey);
			byte[] macValue = hmac.doFinal(ciphertextData);
			out.write(macValue);
			debugDump(StringCodec.decode(""), macValue);
			cipher.init(Cipher.ENCRYPT_MODE, dataKey, dataIv);
			macKey = new SecretKeySpec(dataKey.getEncoded(), unusedLabel);
			hmac.init(macKey);
			// Each read fills a 16-byte buffer that is encrypted in place and written whole, even
			// after a short read.
			byte[] buf = new byte[ivLength];
			int red, len = 0;
			while ((red = in.read(buf)) > 0){
				len = red;
				cipher.update(buf, 0, buf.length, buf);
				hmac.update(buf);
				out.write(buf);
			}
			// Only the last read count survives; masking with 0xf turns a full final read of 16
			// into 0, which decryptStream reads as all 16. Example: a 20-byte input reads 16 then
			// 4, so 4 is written.
			len &= 0xf;
			out.write(len);
			logDebug(StringCodec.decode("") + len);
			macValue = hmac.doFinal();
			out.write(macValue);
			debugDump(StringCodec.decode(""), macValue);
		}
		catch (InvalidKeyException e){
			throw new GeneralSecurityException("", e);
		}
	}
	/**
	 * Makes a single read call and requires it to fill buf; a shorter result, including -1 at end
	 * of stream, raises IOException.
	 */
	protected void readFully(InputStream in, byte[] buf) throws IOException {
        if (in.read(buf) != buf.length)
            throw new IOException(StringCodec.decode(""));
    }
    /**
     * Passes the source length to decryptStream, which needs it to count data blocks; the target
     * file is opened, and so created, before decryption starts.
     */
    public void decryptFile(String sourceFilePath, String targetFilePath)
    	throws IOException, GeneralSecurityException {
        InputStream in = null;
        OutputStream out = null;
        try {
			in = new BufferedInputStream(new FileInputStream(sourceFilePath));
			logDebug(StringCodec.decode("") + sourceFilePath);
			out = new BufferedOutputStream(new FileOutputStream(targetFilePath));
			logDebug(StringCodec.decode("") + targetFilePath);
			long fileLen = new File(sourceFilePath).length();
            decryptStream(fileLen, in, out);
        }
        finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }


	protected byte[] randomBytes(int len){
		final byte[] out = new byte[len];
		random.nextBytes(out);
		return out;
	}


	private static final String EMPTY = "";
	
	private static final long PROGRESS_INTERVAL = 300L; // call reportProgress() every so many read cycles
	
	/**
	 * Threshold for PlatformUtil.getConfiguredLimit in the boolean constructor; below it 256-bit
	 * mode is turned off.
	 */
	private static final int AES_UNLIMITED_KEY_STRENGTH = 162; 
	private static final int REVISION_NUMBER = 19;
	/**
	 * Appended by encryptWithSuffix and required and stripped by decryptWithSuffix, so both sides
	 * must see the same value.
	 */
	public static String suffix = EMPTY;
	int revision = REVISION_NUMBER;
	
	/**
	 * Progress counters for reportProgress; transformFile sets totalBytes to the source length and
	 * resets bytesDone.
	 */
	private long bytesDone = 0;
	private long totalBytes = 0;
	private final static String ALGORITHM = "AES";
	/**
	 * Set by initCiphers when cipher setup throws; transformFile checks it after calling
	 * initCiphers.
	 */
	private String errorMessage = null;
	/**
	 * Built as a pair by initCiphers from one key; used by the stream wrappers, encryptString,
	 * decryptString and the copy loops.
	 */
	private Cipher encryptCipher, decryptCipher;
	private static final String ALGORITHM_NAME = "AES";
	private static final String BLANK = "";
	/**
	 * Salt handed to PBEKeySpec in deriveKey(String).
	 */
	byte[] salt = {};
	
	/**
	 * Copy buffer shared by encryptStream(InputStream, OutputStream) and decryptCopy.
	 */
	private byte[] buffer = new byte[4096];
	/**
	 * Chooses deriveKey(String) with a 16-byte IV cipher setup, or deriveSimpleKey with plain AES;
	 * transformFile may switch it to match a file's header.
	 */
	private boolean useAes256 = false;
	
	private WorkDoneStatus statusListener = null;		
	
	/**
	 * Parsed header of the second scheme; isAes false means the header was absent or unreadable,
	 * and fields after the failure point keep their defaults.
	 */
	private static class HeaderInfo {		
		private int keyHash;
		private long originalSize = 0;
		private boolean keyMatches = false;	
		private long mode = 0;
		private boolean isAes = false;
		private int keySize;

		public String describe() {
			StringBuilder sb = new StringBuilder();
			sb.append(StringDecoder.decode(""));
			sb.append(this.keyHash);
			sb.append(StringDecoder.decode(""));
			sb.append(this.keySize);
			sb.append(StringDecoder.decode("")); 
			sb.append(this.mode);
			sb.append(StringDecoder.decode(""));
			sb.append(this.originalSize);
			sb.append(StringDecoder.decode(""));
			sb.append(this.keyMatches);
			return sb.toString();		
		}
	}
	
	private HeaderInfo header;
	
	public AesFileCipher() {
		statusListener = null;
	}
	
	public AesFileCipher(WorkDoneStatus workDoneStatusListener) {
		statusListener = workDoneStatusListener;	
	}

	/**
	 * The first 16 characters of key, encoded with the charset named by BLANK, form the AES key,
	 * and data is decrypted in one doFinal. AES accepts only 16, 24 or 32 key bytes, so a shorter
	 * key fails at init. Any failure, including a null key, comes back as VelroniaException.
	 */
	public static byte[] decryptBytes(byte[] data, String key) throws VelroniaException {

		try {
			if (key == null) {
				throw new VelroniaException(StringDecoder.decode(""));
			}

			if (key.length() > 16) {
				key = key.substring(0, 16); // use the first 16 characters of the key
			}

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(BLANK), ALGORITHM);
			Cipher cipher = Cipher.getInstance(StringDecoder.decode(""));

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Derives the key for the current useAes256 setting, rebuilds both ciphers and wraps pis so
	 * reads return plaintext. Setup errors go to errorMessage rather than being thrown here.
	 */
	public InputStream getDecryptingStream(InputStream pis, String password) {
		final SecretKey key = this.useAes256 ? deriveKey(password) : deriveSimpleKey(password);
		initCiphers(key);
		return new CipherInputStream(pis, decryptCipher); 
	}

	/**
	 * Transforms file in place: writes into a temp file, deletes the original, moves the temp file
	 * into its place with FileInfoTool.replaceFile and restores the original modification time.
	 * Returns 1 on success, -2 when the delete fails or replaceFile fails after the delete, -4 for
	 * a VelroniaException with code 2 (password hash mismatch) and -3 for any other failure.
	 */
	private int processFile(File file, String password, boolean encrypt) {
		File dest = TempFileManager2.getInstance().createTempFile();
		String msg = null;		
		final String msg1 = StringDecoder.decode("");
		final String msg2 = StringDecoder.decode("");
		if (encrypt) {
			msg = msg1;
		} else {
			msg = msg2;
		}	
		
		try {			
			transformFile(file, dest, password, encrypt);
			final long lm = file.lastModified();
			if (file.delete()) {
				final FileInfoTool fileService = FileInfoTool.createDefault();
				if (fileService.replaceFile(dest, file)) {
					file.setLastModified(lm);
					LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).append(file).toString()); 
					return 1;
				} else {
					LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).append(file).toString()); 
					return -2;
				}
			} else {
				LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).append(file).toString());
				return -2;
			}
		} catch (IOException e) {
			String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString(); 
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, EMPTY, s);
		} catch (VelroniaException e) {		
			if (e.getErrorCode() == 2) {
				String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString(); 
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, EMPTY, s);
				return -4;
			} else {
				String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(file.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString(); 
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, EMPTY, s);
			}
		} catch (Throwable e) {
			String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).append(e.getMessage()).toString();   
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, EMPTY, s);
		}
		return -3;
	}

	/**
	 * Logs percent done and passes it to statusListener when one is set; totalBytes of zero logs a
	 * fixed message and returns before dividing.
	 */
	private void reportProgress() {

		if (totalBytes == 0) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return;
		}

		// Long division happens before the double conversion, so the percent is truncated: 1,500
		// of 4,000 bytes gives 37, not 37.5.
		double p = 100 * bytesDone / totalBytes;		
		LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(p).toString());

		if (statusListener == null) {
			return;
		}

		statusListener.updatePercentDone(0, (int) p);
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
	 * Reads the header transformFile writes: writeUTF algorithm name, int key hash, int key size,
	 * long original size and int mode. Parsing stops after the name if it is not the algorithm,
	 * and any IOException, such as end of file on a short plain file, sets isAes false. A key size
	 * and mode other than 256 with 2 or 128 with 1 is only logged. dis is not closed, so in stays
	 * open just past the header, where transformFile continues with decryptCopy. The result is
	 * also kept in header.
	 */
	private HeaderInfo readHeader(int passwordHashCode, InputStream in) {				
		HeaderInfo h = new HeaderInfo();		
		DataInputStream dis = new DataInputStream(in);
		try {		
			String algorithm = dis.readUTF();
			h.isAes = algorithm.equals(ALGORITHM);			
			if (!h.isAes) return h;

			h.keyHash = dis.readInt();
			h.keyMatches = (passwordHashCode == h.keyHash);
						
			h.keySize = dis.readInt();		
			h.originalSize = dis.readLong();
			
			h.mode = dis.readInt();	
			final boolean isModeValid = (h.keySize == 256 && h.mode == 2) || (h.keySize == 128 && h.mode == 1);
			if (!isModeValid) {
				LoggingFW.log(30000, this, new StringBuilder().append(StringDecoder.decode("")).append(h.keySize).append(StringDecoder.decode("")).append(h.mode).toString()); 
			}
			
		} catch (IOException e) {
			h.isAes = false;
		}
		
		this.header = h;
		return h;
	}

	/**
	 * Base64-decodes s, decrypts it with the cipher from the last initCiphers call and decodes the
	 * result with the charset named by BLANK; padding, block size or charset failures return null.
	 * decryptCipher is set only by initCiphers, so a method that calls it must run first.
	 */
	public String decryptString(String s) {
		String str = null;

		try {
			byte[] encRaw = Base64FileUtils.decode(s.toCharArray());
			
			byte[] raw = decryptCipher.doFinal(encRaw);
			str = new String(raw, BLANK);
			return str;
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * In-place decryption; see processFile for return codes.
	 */
	public int decryptFile(File file, String password) {
		return processFile(file, password, false);
	}

	/**
	 * Creates fresh encrypt and decrypt ciphers for key. In 256-bit mode both share one fixed
	 * 16-byte IV, a new zeroed array, so decryption matches encryption without an IV in the file;
	 * otherwise both use plain AES with provider defaults. Any exception, including one from a
	 * null key, is logged and kept in errorMessage instead of thrown.
	 */
	private void initCiphers(SecretKey key) {		
		try {			
			if (this.useAes256) {
				byte[] ivByteArray = new byte[16];
				IvParameterSpec ivSpec = new IvParameterSpec(ivByteArray);
				encryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				decryptCipher = Cipher.getInstance(StringDecoder.decode(""));			
				encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);				
				decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			} else {
				encryptCipher = Cipher.getInstance(ALGORITHM);
				decryptCipher = Cipher.getInstance(ALGORITHM);

				encryptCipher.init(Cipher.ENCRYPT_MODE, key);
				decryptCipher.init(Cipher.DECRYPT_MODE, key);
			}
			

			// What follows is diagnostic and runs only with debug logging enabled for this
			// instance.
			if (!LoggingFW.isDebugEnabled(this)) {
				return;
			}

			byte[] iv256Bytes = encryptCipher.getIV();
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(encryptCipher.getAlgorithm()).append(StringDecoder.decode("")).toString()); 
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(encryptCipher.getBlockSize()).toString()); 

			if (iv256Bytes != null) {
				String fileName = StringDecoder.decode("");
				TGlob.saveBytesToFile(fileName, iv256Bytes);
			} else {
				LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			}

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errorMessage = e.getMessage();
		}
	}

	/**
	 * Describes the header from the last readHeader on this instance, or a fixed text if none was
	 * read.
	 */
	public String getHeaderInfo() {
		if (header == null) {
			return StringDecoder.decode("");
		}
		
		return header.describe();
	}
	
	/**
	 * Reads through a CipherInputStream on decryptCipher and writes plaintext to out, reporting
	 * progress every 300 reads; out is closed when the input ends.
	 */
	private void decryptCopy(InputStream in, OutputStream out) {
		try {
			in = new CipherInputStream(in, decryptCipher);
			
			int numRead = 0;
			long cycle = 0;
			while ((numRead = in.read(buffer)) >= 0) {
				out.write(buffer, 0, numRead);				
				bytesDone += numRead;
				
				// Progress Monitor call
				if (++cycle % PROGRESS_INTERVAL == 0) {				
					reportProgress();
				}			
			}
			out.close();
		} catch (IOException e) {}
	}

	/**
	 * encryptWithSuffix followed by URL encoding; either failure is logged and EMPTY returned.
	 */
	public static String urlEncryptString(String str) {
		try {			
			String encrypted = encryptWithSuffix(str);
			String reslt = URLEncoder.encode(encrypted, "");
			return reslt;
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return EMPTY;
	}
	
	/**
	 * Returns -2 for a null or missing file, -3 without a readable header, -1 when the stored hash
	 * differs from passwordHashCode, 1 when it matches and -100 on any other failure.
	 * passwordHashCode must be String.hashCode of the password, the value transformFile stores.
	 */
	public int checkKey(File file, int passwordHashCode) {
			
		try {
			if (file == null || !file.exists()) {				
				return -2;
			}			
			
			InputStream in = new BufferedInputStream(new FileInputStream(file));			
			HeaderInfo h = readHeader(passwordHashCode, in);			
			
			in.close();
			if (!h.isAes) {
				return -3;
			} else if (!h.keyMatches) {		
				return -1;	
			} else {
				return 1;
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(file).append(StringDecoder.decode("")).append(e.getMessage()).toString()); 			
		}
		return -100;		
	}
			
	/**
	 * Entry point for the second scheme. Each recognised option except the last consumes the next
	 * argument, an unknown one prints a message and returns, and the key-generation flag takes no
	 * value. After parsing the first match runs: encrypt text, decrypt text, header info, key-file
	 * generation; otherwise a key file may supply the password and the input is transformed.
	 */
	public static void main(String[] args) {
		
		if (args.length < 2) {
			printUsage();
			return;
		}

		// Obtain arguments
		int i;
		boolean isEncrypt = true;
		String password = null;
		String keyFilePath = null;
		String inputFilePath = null;
		String outputFilePath = null;		
		boolean isHeaderInfoRequested = false;
		boolean isEncryptText = false;
		boolean isDecryptText = false;
		boolean isGenerateKeyRequested = false;
		// Length passed to TGlob.encryptPassword and decryptPassword; the option value is parsed
		// by TGlob.strToInt with 16 as its fallback.
		int passwordLength = 16;
		
		for (i = 0; i < args.length; i++) {
			String arg = args[i];
			if (!arg.startsWith(EMPTY)) {								
				continue;
			}
			if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {				
				inputFilePath = args[++i];
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {	
				final String type = args[++i];
				if (type.equals(StringDecoder.decode(""))) {
					isEncrypt = true;
				} else if (type.equals(StringDecoder.decode(""))) {
					isEncrypt = false;
				} else {
					System.err.println(StringDecoder.decode(""));
					return;
				}
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				keyFilePath = args[++i];
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				password = args[++i];
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				inputFilePath = args[++i];
				isHeaderInfoRequested = true;
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				password = args[++i];
				isDecryptText = true;
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				password = args[++i];
				isEncryptText = true;
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				outputFilePath = args[++i];
			} else if (arg.equals(StringDecoder.decode("")) && i + 1 < args.length) {
				final String len = args[++i];
				passwordLength = TGlob.strToInt(len, 16);
			} else {
				if (!arg.equals(StringDecoder.decode(""))) {
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(arg).toString());
					return;
				}
				isGenerateKeyRequested = true;
			}
		}
		
		if (isEncryptText && password != null && password.length() > 0) {
			String encryp = TGlob.encryptPassword(password, passwordLength);
			System.out.println(encryp);
			return;
		} else if (isDecryptText && password != null && password.length() > 0) {
			String decpwd = TGlob.decryptPassword(password, passwordLength);
			System.out.println(decpwd);
			return;
		} else if (isHeaderInfoRequested && inputFilePath != null && inputFilePath.length() > 0) {
			AesFileCipher fc = new AesFileCipher();
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(inputFilePath));
				HeaderInfo h = fc.readHeader(0, in);
				if (h.isAes) {
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(h.keyHash).toString());
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(h.keySize).toString());
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(h.originalSize).toString());
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(h.mode).toString());
				} else {
					System.out.println(StringDecoder.decode(""));
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			} 
			return;
		} else if (isGenerateKeyRequested && keyFilePath != null && keyFilePath.length() > 0) {	
			File keyFile = new File(keyFilePath);
			if (generateKeyFile(keyFile)) {
				System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(keyFilePath).toString());
			} else {
				System.err.println(StringDecoder.decode(""));
			}
			return;
		} else if (password == null && keyFilePath != null) {
			try {
				password = TGlob.getFileContents(keyFilePath);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}
		}
		
		try {
			File tempFile = null;
			// Without an output path the result goes to a temp file whose contents are printed
			// afterwards.
			if (outputFilePath == null || outputFilePath.isEmpty()) {
				tempFile = TempFileManager2.getInstance().createTempFile();
				outputFilePath = tempFile.getAbsolutePath();
			}
			
			AesFileCipher fc = new AesFileCipher();
			fc.transformPath(inputFilePath, outputFilePath, password, isEncrypt);
			
			if (tempFile != null && tempFile.exists()) {
				String contents = TGlob.getFileContents(tempFile);
				System.out.println();
				System.out.println(contents);
				System.out.println();
			}
			
			System.out.println(StringDecoder.decode(""));
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VelroniaException e) {
			// Code 1 comes from transformFile when the input has no header.
			if (e.getErrorCode() == 0) {
				String s = new StringBuilder().append(inputFilePath).append(StringDecoder.decode("")).toString(); 
				System.err.println(s);
			} else if (e.getErrorCode() == 1) {
				String s = StringDecoder.decode(""); 
				System.err.println(s);		
			} else {
				String s = e.getMessage(); 
				System.err.println(s);
			}
		} 
	}
	
	/**
	 * Like getDecryptingStream, but bytes written to the returned stream are decrypted on the way
	 * to pos.
	 */
	public OutputStream getDecryptingOutputStream(OutputStream pos, String password) {
		final SecretKey key = this.useAes256 ? deriveKey(password) : deriveSimpleKey(password);
		initCiphers(key);
		return new CipherOutputStream(pos, decryptCipher); 
	}

    /**
     * Rejects null data or data shorter than the key, Base64-decodes it, decrypts with
     * decryptBytes and builds the string with the platform default charset. key.length() runs
     * before decryptBytes checks for null, so a null key throws NullPointerException here.
     */
    public static String decryptText(String data, String key) throws VelroniaException {

    	String originalData = null;
    	if ((data == null) || (data.length() < key.length())) {
			throw new VelroniaException(StringDecoder.decode(""));
    	}
    	
    	final byte[] raw = Base64FileUtils.decode(data.toCharArray());
    	byte[] clear = decryptBytes(raw, key);
    	originalData = new String(clear);
    	
    	return originalData;
    }

	/**
	 * Core of the second scheme. Encrypting writes the header (algorithm name, password hash, key
	 * size 256 or 128, source length, mode 2 or 1) then the cipher data, and throws if the bytes
	 * copied differ from the source length. Decrypting reads the header first: no header throws
	 * code 1, a hash mismatch code 2, and a key size that disagrees with useAes256 rebuilds the
	 * ciphers before decryptCopy.
	 */
	public void transformFile(File source, File destination, String password, boolean encrypt) throws IOException, VelroniaException {
								
		// The key is derived before any header is read, so decryption may replace it below.
		final SecretKey key = this.useAes256 ? deriveKey(password) : deriveSimpleKey(password);		
		initCiphers(key); 
		if (errorMessage != null) {
			throw new VelroniaException(errorMessage);
		}

		BufferedInputStream is = new BufferedInputStream(new FileInputStream(source));
		OutputStream os = new BufferedOutputStream(new FileOutputStream(destination));
		totalBytes = source.length();
		bytesDone = 0;

		if (encrypt) {
						
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(source.getName()).toString());
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeUTF(ALGORITHM); // Identifies whether or not header exists
			// Only String.hashCode of the password is stored; readHeader compares it with the
			// caller's hash to catch a wrong password before decrypting.
			dos.writeInt(password.hashCode()); // Key hash
			final int keySize = this.useAes256 ? 256 : 128;			
			dos.writeInt(keySize); // Key size
			dos.writeLong(source.length()); // Size of the original file
			
			final int mode = this.useAes256 ? 2 : 1;
			dos.writeInt(mode);
			
			// encryptStream closes its CipherOutputStream, which also closes os; the close further
			// down repeats it.
			long copied = encryptStream(is, os);
			if (copied != source.length()) {
				throw new VelroniaException(new StringBuilder().append(StringDecoder.decode("")).append(source.getAbsolutePath()).append(StringDecoder.decode("")).append(copied).toString());
			}

		} else { // Decrypt
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(source.getName()).toString());
			HeaderInfo h = readHeader(password.hashCode(), is);
			
			if (!h.isAes) {
				is.close();
				os.close();
				throw new VelroniaException(StringDecoder.decode(""), 1);
				
			} else if (!h.keyMatches) {		
				is.close();
				os.close();
				throw new VelroniaException(new StringBuilder().append(StringDecoder.decode("")).append(password.hashCode()).append(StringDecoder.decode("")).append(h.keyHash).toString(), 2);
								
			} else if (h.keySize == 256 && !this.useAes256) {
				this.useAes256 = true;
				SecretKey key2 = deriveKey(password);	
				initCiphers(key2); 
				if (errorMessage != null) {
					is.close();
					os.close();
					throw new VelroniaException(errorMessage);					
				}

			} else if (h.keySize == 128 && this.useAes256) {
				this.useAes256 = false;
				SecretKey key2 = deriveSimpleKey(password);		
				initCiphers(key2); 
				if (errorMessage != null) {
					is.close();
					os.close();
					throw new VelroniaException(errorMessage);					
				}

			}			
			decryptCopy(is, os);		
		}

		try {
			is.close();
			os.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public OutputStream getEncryptingOutputStream(OutputStream pos, String password) {
		final SecretKey key = this.useAes256 ? deriveKey(password) : deriveSimpleKey(password);
		initCiphers(key); 
		return new CipherOutputStream(pos, encryptCipher);
	}

	/**
	 * Like processFile but writes to dest and leaves source in place: 1 on success, -4 for code 2
	 * (hash mismatch), -3 otherwise.
	 */
	private int processFileSafely(File source, File dest, String password, boolean encrypt) {
		String msg = null;
		if (encrypt) {
			msg = StringDecoder.decode("");
		} else {
			msg = StringDecoder.decode("");
		}

		try {						
			transformFile(source, dest, password, encrypt);
			return 1;
		} catch (IOException e) {
			String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, EMPTY, s);
		} catch (VelroniaException e) {		
			if (e.getErrorCode() == 2) {
				String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, EMPTY, s);
				return -4;
			} else {
				String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(" ").append(source.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString();
				LoggingFW.log(40000, this, s);
				LoggingFW.log(10000, EMPTY, s);
			}
		} catch (Throwable e) {
			String s = new StringBuilder().append(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).append(e.getMessage()).toString();
			LoggingFW.log(40000, this, s);
			LoggingFW.log(10000, EMPTY, s);
		}
		return -3;
	}

	/**
	 * Copies file to a temp file, decrypts that copy in place through processFile and returns its
	 * contents, so the original is not modified; the temp file is deleted after reading or after a
	 * failed decrypt.
	 */
	public String decryptFileToString(File file, String password) throws VelroniaException { 
		File tempFileToTransform = TempFileManager2.getInstance().createTempFile();
		final FileInfoTool fileService = FileInfoTool.createDefault();
		if (!fileService.copyFile(file, tempFileToTransform)) {			
			throw new VelroniaException(StringDecoder.decode(""));
		}
		
		int success = decryptFile(tempFileToTransform, password);
		if (success == 1) { // File was decrypted
			try {
				String contents = TGlob.getFileContents(tempFileToTransform);
				tempFileToTransform.delete();
				return contents;
			} catch (IOException e) {
				throw new VelroniaException(new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());  
			}
		} else {
			tempFileToTransform.delete();
			throw new VelroniaException(new StringBuilder().append(StringDecoder.decode("")).append(success).toString());
		}
	}
	
	// This method is actually used
	private SecretKey deriveSimpleKey(String passphrase) {
		
		int keySize = 16;
		// A null passphrase yields a null key, which makes initCiphers record an error.
		if (passphrase == null) {
			return null;
		}
			
		final int len = passphrase.length();
		// Passphrases shorter than 16 characters are padded with '0' to 16 by TGlob.padString.
		if (len < keySize) {
			passphrase = TGlob.padString(passphrase, keySize, '0');
		} 
		
    	byte[] passwordBytes = passphrase.getBytes();	    	
    	byte[] keyBytes = new byte[keySize];
    	int i = 0;
    	// Keeps only the first 16 default-charset bytes; longer passphrases are cut there.
    	for (byte b : passwordBytes) {      		
			keyBytes[i++] = b; 
			if (i >= keySize) break;
    	}
	    return new SecretKeySpec(keyBytes, ALGORITHM);
	}
	
	/**
	 * Null data counts as EMPTY; its UTF-8 bytes are encrypted by encryptBytes and returned as
	 * Base64 text.
	 */
	public static String encryptText(String data, String key) throws VelroniaException {

    	String encryptedData = null;
		if (data == null) {
			data = EMPTY;
		}

		final byte[] raw = data.getBytes(StandardCharsets.UTF_8);
		final byte[] encrypted = encryptBytes(raw, key);
		encryptedData = new String(Base64FileUtils.encode(encrypted));
    	return encryptedData;
	}
		
	/**
	 * Walks the directory, recursing into subdirectories only when isRecursive, and transforms in
	 * place each file in the right state: unencrypted (0) when encrypting, encrypted with a
	 * matching hash (1) when decrypting. Other files report -5, or -6 on a password mismatch, and
	 * each result goes to the listener if one is set. If listFiles returns null it returns without
	 * reporting.
	 */
	public void processDirectory(AesEncryptionStatus fileEncryptionStatus, File directory, boolean encrypt, String password, boolean isRecursive) { 
		File[] fileList = directory.listFiles();
		if (fileList == null) {
			return;
		}

		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				if (isRecursive) {
					processDirectory(fileEncryptionStatus, fileList[i], encrypt, password, isRecursive);
				}
				continue;
			}
			File file = fileList[i];
			int fileStatus = checkFileStatus(file, password);
			int statusOfFile = -5;

			if ((encrypt && fileStatus == 0) || (!encrypt && fileStatus == 1)) {
				statusOfFile = processFile(file, password, encrypt);
			} else if (fileStatus == 2) {
				statusOfFile = -6; // Password mismatch
			}

			AesEncryptionStatus listener = fileEncryptionStatus;
			if (listener != null) {
				listener.updateEncryptionStatus(file, statusOfFile);
			}
		}
	}

	/**
	 * Returns -1 for a missing file or read error, 0 without a header, 1 when a header exists and
	 * either password is null or its hash matches, and 2 when the hash differs.
	 */
	public int checkFileStatus(File file, String password) {
		if (!file.exists()) {
			return -1;
		}
		
		try {
			int keyHashcode = (password == null) ? 0 : password.hashCode();
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			HeaderInfo h = readHeader(keyHashcode, in);
			in.close();
			if (password != null) {				
				if (h.isAes) {
					if (h.keyMatches) {
						return 1;
					} else {
						return 2;
					}
				}
				return 0;
			} else {
				if (h.isAes) 
					return 1;
				
				return 0;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return -1; // return unknown status
	}

	/**
	 * Undoes encryptWithSuffix in reverse: requires and strips suffix (else code 5006), decrypts
	 * with decryptText using EMPTY as key, then Base64-decodes the result as UTF-8. null returns
	 * null.
	 */
	public static String decryptWithSuffix(String str) throws VelroniaException {

    	if (str == null) {
    		return null;
    	}
    	
		if (!str.endsWith(suffix)) {
			throw new VelroniaException(StringDecoder.decode(""), 5006);
		}
		
		str = str.substring(0, str.length() - suffix.length());
		String decrypted = decryptText(str, EMPTY);		
		byte[] decoded = Base64FileUtils.decode(decrypted.toCharArray());	
		String dstr = new String(decoded, StandardCharsets.UTF_8);
		return dstr;
	}
	
	/**
	 * Asks for 256-bit mode but falls back to 128 with a log message when
	 * PlatformUtil.getConfiguredLimit is below 162.
	 */
	public AesFileCipher(boolean use256Aes) {
		statusListener = null;
		useAes256 = use256Aes;		
		
		final int configuredStregth = PlatformUtil.getConfiguredLimit();
		if (use256Aes && (configuredStregth < AES_UNLIMITED_KEY_STRENGTH)) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			useAes256 = false;
		}
	}

	/**
	 * Mirror of decryptString: encodes with the charset named by BLANK, encrypts with
	 * encryptCipher and returns Base64 text, or null on failure.
	 */
	public String encryptString(String str) {
		String reslt = null;

		try {
			byte[] raw = str.getBytes(BLANK);
			byte[] encRaw = encryptCipher.doFinal(raw);
			reslt = new String(Base64FileUtils.encode(encRaw));
			return reslt;
		} catch (BadPaddingException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Copies in through a CipherOutputStream on encryptCipher and returns the plaintext byte
	 * count, which transformFile checks against the source length. Closing the cipher stream
	 * finishes the last block and closes out too.
	 */
	private long encryptStream(InputStream in, OutputStream out) throws IOException {
		long bytesWritten = 0;
		out = new CipherOutputStream(out, encryptCipher);		
		int numRead = 0;
		long cycle = 0;
		while ((numRead = in.read(buffer)) >= 0) {
			bytesWritten += numRead;			
			out.write(buffer, 0, numRead);			
			bytesDone += numRead;			
			// Progress Monitor call
			if (++cycle % PROGRESS_INTERVAL == 0) {					
				reportProgress();
			}			
		}
		out.close();
		
		return bytesWritten;
	}
	
    /**
     * The cipher transformation and key algorithm can be overridden through system properties; the
     * key is the first 16 characters of key. Any failure, including a null key, comes back as
     * VelroniaException.
     */
    public static byte[] encryptBytes(byte[] data, String key) throws VelroniaException {
    	
		try {		
			if (key == null) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			
			if (key.length() > 16) {
				key = key.substring(0, 16); // use the first 16 characters of the key 
			}
			
			String cipherTransformation = System.getProperty(StringDecoder.decode(""), 
					StringDecoder.decode(""));

			String cipherAlgorithm = System.getProperty(StringDecoder.decode(""), "AES");

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(BLANK), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);		
		}
    }
	
	/**
	 * Saves the encoded bytes of a new AES key of provider default size; returns false if AES is
	 * unavailable, otherwise what saveBytesToFile returns.
	 */
	public static boolean generateKeyFile(File file) {
		KeyGenerator kgen;
		try {
			kgen = KeyGenerator.getInstance(ALGORITHM);
			SecretKey skey = kgen.generateKey();
			return TGlob.saveBytesToFile(file, skey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode(""));
		}
		return false;
	}

	/**
	 * Header presence only: 1 encrypted, 0 not, -1 missing or unreadable.
	 */
	public int getFileStatus(File file) {
		return checkFileStatus(file, null);
	}
	
	public int encryptFile(File file, String password) {
		return processFile(file, password, true);
	}

	/**
	 * -1 is only for a missing file; a read error gives -4.
	 */
	public long getOriginalSize(File file, int keyHashcode) { // Returns file size or -1 for file failure, -2 file is not encrypted, -3 password mismatch
		if (!file.exists()) {
			return -1;
		}

		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			HeaderInfo h = readHeader(keyHashcode, in);
			in.close();
			if (!h.isAes) {
				return -2;
			} else if (!h.keyMatches) {	// Header hashcode does not match with file keyhashcode
				return -3;
			} else {
				return h.originalSize;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return -4;
	}

	public int decryptFileTo(File source, File dest, String password) {
		return processFileSafely(source, dest, password, false);
	}

	/**
	 * A missing input prints a message and returns without throwing; otherwise delegates to
	 * transformFile.
	 */
	public void transformPath(String inputFilePath, String outputFilePath, String password, boolean encrypt) throws IOException, VelroniaException {
		File inputFile = new File(inputFilePath);
		
		if (!inputFile.exists()) {
			System.err.println(new StringBuilder().append(StringDecoder.decode("")).append(inputFilePath).append(StringDecoder.decode("")).toString()); 
			return;
		}
		
		File outputFile = new File(outputFilePath);
		transformFile(inputFile, outputFile, password, encrypt);		
	}
	
	/**
	 * Reading from the returned stream yields the ciphertext of pis.
	 */
	public InputStream getEncryptingInputStream(InputStream pis, String password) {
		final SecretKey key = this.useAes256 ? deriveKey(password) : deriveSimpleKey(password);		
		initCiphers(key);
		return new CipherInputStream(pis, encryptCipher);
	}
	
	
	/**
	 * 256-bit key from the passphrase through a SecretKeyFactory and PBEKeySpec with the salt
	 * field and 65536 iterations, rewrapped as an AES SecretKeySpec. Returns null after logging if
	 * the factory algorithm or spec is rejected; a null passphrase throws from toCharArray.
	 */
	private SecretKey deriveKey(String passphrase) {

		try {					
			final String ALGORITHM_NAME256 = StringDecoder.decode("");			
			SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM_NAME256); 
			KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 65536, 256);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), ALGORITHM_NAME);
			return secret;
		} catch (InvalidKeySpecException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString()); 
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());  
		}

		return null;
	}
	
    /**
     * Base64-encodes the UTF-8 bytes, encrypts that text with encryptText using EMPTY as key and
     * appends suffix.
     */
    public static String encryptWithSuffix(String str) throws VelroniaException {

    	if (str == null) {
    		return null;
    	}
    	
		byte[] strb = str.getBytes(StandardCharsets.UTF_8);
		
		byte[] encoded = Base64FileUtils.encode(strb);
		str = new String(encoded);

		String encrypted = encryptText(str, EMPTY);
		String withSuffix = new StringBuilder().append(encrypted).append(suffix).toString();
		return withSuffix;
	}
}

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
	private Cipher cipher;
	private MessageDigest digest;
	private SecureRandom random;
	private static final int keyLength = 32;
	private static final String textLabel = "";
    private static final String algorithm = "AES";
    private static final byte[] emptyBytes = { };

    private static final String defaultText = "";
    private IvParameterSpec dataIv;
    private SecretKeySpec encKey;
	private byte[] password;
	private static final int macKeyLength = 32;
	private static final int ivLength = 16;
    private static final String unusedLabel = "";
    private SecretKeySpec dataKey;
	private Mac hmac;
    private static final String reservedLabel = "";
    private IvParameterSpec headerIv;
    private final boolean DEBUG;

	protected byte[] generateIv(){
		byte[] iv = randomBytes(ivLength);
		hashIterations(iv, 256);
		return iv;
       }

    public void setPassword(String pass) throws UnsupportedEncodingException {
        this.password = pass.getBytes(textLabel);
        debugDump(StringCodec.decode(""), password);
    }

    public void decryptStream(long fileLength, InputStream in, OutputStream out)
        throws IOException, GeneralSecurityException {
        try {
            byte[] headerData = null;
            long totalLen = 134L;           // base - varies due to optionals

            byte[] magic = new byte[3];
            readFully(in, magic);
            if (!new String(magic, textLabel).equals(algorithm))
                throw new IOException(StringCodec.decode(""));

            int version = in.read();
            if (version < 1 || version > 2)
                throw new IOException(StringCodec.decode("") + version);
            logDebug(StringCodec.decode("") + version);
            int options = in.read();
            if (version == 2) {
                byte[] tmp = new byte[2];
                while(true){
                    readFully(in, tmp);
                    int extended = (((0xff & tmp[0]) << 8) |
                                (0xff & tmp[1]));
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
            encKey = new SecretKeySpec(deriveKey(headerIv.getIV(),
                password), algorithm);
            debugDump(StringCodec.decode(""), headerIv.getIV());
            debugDump(StringCodec.decode(""), encKey.getEncoded());
            cipher.init(Cipher.DECRYPT_MODE, encKey, headerIv);
            byte[] tmp = new byte[ivLength + keyLength];
            readFully(in, tmp);
            debugDump(StringCodec.decode(""), tmp);
            byte[] rawCiphertext = cipher.doFinal(tmp);
            dataIv = new IvParameterSpec(rawCiphertext, 0, ivLength);
            dataKey = new SecretKeySpec(rawCiphertext, ivLength, keyLength, algorithm);
            debugDump(StringCodec.decode(""), dataIv.getIV());
            debugDump(StringCodec.decode(""), dataKey.getEncoded());

            SecretKeySpec macKey = new SecretKeySpec(encKey.getEncoded(), unusedLabel);
            hmac.init(macKey);
            byte[] calculatedMac = hmac.doFinal(tmp);

            byte[] expectedMac = new byte[macKeyLength];
            readFully(in, expectedMac);
            if(!MessageDigest.isEqual(calculatedMac, expectedMac))
                throw new IOException(StringCodec.decode(""));
            debugDump(StringCodec.decode(""), expectedMac);

            if ((fileLength - totalLen) % 16 != 0)
                throw new IOException(StringCodec.decode(""));
            int padded = ((fileLength - totalLen) == 0) ? in.read() : -1;
            logDebug(StringCodec.decode("") + (fileLength - totalLen));

            cipher.init(Cipher.DECRYPT_MODE, dataKey, dataIv);
            macKey = new SecretKeySpec(dataKey.getEncoded(), unusedLabel);
            hmac.init(macKey);
            byte[] src = new byte[ivLength];
            byte[] dst = new byte[ivLength];
            int nBlocks = (int)((fileLength - totalLen) / 16);
            while (nBlocks > 0) {
                int len = src.length;
                if (in.read(src, 0, len) != len)
                    throw new IOException(StringCodec.decode(""));
                cipher.update(src, 0, len, dst);
                hmac.update(src, 0, len);
                if (--nBlocks == 0 && padded < 0) {
                    padded = in.read();
                    logDebug(StringCodec.decode("") + padded);
                    if (padded > 0) len = padded;
                }
                out.write(dst, 0, len);
            }
            out.write(cipher.doFinal());

            byte[] calcEndMac = hmac.doFinal();
            byte[] expectEndMac = new byte[macKeyLength];
            readFully(in, expectEndMac);
            if(!MessageDigest.isEqual(calcEndMac, expectEndMac))
                throw new IOException(StringCodec.decode(""));
            debugDump(StringCodec.decode(""), expectEndMac);
        }
        catch (InvalidKeyException e) {
            throw new GeneralSecurityException("", e);
        }
    }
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
		protected byte[] generateSalt(){
		final byte[] out = randomBytes(ivLength);
		hashIterations(out, 256);
		return out;
        }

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

        protected void logDebug(String msg){
        if (DEBUG) LoggingFW.log(10000,this, msg);
    }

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

	protected byte[] generateKey(){
		final byte[] out = randomBytes(keyLength);
		hashIterations(out, keyLength);
		return out;
	}


    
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
			byte[] ciphertextData = new byte[ivLength + keyLength];
			cipher.init(Cipher.ENCRYPT_MODE, encKey, headerIv);
			cipher.update(dataIv.getIV(), 0, dataIv.getIV().length, ciphertextData);
			cipher.doFinal(dataKey.getEncoded(), 0, dataKey.getEncoded().length, ciphertextData, ivLength);
			out.write(ciphertextData);
			debugDump(StringCodec.decode(""), ciphertextData);
			SecretKeySpec macKey = new SecretKeySpec(encKey.getEncoded(), unusedLabel);
			hmac.init(macKey);
			byte[] macValue = hmac.doFinal(ciphertextData);
			out.write(macValue);
			debugDump(StringCodec.decode(""), macValue);
			cipher.init(Cipher.ENCRYPT_MODE, dataKey, dataIv);
			macKey = new SecretKeySpec(dataKey.getEncoded(), unusedLabel);
			hmac.init(macKey);
			byte[] buf = new byte[ivLength];
			int red, len = 0;
			while ((red = in.read(buf)) > 0){
				len = red;
				cipher.update(buf, 0, buf.length, buf);
				hmac.update(buf);
				out.write(buf);
			}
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
	protected void readFully(InputStream in, byte[] buf) throws IOException {
        if (in.read(buf) != buf.length)
            throw new IOException(StringCodec.decode(""));
    }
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

}

/*
 * Exposes package-private helpers that hash byte arrays with DigestUtil and run AES through
 * AesFileCipher on byte arrays and streams, all with the one static key below. Going by the calls,
 * decode, encodeStream and encodeOutput encrypt, while encode, decodeStream and decodeOutput
 * decrypt. Each stream helper builds a fresh AesFileCipher, so calls share no state beyond the
 * key.
 */
package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.InputStream;
import java.io.OutputStream;

public class CodecHelper {
	/**
	 * Every cipher call in this class uses this key, so data encrypted by one helper can only be
	 * recovered by a decrypting helper here.
	 */
	private static final String key = "";

	byte [] wrapBytes (byte [] data) {
		return DigestUtil.hashBytes (data);
	}
	
	InputStream encodeStream (InputStream input) {
		final AesFileCipher cipher = new AesFileCipher (true);
		return cipher.openEncryptingInputStream(input, key);
	}
	
	/**
	 * Encrypts the bytes. A VelroniaException is logged at level 40000 and turned into a null
	 * result, so callers must check for null.
	 */
	byte [] decode (byte [] bytes) {
		byte [] newBytes = null;
		try {
			newBytes = AesFileCipher.encryptBytes(bytes, key);
		} catch (VelroniaException e) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage());
			newBytes = null;
		}
		
		return newBytes;
	}
	
	OutputStream decodeOutput (OutputStream out) {
		final AesFileCipher cipher = new AesFileCipher (true);
		return cipher.openDecryptingOutputStream (out, key);
	}
	
	byte [] encode (byte [] bytes) {
	    byte [] newBytes = null;
        try {
            // Decrypts the bytes; on failure it logs and returns null, the same as decode.
            newBytes = AesFileCipher.decryptBytes(bytes, key);
        } catch (VelroniaException e) {
            LoggingFW.log (40000, this, StringDecoder.decode("")+e.getMessage());
            newBytes = null;
        }
        
        return newBytes;
	}
	
	OutputStream encodeOutput (OutputStream out) {
        final AesFileCipher cipher = new AesFileCipher (true);
        return cipher.openEncryptingOutputStream (out, key);
    }
	
	InputStream decodeStream (InputStream input) {
		final AesFileCipher cipher = new AesFileCipher (true);
		return cipher.openDecryptingInputStream (input, key);
	}

}

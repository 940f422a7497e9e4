package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A helper class used to encode and decode UDP-FT payloads and streams. The
 * work is done by the FileCipher class.
 */
public class PayloadCodec {
	private static final String EMPTY = "";
	public PayloadCodec() {
	}

	/**
	 * Decodes bytes that were encoded with encodeBytes.
	 * 
	 * @return The decoded bytes, or null if decoding failed.
	 */
	byte[] decodeBytes(byte[] content) {
		try {
			return FileCipher.decryptBytes(content, EMPTY);
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
			return null;
		}
	}

	/**
	 * Returns an output stream that decodes the content written to it.
	 */
	OutputStream encodeStream(OutputStream output) {
		return new FileCipher(true).decryptingOutputStream(output, EMPTY);
	}

	/**
	 * Returns an output stream that encodes the content written to it.
	 */
	OutputStream decodeStream(OutputStream output) {
		return new FileCipher(true).encryptingOutputStream(output, EMPTY);
	}

	/**
	 * Encodes the given set of bytes. This is the reverse of decodeBytes.
	 * 
	 * @return The encoded bytes, or null if encoding failed.
	 */
	byte[] encodeBytes(byte[] content) {
		try {
			return FileCipher.encryptBytes(content, EMPTY);
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
			return null;
		}
	}

	/**
	 * Perform a checksum on the list of bytes.
	 * 
	 * @param payload
	 * @return The checksum.
	 */
	byte[] checksum(byte[] payload) {
		return HashUtil.digestDefault(payload);
	}

	/**
	 * Returns an input stream that decodes the content read from the given
	 * stream.
	 */
	InputStream encodeInput(InputStream in) {
		return new FileCipher(true).decryptingInputStream(in, EMPTY);
	}

	/**
	 * Returns an input stream that encodes the content read from the given
	 * stream.
	 */
	InputStream decodeInput(InputStream in) {
		return new FileCipher(true).encryptingInputStream(in, EMPTY);
	}
}

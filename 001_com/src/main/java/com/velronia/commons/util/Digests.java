/*
 * Hashes strings, byte arrays and file contents, returning raw digest bytes or lowercase hex
 * through toHex. Each call gets a fresh MessageDigest from getDigest, so no digest state is shared
 * between calls. digestText and digestWithDefault go through defaultDigest, while digestString,
 * digestBytes, hashUtf8 and the file hashes go through newDigest. hashFile streams the file
 * through hashFirstBytes, while hashExistingFile loads the whole file into memory first.
 */
package com.velronia.commons.util;

import static unnamed.StringTable.decode;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {

	private static final String EMPTY = "";

	/**
	 * Encodes with the platform default charset, so for non-ASCII text the result can differ from
	 * hashUtf8.
	 */
	public static byte[] digestText(String text) {
		return digestWithDefault(text.getBytes());
	}

	/**
	 * Turns the checked NoSuchAlgorithmException into an unchecked RuntimeException that keeps
	 * only the message, not the cause.
	 */
	static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());

		}
	}

	private static MessageDigest defaultDigest() {
		return getDigest(decode(""));
	}

	/**
	 * Converts the bytes to a hexadecimal string. Returns an empty string for
	 * null or empty input.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return EMPTY;
		}

		StringBuffer hash = new StringBuffer((bytes.length * 2));
		String h;

		// Each byte goes through toUnsigned first; without that, a byte of -1 would render as
		// ffffffff instead of ff.
		for (int i = 0; i < bytes.length; i++) {
			h = Integer.toHexString(toUnsigned(bytes[i]));
			if (h.length() == 1) {
				hash.append("").append(h);
			} else {
				hash.append(h);
			}
		}

		return hash.toString();

	}

	public static String hashUtf8(String text) {
		return toHex(digestBytes(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Creates the hash of the contents of the file whose path is passed in as an argument
	 */
	public static String hashFilePath(String filepath) throws VelroniaException {
		return hashFile(new File(filepath));
	}

	/**
	 * Creates the hash of the contents of the file at the given path. Throws an
	 * error if the file does not exist.
	 */
	public static String hashExistingFile(String path) throws VelroniaException {
		try {
			File file = new File(path);
			if (!file.exists()) {
				throw new VelroniaException(decode("") + path);
			}

			byte[] bytes = FileUtil.readBytes(file);
			return toHex(digestBytes(bytes));
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}

	}

	/**
	 * Return the hash of the contents of a file.
	 */
	public static String hashFile(File file) throws VelroniaException {
		// Passing file.length() hashes the whole file; a missing file has length 0, but
		// hashFirstBytes opens the stream before its loop and so still reports it as an error.
		long start = System.currentTimeMillis();
		String hash = hashFirstBytes(file, file.length());
		long duration = System.currentTimeMillis() - start;
		LoggingFW.log(10000, decode(""), duration + decode("") + file.getAbsolutePath() + decode("")
					+ (hash == null ? decode("") : hash) + decode(""));
		return hash;
	}

	private static MessageDigest newDigest() {
		return getDigest(decode(""));
	}

	public static byte[] digestString(String string) {
		return digestBytes(string.getBytes());
	}

	public static byte[] digestBytes(byte[] bytes) {
		return newDigest().digest(bytes);
	}

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * Hashes at most bytesToRead bytes from the start of the file in chunks of 4096, shrinking the
	 * last request so nothing past the limit is read. For bytesToRead 10000 it asks for 4096, 4096
	 * and then 1808 bytes, and stops once the remaining count is 0; it also stops early at end of
	 * file.
	 */
	public static String hashFirstBytes(File file, long bytesToRead) throws VelroniaException {
		int numberOfBytesToRead = 4096;

		MessageDigest md = newDigest();
		long numberOfBytesRead = 0;
		byte buf[];
		InputStream is = null;

		int rc;

		try {

			is = new BufferedInputStream(new FileInputStream(file));
			buf = new byte[numberOfBytesToRead];

			while (true) {
				if (bytesToRead >= numberOfBytesRead + numberOfBytesToRead) {
					// Read the required number of bytes
				} else {
					// We need to read less than required
					numberOfBytesToRead = (int) (bytesToRead - numberOfBytesRead);
					if (numberOfBytesToRead == 0) {
						break;
					}
				}
				// read may return fewer bytes than asked, so only rc bytes are fed to the digest
				// and counted.
				if ((rc = is.read(buf, 0, numberOfBytesToRead)) == -1) {
					break;
				} else {
					md.update(buf, 0, rc);
					numberOfBytesRead += rc;
				}
			}
			is.close();

			// Warns only when the whole file was requested and fewer bytes arrived, for example
			// when the file shrank during the read.
			if (file.length() == bytesToRead && numberOfBytesRead != bytesToRead) {

				LoggingFW.log(

							30000,
						EMPTY,
						decode("") + file + decode("")
									+ (numberOfBytesRead)
									+ decode("") + bytesToRead + decode("")
				);
			}
			return toHex(md.digest());
		} catch (FileNotFoundException e) {
			throw new VelroniaException(decode("") + file + decode("") + e.getMessage());
		} catch (IOException e) {
			throw new VelroniaException(decode("") + file.getAbsolutePath() + decode("") + bytesToRead + decode("")
						+ e.getMessage(), e);
		}
	}

	public static byte[] digestWithDefault(byte[] bytes) {
		return defaultDigest().digest(bytes);
	}
}

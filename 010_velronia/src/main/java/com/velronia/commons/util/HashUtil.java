package com.velronia.commons.util;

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

import unnamed.StringDecoder;

public class HashUtil {
	private final static String EMPTY = "";

	/**
	 * Compute the hash for a given input file.
	 * 
	 * @param filePath
	 * @return the hash string
	 * @throws VelroniaException
	 */
	public static String hashFilePath(final String filePath) throws VelroniaException {
		MessageDigest md = null;
		try {
			final File file = new File(filePath);
			if (!file.exists())
				throw new VelroniaException(StringDecoder.decode("") + filePath);
			return toHexString(digestDefault(FileUtil.readFileBytes(file)));
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Compute the hash for a file but only from the first x bytes. A message is
	 * logged when the whole file was requested but fewer bytes could be read.
	 * 
	 * @param file
	 * @param bytesToUse
	 */
	public static String hashFileUpTo(final File file, final long bytesToUse) throws VelroniaException {
		final MessageDigest md = defaultDigest();
		BufferedInputStream f;
		long bytesUsed = 0;
		try {
			int bytesToRead = 4096;
			f = new BufferedInputStream(new FileInputStream(file));
			final byte[] buffer = new byte[bytesToRead];
			int bytesRead;
			while (true) {
				if (bytesToUse < bytesUsed + bytesToRead) {
					bytesToRead = (int) (bytesToUse - bytesUsed); // something else left
					if (bytesToRead == 0)
						break;
				}
				bytesRead = f.read(buffer, 0, bytesToRead);
				if (bytesRead == -1)
					break;
				bytesUsed += bytesRead;
				md.update(buffer, 0, bytesRead);
			}
			f.close();
			if (file.length() == bytesToUse && bytesUsed != bytesToUse)
				LoggingFW.log(30000, "", StringDecoder.decode("") + file + StringDecoder.decode("") + bytesUsed
						+ StringDecoder.decode("") + bytesToUse + StringDecoder.decode(""));

			return toHexString(md.digest());
		} catch (final FileNotFoundException e) {
			throw new VelroniaException(
					StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
		} catch (final IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("")
					+ bytesToUse + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	public static String hashFileWithLog(final File file) throws VelroniaException {
		final long START = System.currentTimeMillis();
		final String hashUpTo = hashFileUpTo(file, file.length());
		LoggingFW.log(10000, StringDecoder.decode(""),
				System.currentTimeMillis() - START + StringDecoder.decode("") + file.getAbsolutePath()
						+ StringDecoder.decode("") + (hashUpTo == null ? StringDecoder.decode("") : hashUpTo)
						+ StringDecoder.decode(""));
		return hashUpTo;
	}

	public static byte[] digest2(final byte[] buf) {
		return newDigest().digest(buf);
	}

	public static byte[] digestDefault(final byte[] buf) {
		return defaultDigest().digest(buf);
	}

	/**
	 * Compute the hash for a file and log the time it took.
	 * 
	 * @param filePath
	 */
	public static String hashFile(final String filePath) throws VelroniaException {
		return hashFileWithLog(new File(filePath));
	}

	public static byte[] digestText(final String str) {
		return digestDefault(str.getBytes());
	}

	public static String hashText(final String str) {
		return toHexString(digestDefault(str.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns the hash for the input string.
	 * 
	 * @param str
	 * @return digested bytes
	 */
	public static byte[] digestUtf8Text(final String str) {
		return digest2(str.getBytes());
	}

	/**
	 * Return the unsigned value of a byte.
	 */
	public static int unsignedValue(final byte b) {
		return b & 0xff;
		// Cast interprets bytes 0..127 as 0..127, and bytes 128..255 as
		// -128..-1;
	}

	/**
	 * Convert a byte array into a hex string.
	 * 
	 * @param bArray
	 *            , an array of bytes
	 * @return formatted string
	 */
	public static String toHexString(final byte[] bArray) {
		if (bArray == null || bArray.length == 0)
			return EMPTY;
		final StringBuffer sb = new StringBuffer(bArray.length * 2);
		for (int ctr = 0; ctr < bArray.length; ctr++) {
			final String LOWER_BYTE = Integer.toHexString(unsignedValue(bArray[ctr]));
			if (LOWER_BYTE.length() == 1)
				sb.append(EMPTY).append(LOWER_BYTE);
			else
				sb.append(LOWER_BYTE);
		}
		return sb.toString();
	}

	/**
	 * Avoid multiple try-catch clause and keep the code cleaner
	 * 
	 * @param algorithm
	 * @return the digest; a RuntimeException is thrown if the algorithm is not
	 *         available
	 */
	static MessageDigest getDigestInstance(final String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private static MessageDigest newDigest() {
		return getDigestInstance(StringDecoder.decode(""));
	}

	private static MessageDigest defaultDigest() {
		return getDigestInstance(StringDecoder.decode(""));
	}
}

package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryReadWrite {

	/**
	 * readIntegerFromStream
	 * <p>
	 * Reads the next four bytes to return an int. If enough bytes are not there
	 * to read, VelroniaException is thrown
	 * <p>
	 * Location: BinaryReadWrite
	 * </p>
	 * @param is
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 */

	public static int readIntegerFromStream(InputStream is)	throws VelroniaException, IOException {

		ChecksumUtils utils = new ChecksumUtils();
		// Byte order and EOF handling come from ChecksumUtils. They must match ByteMath.toByta in
		// writeInteger for values to round-trip.
		return utils.readIntegerFromStream(is);

	}
	
	/**
	 * readLongFromStream
	 * 
	 * Reads next 8 bytes return long
	 * 
	 * @param is
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 */
	
	public static long readLongFromStream(InputStream is) throws VelroniaException, IOException {

		ChecksumUtils utils = new ChecksumUtils();
		return utils.readLongFromStream(is);
		
	}

	/**
	 * readStringFromStream
	 * <p>
	 * Reads the length of the string from the stream, creates a byte buffer
	 * with the same length. It then reads these length bytes and converts it
	 * into a string.
	 * <p>
	 * Location: BinaryReadWrite
	 * </p>
	 * @param is
	 * @return
	 * @throws IOException
	 * @throws VelroniaException
	 */

	public static String readStringFromStream(InputStream is) throws IOException,
	VelroniaException {

		// The length prefix is a byte count, used as read. A negative value makes the array
		// creation throw NegativeArraySizeException.
		int length = readIntegerFromStream(is);
		byte[] pwd = new byte[length];

		// Reading one byte at a time finds EOF at the exact position inside the string.
		for (int i = 0; i < length; i++) {

			int byteRead = is.read();
			if (byteRead == -1) {

				throw new VelroniaException(
						"Unexpected EOF occurred. Total expected bytes: " + length + ", actual bytes: " + (i + 1));

			}

			pwd[i] = (byte) byteRead;

		}

		// UTF-8 matches writeString, so a string written there reads back unchanged.
		String candidate = new String(pwd, "UTF-8");

		return candidate;

	}
	
	/**
	 * writeInteger
	 * 
	 * Writes an integer to the output stream. Will always occupy 4 bytes
	 * @param os
	 * @param data of size 4 bytes
	 */
	
	public static void writeInteger(OutputStream os, int data) throws IOException {
		
		// This always writes 4 bytes, which readIntegerFromStream reads back.
		os.write(ByteMath.toByta(data));
		
	}
	
	/**
	 * writeLong
	 * 
	 * Writes a long integer to the output stream. Will always occupy 8 bytes.
	 * 
	 * @param os
	 * @param data
	 * @throws IOException
	 */
	
	public static void writeLong(OutputStream os, long data) throws IOException {
		
		os.write(ByteMath.toByta(data));
		
	}
	
	/**
	 * writeString
	 * 
	 * Writes a string to an output stream. It first writes the length of the given string, 
	 * followed by data. Takes up n + 4 bytes of space, where the n bytes is 
	 * the length of the input string.
	 * 
	 * @param os
	 * @param str
	 */
	
	public static void writeString(OutputStream os, String str)throws IOException {
		
		// For example, "né" is 3 bytes in UTF-8, so it writes a length of 3 followed by 3 bytes: 7
		// bytes in all. A null str throws NullPointerException here.
		byte[] strInBytes = str.getBytes("UTF-8");
		writeInteger(os, strInBytes.length);
		os.write(strInBytes);
		
	}

}

package com.velronia.commons.util;

import org.apache.commons.net.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes and decodes data and files with Base64, and writes compressed or
 * converted copies of files.
 * 
 * <p>
 * This object includes a main method that can be executed from a command line
 * as well as the methods that can be used within a program.
 */
public class Base64FileUtils {

	// Alphabet used to encode 6-bit values into characters
	private static char[] encodeTable = unnamed.h.k("").toCharArray();

	// Used to decode characters back into numeric values
	private static byte[] decodeTable;
	static {
		decodeTable = new byte[256];
		for (int i = 0, n = decodeTable.length; i < n; i++)
			decodeTable[i] = -1;
		for (int i = 'A'; i <= 'Z'; i++)
			decodeTable[i] = (byte) (i - 'A');
		for (int i = 'a'; i <= 'z'; i++)
			decodeTable[i] = (byte) (26 + i - 'a');
		for (int i = '0'; i <= '9'; i++)
			decodeTable[i] = (byte) (52 + i - '0');
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	/**
	 * Decodes an array of characters into an array of bytes.
	 */
	public static byte[] decode(char[] data) {
		int len = data.length;
		int i = 0;
		while (i < data.length) {
			if ((data[i] > 255) || decodeTable[data[i]] < 0)
				len--;
			i++;
		}
		int len3 = (len / 4) * 3;
		if (len % 4 == 3)
			len3 += 2;
		if (len % 4 == 2)
			len3 += 1;

		byte[] out = new byte[len3];

		int shift = 0; // # of excess bits stored in accum
		int accum = 0; // excess bits
		int index = 0;

		// we now go through the entire array (NOT using the 'len' value)
		for (i = 0; i < data.length; i++) {
			byte value = (data[i] > 0xff) ? -1 : decodeTable[data[i]];

			if (value >= 0) // skip over non-code
			{
				shift += 6; // we add 6 new bits
				accum <<= 6;
				accum |= value;
				if (shift >= 8) // if we have more than a byte we pull it off
				{
					shift -= 8;
					out[index++] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}

		// if the data entered was valid then this should NEVER happen.
		if (index != out.length)
			throw new Error(unnamed.h.k("") + index + unnamed.h.k("") + out.length
					+ "");
		return out;
	}

	/**
	 * Reads all bytes of the indicated file. If reading fails, the bytes read
	 * so far are returned.
	 */
	private static byte[] readFileBytes(File base64) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream bis = null;
		byte buff[] = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(base64));
			buff = new byte[16384];
			int bytesRead = 0;
			while ((bytesRead = bis.read(buff)) != -1) {
				if (bytesRead > 0)
					baos.write(buff, 0, bytesRead);
			}
			bis.close();
			buff = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * Encodes the input array of bytes, and returns its corresponding text
	 * results.
	 */
	public static char[] encode(byte[] data) {
		char[] out = new char[((data.length + 2) / 3) * 4]; // output is always
															// 3 bytes -> 4
															// char so at most
															// we will divide by
															// 3. Dividing by 4
															// would miss the
															// remaining 2
															// bytes.

		//
		// There are 3 phases to the encoding process.
		// (1) generate an input 'triplet' from the data
		// (2) get the respective output 'character' of the set
		// (3) insert the characters into the data
		//
		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;

			// Notice the bit wise operations over here. Granted, it is
			// primitive but we are dealing with 8 bit inputs that are being
			// translated to 6 bit outputs. Thus the boundaries of
			// bytes/converted bytes are not the same. That is, in order to join
			// adjacent bytes in such a way that boundaries are kept, we
			// must perform bit-operations instead of simple byte operations.
			int val = (0xFF & (int) data[i]);
			val <<= 8;

			if ((i + 1) < data.length) {
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}

			val <<= 8;

			if ((i + 2) < data.length) {
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}

			out[index + 3] = encodeTable[(quad ? (val & 0x3F) : 0x40)];

			val >>= 6;
			out[index + 2] = encodeTable[(trip ? (val & 0x3F) : 0x40)];

			val >>= 6;
			out[index + 1] = encodeTable[(val & 0x3F)];

			val >>= 6;
			out[index + 0] = encodeTable[val & 0x3F];
		}
		return out;
	}

	/**
	 * Command line entry: encodes the file given as the last argument in place,
	 * or decodes it when a decode flag is given.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println(unnamed.h.k(""));
			System.exit(0);
		}
		boolean decode = false;
		for (int j = 0; j < args.length; j++) {

			if (unnamed.h.k("").equalsIgnoreCase(args[j]))
				decode = true;
			else if (unnamed.h.k("").equalsIgnoreCase(args[j]))
				decode = true;
		}

		// assume that the last argument is the file
		String fileStr = args[args.length - 1];
		File f = new File(fileStr);
		if (!f.exists()) {
			System.out.println(unnamed.h.k("") + fileStr + unnamed.h.k(""));
			System.exit(0);
		}
		if (decode)
			writeBytes(f, decode(readFileChars(f))); // we intend to DEcode the
														// contents of the
														// file then write the
														// resulting bytes
		else
			writeChars(f, encode(readFileBytes(f))); // we intend to encode the
														// contents of the file
														// into text

	}

	/**
	 * Splits a file into chunks, compresses each one into its own file named
	 * after baseName followed by the chunk number, and returns the number of
	 * chunks written.
	 */
	public static long encodeChunks(File f, File baseName,
			int numberOfBytesPerChunk) throws IOException {

		// Compute number of chunks
		long chunkCount = f.length() / numberOfBytesPerChunk;

		// Perhaps there is an incomplete chunk that should be
		// included
		int LAST_CHUNK_SIZE;
		if ((LAST_CHUNK_SIZE = (int) (f.length() % numberOfBytesPerChunk)) > 0)
			chunkCount++;

		// Read the file chunk by chunk and write each one byte
		// array to an embedded chunk file. Then compress each/all chunk(s)
		InputStream bis = new BufferedInputStream(new FileInputStream(f));
		int offset = 0;
		for (int i = 1; i <= chunkCount; i++) {
			int len = numberOfBytesPerChunk;
			byte[] buff; // maximum size
			buff = new byte[(i == chunkCount && LAST_CHUNK_SIZE > 0 ? LAST_CHUNK_SIZE : len)];
			bis.read(buff, offset, (i == chunkCount && LAST_CHUNK_SIZE > 0 ? LAST_CHUNK_SIZE : len));
			byte[] cbuff = Base64.encodeBase64(buff, true);
			File useThisTmpFile = new File(baseName.getAbsolutePath() + "" + i);

			// Save as a file
			TGlob.saveBytesToFile(useThisTmpFile, cbuff);
		}
		bis.close();
		return chunkCount;
	}

	/**
	 * Writes out a byte value into a file.
	 */
	private static void writeBytes(File f, byte[] source) {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(source);
			bos.close();
			bos = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Base64 encoding of the indicated file's content, or an empty
	 * string if the file does not exist.
	 */
	public static String readFileBase64(File base64) {
		if (!base64.exists())
			return "";
		final char[] chars = encode(readFileBytes(base64));
		return new String(chars);
	}

	/**
	 * Writes the compressed content of the source file to the destination file.
	 */
	public static void encodeFile(File src, File dst) {
		TGlob.saveBytesToFile(dst, Base64.encodeBase64(readFileBytes(src), true));
	}

	/**
	 * Reads all characters of the indicated file. If reading fails, the
	 * characters read so far are returned.
	 */
	private static char[] readFileChars(File f) {
		CharArrayWriter caw = new CharArrayWriter();
		BufferedReader br = null;
		char buff[] = null;
		try {
			br = new BufferedReader(new FileReader(f));
			buff = new char[16384];
			int charsRead = 0;
			while ((charsRead = br.read(buff)) != -1) {
				if (charsRead > 0) {
					caw.write(buff, 0, charsRead);
				}
			}
			br.close();
			buff = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return caw.toCharArray();
	}

	/**
	 * Writes out a character array into a file.
	 */
	private static void writeChars(File f, char[] source) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			bw.write(source);
			bw.close();
			bw = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the converted content of the source file to the destination file.
	 */
	public static void convertFile(File src, File dst) {
		TGlob.saveBytesToFile(dst, Base64.decodeBase64(readFileBytes(src)));
	}
}

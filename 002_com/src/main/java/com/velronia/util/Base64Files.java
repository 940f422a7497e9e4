package com.velronia.util;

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
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import com.velronia.common.util.encoding.codec.Codec;
import unnamed.StringDecoder;

public class Base64Files {
	private static char[] ENCODE_TABLE = StringDecoder.decode("").toCharArray();
	private static byte[] DECODE_TABLE = new byte[256];

	static {
		// Fill the complete table with '-1'.
		for (int i = 0; i < 256; i++)
			DECODE_TABLE[i] = -1;

		// Now insert only those value, which are of some value
		for (int i = 'A'; i <= 'Z'; i++)
			DECODE_TABLE[i] = (byte) (i - 'A');

		for (int i = 'a'; i <= 'z'; i++)
			DECODE_TABLE[i] = (byte) (26 + i - 'a');

		for (int i = '0'; i <= '9'; i++)
			DECODE_TABLE[i] = (byte) (52 + i - '0');

		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	private static void writeChars(File file, char[] chars) {
		try {
			Writer writer = new BufferedWriter(new FileWriter(file));
			writer.write(chars);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println(StringDecoder.decode(""));
			System.exit(0);
		}

		boolean isEncode = false;
		for (int i = 0, len = args.length; i < len; i++) {
			if (StringDecoder.decode("").equalsIgnoreCase(args[i])) {
				isEncode = true;
			} else if (StringDecoder.decode("").equalsIgnoreCase(args[i])) {
				isEncode = true;
			}
		}

		String sourceFile = args[args.length - 1];
		File sFile = new File(sourceFile);
		if (!sFile.exists()) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(sourceFile).append(StringDecoder.decode("")).toString());
			System.exit(0);
		}

		if (isEncode) {
			char[] chars = Base64Files.readChars(sFile);
			Base64Files.writeBytes(sFile, decodeBase64(chars));
		} else {
			byte[] bytes = Base64Files.readBytes(sFile);
			Base64Files.writeChars(sFile, encodeBase64(bytes));
		}
	}

	public static String encodeFileToString(File file) {
		if (!file.exists())
			return "";
		byte [] bytes = Base64Files.readBytes(file);
		char [] chars = encodeBase64(bytes);
		return new String(chars);
	}

	/**
	 * Turns an array of ascii characters in Base64 into a byte array.
	 * 
	 * @param data
	 *            A character array containing the Base64 data.
	 * @return A byte array containing the binary data corresponding to the
	 *         given char array.
	 */
	public static byte[] decodeBase64(char[] data) {
		int tempLen = data.length;

		for (int ix = 0; ix < data.length; ix++) {
			if (data[ix] > 255 || DECODE_TABLE[data[ix]] < 0)
				tempLen--; // ignore non-valid charcodes
		}

		// these are the number of bytes in the output
		int len = (tempLen / 4) * 3;

		// adjust for padding
		if (tempLen % 4 == 3) // 3 characters + padding
			len += 2;
		if (tempLen % 4 == 2) // 2 characters + padding
			len += 1;

		byte[] out = new byte[len];

		int shift = 0; // # of excess bits stored in accum
		int accum = 0; // excess bits
		int index = 0;

		// we now go through the entire array (NOT using the 'tempLen' value)
		for (int ix = 0; ix < data.length; ix++) {
			int value = data[ix] > 255 ? -1 : DECODE_TABLE[data[ix]];

			if (value >= 0) {
				// skip over non-code
				accum <<= 6; // bits shift up by 6 each time thru
				shift += 6; // loop, with new bits being put in
				accum |= value; // at the bottom.

				if (shift >= 8) {
					shift -= 8;
					out[index++] = (byte) ((accum >> shift) & 0xff);
				}
			}
		}

		if (index != out.length)
			throw new Error(new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(out.length).append(StringDecoder.decode("")).toString());

		return out;
	}

	public static void encodeFile(File file1, File file2) {
		byte[] arr = Base64Files.readBytes(file1);
		arr = Codec.transform(arr, true);
		FileUtils.writeBytes(file2, arr);
	}

	public static void transformFile(File file1, File file2) {
		byte[] arr = Base64Files.readBytes(file1);
		arr = Codec.decode(arr);
		FileUtils.writeBytes(file2, arr);
	}

	public static long splitFile(File file, File prefixCommonPart, int bytesPerFile) throws IOException {
		long totalFilesNeeded = file.length() / bytesPerFile;
		int remainderBytes = (int) (file.length() % bytesPerFile);
		if(remainderBytes>0)
			totalFilesNeeded++;
		
		InputStream input = new BufferedInputStream(new FileInputStream(file));
		int offset = 0;
		
		byte [] buf;
		int len, fileCount=1;
		for(int i = 1; i<=totalFilesNeeded; i++ ){
			// only a partial last chunk is shorter than bytesPerFile
			if( fileCount== totalFilesNeeded && remainderBytes > 0)
				len = remainderBytes;
			else
				len = bytesPerFile;
			
			buf = new byte[len];
			input.read(buf, offset, len);
			byte [] encodedChunk = Codec.transform(buf, true);
			FileUtils.writeBytes(new File(prefixCommonPart.getAbsolutePath() + StringDecoder.decode("")+ (fileCount++)), encodedChunk);
		}
		input.close();
		return totalFilesNeeded;
	}	
	
	private static byte[] readBytes(File file) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			InputStream input = new BufferedInputStream(new FileInputStream(file));

			byte[] buf = new byte[16384];
			int len;
			while ((len = input.read(buf)) != -1) {
				if (len > 0)
					bos.write(buf, 0, len);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	private static char[] readChars(File file) {
		CharArrayWriter bos = new CharArrayWriter();
		try {
			Reader reader = new BufferedReader(new FileReader(file));

			char[] buf = new char[16384];
			int len;
			while ((len = reader.read(buf)) != -1) {
				if (len > 0)
					bos.write(buf, 0, len);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toCharArray();
	}

	private static void writeBytes(File file, byte[] bytes) {
		try {
			OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			output.write(bytes);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Translates the specified byte array into Base64 characters.
	 * 
	 * @param bytes
	 *            the byte array (not null)
	 * @return the translated Base64 characters (not null)
	 */
	public static char[] encodeBase64(byte[] bytes) {
		int size = bytes.length;
		char[] base64 = new char[((size + 2) / 3) * 4];
		int outIndex = 0;

		for (int i = 0; i < size; i += 3) {
			boolean twoMore = false; // is there two or more bytes left
			boolean oneMore = false; // is there one or more bytes left
			int tri = (bytes[i] & 0xFF);
			tri = tri << 8;

			if (i + 1 < size) {
				tri = tri | (bytes[i + 1] & 0xFF);
				oneMore = true;
			}

			tri = tri << 8;

			if (i + 2 < size) {
				tri = tri | (bytes[i + 2] & 0xFF);
				twoMore = true;
			}

			base64[outIndex + 3] = ENCODE_TABLE[twoMore ? ((tri & 0x3f)) : 64];
			tri >>= 6;
			base64[outIndex + 2] = ENCODE_TABLE[oneMore ? (tri & 0x3f) : 64];
			tri >>= 6;
			base64[outIndex + 1] = ENCODE_TABLE[tri & 0x3f];
			tri >>= 6;
			base64[outIndex + 0] = ENCODE_TABLE[tri & 0x3f];
			outIndex += 4;
		}
		return base64;
	}
}

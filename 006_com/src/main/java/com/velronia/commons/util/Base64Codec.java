package com.velronia.commons.util;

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

import com.velronia.commons.util.net.util.ByteCodec;

import unnamed.StringDecoder;

/**
 * Encodes and decodes bytes with Base64.
 */
public class Base64Codec {
	
	private static char [] encodeTable = StringDecoder.decode("").toCharArray();

	private static byte [] decodeTable = null;
	
	// Initialize the decodeTable. 
	static {
		decodeTable = new byte[256];
		for (int i=0; i<256; i++) {
			decodeTable[i] = (byte)0xff;
		}
		for (int i='A'; i <= 'Z'; i++){
			decodeTable[i] = (byte)(0 + (i - 'A'));
		}
		for (int i='a'; i <= 'z'; i++){
			decodeTable[i] = (byte)(26 + (i - 'a'));
		}
		for (int i='0'; i <= '9'; i++){
			decodeTable[i] = (byte)(52 + (i - '0'));
		}
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}

	/**
	 * It encodes the entire file and returns the result in base64.
	 * 
	 * @param file - whose base64 version is needed.
	 * @return Base64 encoded version of the file.
	 */
	public static String readFileBase64(File file) {
		if (!file.exists()) {
			return "";
		} else {
			byte [] output = readFileBytes(file);
			char [] data = encode(output);
			return new String(data);
		}
	}

	private static void writeChars(File f, char [] data) {
		try {
			Writer fw = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(data);
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies contents of one file to another file. The target file's contents 
	 * are encoded.
	 * 
	 * @param origFile
	 * @param file
	 */
	public static void writeFileEncoded(File origFile, File file) {
		byte [] data = readFileBytes(origFile);
		FileUtil.writeBytes(file, ByteCodec.encodeBytes(data));
	}

	/**
	 * Copies contents of one file to another file. The target file is compressed.
	 * 
	 * @param origFile
	 * @param file
	 */
	public static void writeFileCompressed(File origFile, File file) {
		byte [] data = readFileBytes(origFile);
		FileUtil.writeBytes(file, ByteCodec.compressBytes(data, true));
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println(StringDecoder.decode(""));
			System.exit(0);
		}
		boolean decode = false;
		for (int i=0; i < args.length; i++){
			if (StringDecoder.decode("").equalsIgnoreCase(args[i])) {
				decode = true;
			} else if (StringDecoder.decode("").equalsIgnoreCase(args[i])) {
				decode = true;
			}
		}

		String fileName = args[args.length-1];
		char [] output = null;
		byte [] bOutput = null;

		// Open the file specified as argument.
		File file = new File(fileName);
		if (!file.exists()) {
			System.out.println(StringDecoder.decode("") + fileName + StringDecoder.decode(""));
			System.exit(0);
		}
		if (decode) {
			output = readFileChars(file);
			byte [] data = decode(output);
			writeBytes(file, data);
		} else {
			bOutput = readFileBytes(file);
			writeChars(file, encode(bOutput));
		}
	}

	/**
	 * Decodes using Base64 algorithm.
	 * 
	 * @param inputChars
	 * @return
	 */
	public static byte[] decode(char[] inputChars) {
		int outputChars = inputChars.length;
		for (int v=0; v < inputChars.length; v++) {
			if (inputChars[v] > 255 || decodeTable[inputChars[v]] < 0){
				outputChars--;
			}
		}
		// Each encoded character represents 6 bits, so 4 encoded characters make 3 bytes.
		// Characters outside the table, such as =, are not counted.
		int size = 3*(outputChars/4);
		if (outputChars % 4 == 3) {size += 2;}
		if (outputChars % 4 == 2) {size += 1;}

		byte [] output = new byte[size];

		int accumulator = 0;
		int bits = 0;
		int outputIndex = 0;
		for (int i=0; i < inputChars.length; i++) {
			byte value = (inputChars[i] > 255) ? (byte) 0xFF : decodeTable[inputChars[i]];
			if (value >= 0) {
				bits += 6;
				accumulator = (accumulator << 6) | value;
				if (bits >= 8) {
					bits -= 8;
					output[outputIndex++] = (byte)((accumulator >> bits) & 0xff);
				}
			}
		}
		if (outputIndex != output.length){
			throw new Error(StringDecoder.decode("") + outputIndex + StringDecoder.decode("") + output.length + StringDecoder.decode(""));
		}
		return output;
	}

	/**
	 * Writes the contents of a byte-array to file.
	 * @param f - to which data will be written.
	 * @param data - that will be written to the file.
	 */
	private static void writeBytes(File f, byte [] data) {
		try {
			OutputStream fw = new FileOutputStream(f);
			BufferedOutputStream bw = new BufferedOutputStream(fw);
			bw.write(data);
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Encodes using base64 algorithm.
	 * 
	 * @param input - byte array whose contents will be encoded.
	 * @return
	 */
	public static char[] encode(byte[] input) {
		int encodedLength = (input.length+2)/3 * 4;
		char [] output = new char[encodedLength];

		int i=0;
		int j=0;

		while (i < input.length) {
			int weHaveSecond = 0;
			int weHaveThird = 0;
			// Construct a 24 bits number out of these 3 bytes
			int num = 0;
			num = (0xff & input[i++]) << 8;
			if (i < input.length) {
				num |= 0xff & input[i];
				weHaveSecond = 1;
			}
			i++;
			num = num << 8;
			if (i < input.length) {
				num |= 0xff & input[i];
				weHaveThird = 1;
			}
			output[j+3] = encodeTable[(weHaveThird == 0) ? 64 : (num & 0x3f)];
			num = num >> 6;
			output[j+2] = encodeTable[(weHaveSecond == 0) ? 64 : (num & 0x3f)];
			num = num >> 6;
			output[j+1] = encodeTable[num & 0x3f];
			num = num >> 6;
			output[j+0] = encodeTable[num & 0x3f];
			i++;
			j = j+4;
		}

		return output;
	}

	/**
	 * It reads the data from file specifed by the parameter and returns the result
	 * as a byte-array.
	 * 
	 * @param file - from which data will be read.
	 * @return
	 */
	private static byte[] readFileBytes(File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		try {
			InputStream fis = new FileInputStream(file);
			InputStream in = new BufferedInputStream(fis);
			int total = 0;
			// Now read the data
			byte[] data = new byte[16*1024];
			int size = 0;
			while ((size = in.read(data)) != -1) {
				if (size > 0) {
					baos.write(data, 0, size);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return baos.toByteArray();
	}


	/**
	 * It reads the data from file specifed by the parameter and returns the result
	 * as a char-array.
	 * 
	 * @param file - from which data will be read.
	 * @return
	 */
	private static char[] readFileChars(File file) {
		CharArrayWriter baos = new CharArrayWriter(); 
		try {
			Reader fis = new FileReader(file);
			Reader in = new BufferedReader(fis);
			int total = 0;
			// Now read the data
			char[] data = new char[16*1024];
			int size = 0;
			while ((size = in.read(data)) != -1) {
				if (size > 0) {
					baos.write(data, 0, size);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}				
		return baos.toCharArray();
	}
	
	/**
	 * Reads contents of the file specified in parts, compresses each part
	 * and writes the result of each part to its own file.
	 *  
	 * @param file - whose compressed version is required.
	 * @param prefixFile - the 'part' names of the files.
	 * @param maxBytes - the maximum size of each part.
	 * @return the number of parts that were created.
	 * @throws IOException
	 */
	static public long splitFileBase64(File file, File prefixFile, int maxBytes) throws IOException {
		long numParts = file.length() / maxBytes + (file.length() % maxBytes > 0 ? 1 : 0);
		byte [] current = null;
		byte [] compressed = null;
		
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		int offset = 0;
		int numBytesToRead = (int) (file.length() % maxBytes);
		int partNum = 1;
		while (partNum <= numParts) {
			int size = maxBytes;
			if (partNum == numParts) {
				// The last part holds the remainder, or a full part when the length divides evenly
				current = new byte[numBytesToRead > 0 ? numBytesToRead : maxBytes];
				size = current.length;
			} else {
				current = new byte[maxBytes];
			}
			in.read(current, offset, size);
			compressed = ByteCodec.compressBytes(current, true);
			FileUtil.writeBytes(new File(prefixFile.getAbsolutePath() + StringDecoder.decode("") + partNum), compressed);
			partNum ++;
		}
		in.close();
		return numParts;
	}

}

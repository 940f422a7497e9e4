package com.velronia.commons.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import unnamed.StringTable;

/**
 * Quoted-printable encoding and decoding utilities.
 */
public class QuotedPrintableUtil {

	static final String EMPTY															= "";

	public static void main(String[] args) {

		if (args.length != 2) {
			System.out.println(StringTable.decode(EMPTY));
			System.out.println(StringTable.decode(EMPTY));
			System.out.println(StringTable.decode(EMPTY));
			System.exit(0);
		}

		File encoded = new File(args[1]);
		File decoded = new File(args[1] + StringTable.decode(EMPTY));
		FileInputStream fs = null;
		FileOutputStream fo = null;

		byte[] bytes;
		
		if (args[0].equals(StringTable.decode(EMPTY))) {

			try {
				System.out.println(StringTable.decode(EMPTY) + args[1] + StringTable.decode(EMPTY));
				fs = new FileInputStream(decoded);
			} catch (FileNotFoundException fnfe) {
				System.err.println(StringTable.decode(EMPTY) + fnfe);
			}

			bytes = new byte[(int) decoded.length()];
			try {
				fs.read(bytes, 0, (int) decoded.length());
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				QuotedPrintableUtil.decodeQuotedPrintable(new FileReader(decoded), decoded.length(), bos);
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}

			bytes = bos.toByteArray(); // decoded file

			try {
				System.out.println(StringTable.decode(EMPTY) + args[1]);
				fo = new FileOutputStream(encoded);
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}
			try {
				fo.write(bytes, 0, bytes.length);
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}

		} else if (args[0].equals(StringTable.decode(EMPTY))) {

			try {
				System.out.println(StringTable.decode(EMPTY) + args[1]);
				fs = new FileInputStream(encoded);
			} catch (FileNotFoundException fnfe) {
				System.err.println(StringTable.decode(EMPTY) + fnfe);
			}

			bytes = new byte[(int) encoded.length()];
			try {
				fs.read(bytes, 0, (int) encoded.length());
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}

			try {
				System.out.println(StringTable.decode(EMPTY) + args[1] + StringTable.decode(EMPTY));
				Writer writer = new FileWriter(new File(args[1] + StringTable.decode(EMPTY)));
				InputStream in = new ByteArrayInputStream(bytes);
				QuotedPrintableUtil.encodeQuotedPrintableTo(writer, bytes.length, in);
				writer.close();
			} catch (IOException ioe) {
				System.err.println(StringTable.decode(EMPTY) + ioe);
			}
		}

	}

	/**
	 * Runs the quoted-printable encoder over the stream without writing any output.
	 * @return the number of characters the encoding produces
	 */
	public static long encodeQuotedPrintable(InputStream input) throws IOException {
		return encodeQuotedPrintableTo(null, -1, input);
	}

	/**
	 * Encodes the stream as quoted-printable text, writing it to the writer when
	 * one is given.
	 * @param maxLines The maximum number of bytes to be read. Negative values
	 * indicate no limit.
	 * @return the number of characters produced
	 */

	public static long encodeQuotedPrintableTo(Writer writer, long maxLines, InputStream in) throws IOException {
		long total = 0;

		BufferedInputStream input = new BufferedInputStream(in);
		byte[] readBuffer = new byte[1];

		// create a buffer to store the line while we process it.

		StringBuffer buf = new StringBuffer();

		while (((input.available() > 0) && (maxLines != 0)) || (buf.length() != 0)) {

			// fill the buffer....
			while ((buf.length() < 78) && (input.available() > 0) && (maxLines != 0)) {
				input.read(readBuffer, 0, 1);
				maxLines--;

				int byteVal = readBuffer[0];

				if (byteVal < 0) {
					byteVal = 256 + byteVal;
				}

				if (((byteVal >= 32) && (byteVal <= 60)) || ((byteVal >= 62) && (byteVal <= 126))
						|| (byteVal == 9) ||
						(byteVal == 13) ||
						(byteVal == 10)) {
					// character is OK to print
					buf.append(new Character((char) readBuffer[0]).toString());
				} else {
					buf.append(StringTable.decode(EMPTY) + toHex(byteVal));
				}
			}

			// buffer is filled in, process it...

			// first confirm line length.
			int crlfIndex = buf.toString().indexOf("\r\n");

			if ((crlfIndex == -1) && ((input.available() == 0) || (maxLines == 0))) {
				crlfIndex = buf.length();
			}

			int max = crlfIndex;
			if (max > 0 && isSpaceOrTab(buf.charAt(max - 1))) {
				// if a space or tab appears as the last character, it must be encoded
				// because it can lead to lost data in transport.
				int spot = max;
				int spaceChar = buf.charAt(max - 1);
				buf.setCharAt(max - 1, '=');
				max += 2;
				buf.insert(spot, toHex(spaceChar));
			}

			if (max == -1) {
				max = buf.length() - 1;
			}

			// rewrite each match before the line end as =0D
			int crIndex = buf.toString().indexOf(StringTable.decode(EMPTY));
			while ((crIndex >= 0) && (crIndex < max - ((input.available() != 0) && (maxLines != 0) ? 1 : 0))) {

				buf.setCharAt(crIndex, '=');
				max += 2;
				buf.insert(crIndex + 1, toHex(13));
				crIndex = buf.toString().indexOf(StringTable.decode(EMPTY));
			}

			// encode any \n
			int nlIndex = buf.toString().indexOf("\n");
			while ((nlIndex >= 0) && (nlIndex < max)) {

				buf.setCharAt(nlIndex, '=');
				max += 2;
				buf.insert(nlIndex + 1, toHex(10));
				nlIndex = buf.toString().indexOf("\n");
			}

			crlfIndex = buf.toString().indexOf("\r\n");
			int retSize = 0; // should be a function of buf.length and crlfIndex

			if ((crlfIndex <= 76) && (crlfIndex >= 0)) {
				retSize = crlfIndex + 2;
			} else {
				int maxIndex = buf.length();
				int softSize = maxIndex;
				if (maxIndex > 76) {
					softSize = 76;
				}
				int softIndex = buf.substring(0, softSize).lastIndexOf(StringTable.decode(EMPTY));
				if (softIndex > 72) {
					buf.insert(softIndex, StringTable.decode(EMPTY));
					retSize = softIndex + 3;
				} else if (softSize > 75) {
					buf.insert(75, StringTable.decode(EMPTY));
					retSize = 78;
				} else {
					retSize = softSize;
				}
			}

			total += retSize;

			if (writer != null) {
				// write out the line, then trim
				writer.write(buf.substring(0, retSize));
			}
			buf = buf.delete(0, retSize); // get rid of what was just encoded.
		}

		return total;
	}

	private static int writeWrapped(Writer writer, String output, int writeOverflow) throws IOException {
		if (writeOverflow >= 74) { // start a new line once 74 characters are written
			writer.write(StringTable.decode(EMPTY));
			writeOverflow = 0;
		}
		writer.write(output);
		writeOverflow += output.length();
		return writeOverflow;
	}

	/**
	 * Replaces the character at the given position with '=' followed by its
	 * hexadecimal code.
	 * 
	 * @param buf - Buffer holding the character
	 * @param index - Position of character
	 */
	protected static void encodeCharAt(final StringBuffer buf, int index) {
		int spaceChar = buf.charAt(index);
		if (spaceChar < 0) {
			spaceChar = 256 - spaceChar;
		}

		buf.setCharAt(index, '=');
		buf.insert(index + 1, toHex(spaceChar));

	}

	private static void trackLineLength(int writeOverflow, long total) {
		if (writeOverflow >= 74) {
			writeOverflow = 0;
			total += 3;
		}
		writeOverflow += 3;
		total += 3;
	}

	public static String encodeQuotedPrintableLines(final String string) {

		boolean lineContinues = false; // does the input string have more than one line
		// input string may be multi-line, so encode line by line, and reconstruct by
		// adding back in the "\r\n"s

		StringBuffer toReturn = new StringBuffer();
		{
			int stringIndex = 0;
			while (stringIndex < string.length()) {

				StringBuffer buf;

				// each line is split by inserting soft line breaks. If a white-space
				// character is the last character of the line, then it must have the
				// hex code inserted in its place

				int endCRLF = string.substring(stringIndex).indexOf("\r\n");
				if (endCRLF != -1) {
					buf = new StringBuffer(string.substring(stringIndex, stringIndex + endCRLF));
					stringIndex = stringIndex + endCRLF + 2;
					lineContinues = true;
				} else {
					buf = new StringBuffer(string.substring(stringIndex));
					stringIndex = string.length();
					lineContinues = false;
				}

				// Find all characters that are not printable and change to hex references,
				// from the first character of the line to the last.
				int currentChar = 0;

				while (currentChar < buf.length()) {
					int charVal = buf.charAt(currentChar);
					if (charVal < 0) {
						charVal = 256 - charVal;
					}

					if (((charVal < 32) || (charVal > 60)) && // don't catch =61
							((charVal < 62) || (charVal > 126)) && (charVal != 9)) { // don't catch 9 as is tab, valid character
						buf.setCharAt(currentChar, '=');
						buf.insert(currentChar + 1, toHex(charVal));
						currentChar += 3;
					} else {
						currentChar++;
					}
				}

				// add the line continuation
				int crIndex = 0; // we are using this as a flag
				int maxLength = buf.length();

				// If a white-space character is the last character of the line, then it
				// must be encoded, convert to hex
				int lastChar = maxLength - 1;
				if (lastChar > 0 && isSpaceOrTab(buf.charAt(lastChar))) {
					crIndex = maxLength;
					maxLength += 2;
					encodeCharAt(buf, lastChar);
				}

				while (crIndex >= 0) {

					if (maxLength > 76) {

						// choose the break position from the characters at 72 to 74 and
						// emit everything up to and including the inserted soft break
						if (isSpaceOrTab(buf.charAt(72))) { // position 72 character is white space
							encodeCharAt(buf, 72);
							buf.insert(75, StringTable.decode(EMPTY));
							toReturn.append(buf.toString().substring(0, 78));
							buf = new StringBuffer(buf.toString().substring(78));
						} else if (isSpaceOrTab(buf.charAt(73)) || (buf.charAt(73) == '=')) { // position 73
							buf.insert(73, StringTable.decode(EMPTY));
							toReturn.append(buf.toString().substring(0, 76));
							buf = new StringBuffer(buf.toString().substring(76));
						} else if (isSpaceOrTab(buf.charAt(74)) || (buf.charAt(74) == '=')) { // position 74
							buf.insert(74, StringTable.decode(EMPTY));
							toReturn.append(buf.toString().substring(0, 77));
							buf = new StringBuffer(buf.toString().substring(77));
						} else {
							buf.insert(75, StringTable.decode(EMPTY));
							toReturn.append(buf.toString().substring(0, 78));
							buf = new StringBuffer(buf.toString().substring(78));
						}
						maxLength = buf.length();
						crIndex = maxLength;

					} else {

						// Now copy out remainder and add a CRLF
						toReturn.append(buf.toString());

						if (lineContinues) {
							toReturn.append("\r\n");
						}

						crIndex = -1; // end the line
					}

				} // end while for a single line
			}
		}
		return toReturn.toString();
	}

	protected static boolean isSpaceOrTab(int c) {
		if ((c == 9) || (c == 32)) {
			return true;
		}

		return false;
	}

	public static String encodeQuotedPrintableString(String string) throws IOException {
		int maxSize = string.length();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(maxSize);

		decodeQuotedPrintable(new StringReader(string), maxSize, bos);

		return bos.toString();
	}

	protected static String toHex(final int byteVal) {

		String outResult = Integer.toString(byteVal, 16).toUpperCase();
		if (outResult.length() == 1) {
			outResult = "" + outResult;
		}

		return outResult;
	}

	/**
	 * Decodes quoted-printable text read from the reader into the output stream.
	 * 
	 * @param approxMaxLines the number of input characters to decode
	 * @throws IOException if the input ends early or is malformed
	 */
	public static void decodeQuotedPrintable(Reader reader, long approxMaxLines, OutputStream out) throws IOException {

		int inputBytes = 0;

		while (inputBytes < approxMaxLines) {

			int nextChar = reader.read();
			inputBytes++;

			if (nextChar == -1) {
				throw new IOException(StringTable.decode(EMPTY));
			}
			if (nextChar == '=') {

				char[] nextInputBytes = new char[2]; // create a two char byte array.

				nextInputBytes[0] = (char) reader.read();
				inputBytes += 1;

				// if the next char is a letter or digit, read two chars and use those
				// as the hex value...else, skip spaces and expect a line break
				// (soft line break)

				if (Character.isLetterOrDigit(nextInputBytes[0])) {
					nextInputBytes[1] = (char) reader.read();
					inputBytes += 1;
					try {
						String hexVal = new String(nextInputBytes);
						out.write((char) Integer.parseInt(hexVal, 16));
					} catch (NumberFormatException e) {
						throw new IOException(StringTable.decode(EMPTY) + new String(nextInputBytes)
								+ EMPTY);
					}
				} else {

					while (isSpaceOrTab(nextInputBytes[0])) {

						nextInputBytes[0] = (char) reader.read();
						inputBytes += 1;
					}

					if (nextInputBytes[0] == '\r') {
						nextInputBytes[0] = (char) reader.read();
						if (nextInputBytes[0] == '\n') {
							inputBytes += 1;
						} else {
							throw new IOException(StringTable.decode(EMPTY));
						}
					}

					else if (nextInputBytes[0] == '\n') {
						inputBytes += 1;
					} else {
						throw new IOException(StringTable.decode(EMPTY));
					}
				}
				continue;

			}

			else if (nextChar == '\r') { // a CR on its own must be followed by a LF

				char nextLiteral = (char) reader.read();

				if (nextLiteral == '\n') {
					nextChar = 10;
				} else {
					throw new IOException(StringTable.decode(EMPTY));
				}
			}
			// write next char to out and carry on; a newline is preceded by a carriage return
			if (nextChar == 10) { // test for newline
				inputBytes++;
				out.write(13); // and write a carriage return too
			}
			out.write(nextChar);
		}

		if (inputBytes > approxMaxLines) {
			throw new IOException(StringTable.decode(EMPTY));
		}
		return;
	}

	/**
	 * Decodes MIME-encoded text. The decoded bytes are also written to a file when
	 * the corresponding system property is set.
	 * 
	 * @param mimeEncodedString containing MIME encoded text to be transformed
	 * @return the transformed string, or an error message if decoding fails
	 */
	public static String decodeMimeText(String mimeEncodedString) {
		try {
			InputStream is = MimeUtility.decode(FileUtil.toInputStream(mimeEncodedString),
																					EMPTY);
			byte[] bytes = FileUtil.readBytes(is);
			if (System.getProperty(EMPTY) != null) {
				FileUtil.writeBytes(System.getProperty(EMPTY), bytes);
			}
			return new String(bytes, EMPTY);
		} catch (MessagingException e) {
			return StringTable.decode(EMPTY) + e.getMessage();
		} catch (Exception e) {
			return StringTable.decode(EMPTY) + e.getMessage();
		}
	}

}

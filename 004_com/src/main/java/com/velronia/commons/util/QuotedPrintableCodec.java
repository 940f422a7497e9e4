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

import unnamed.StringDecoder;

public class QuotedPrintableCodec {

	static final String EMPTY = "";

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			System.exit(0);
		}

		File fileToEncode = new File(args[1]); // Orig binary file
		File fileEncoded = new File(args[1] + StringDecoder.decode("")); // Encoded text file

		FileInputStream fin = null;
		FileOutputStream fout = null;

		/*
		 * decode the encoded file back into the original file
		 */
		if (args[0].equals(StringDecoder.decode(""))) {

			try {
				System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
				fin = new FileInputStream(fileEncoded);
			} catch (FileNotFoundException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			byte bytearray[] = new byte[(int) fileEncoded.length()];
			try {
				fin.read(bytearray, 0, (int) fileEncoded.length());
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				decodeStream(new FileReader(fileEncoded),fileEncoded.length(), baos);
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			byte[] barray = baos.toByteArray();

			try {
				System.out.println(StringDecoder.decode("") + args[1]);
				fout = new FileOutputStream(fileToEncode);
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			try {
				fout.write(barray, 0, barray.length);
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

		}
		/*
		 * encode the original file into a new file
		 */
		else

		if (args[0].equals(StringDecoder.decode(""))) {
			try {
				System.out.println(StringDecoder.decode("") + args[1]);
				fin = new FileInputStream(fileToEncode);
			} catch (FileNotFoundException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			byte bytearray[] = new byte[(int) fileToEncode.length()];
			try {
				fin.read(bytearray, 0, (int) fileToEncode.length());
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}

			try {
				System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
				Writer fw = new FileWriter(new File(args[1] + StringDecoder.decode("")));
				encodeLines(fw, bytearray.length,new ByteArrayInputStream(bytearray));
				 fw.close();
			} catch (IOException e) {
				System.err.println(StringDecoder.decode("") + e);
			}
		}

	}

	/**
	 * <code>encodeLines</code> encodes up to <code>totalSize</code> bytes of
	 * the input stream line by line and returns the number of characters
	 * produced. Bytes outside of the printable ASCII range are written as hex
	 * values and long lines are split into chunks of at most 78 characters.
	 * <p>
	 *
	 * The <code>encodeLines</code> method also outputs the encoded string on
	 * the writer as it is encoded.
	 *
	 * @param writer
	 *            The writer to write the encoded data to. If this is null, the
	 *            encoded data is only counted, not written anywhere.
	 *
	 * @param totalSize
	 *            The number of bytes to encode from the input stream.
	 *
	 * @param inputStream
	 *            The stream to encode.
	 *
	 * @return The number of characters of encoded data.
	 *
	 * @see java.io.Writer
	 * @see java.io.InputStream
	 * @see java.io.BufferedInputStream
	 */
	public static long encodeLines(Writer writer, long totalSize, InputStream inputStream) throws IOException {

		long f_size = 0L;

		byte b[] = new byte[1];
		StringBuffer cline = new StringBuffer(); // the current line

		BufferedInputStream bin = new BufferedInputStream(inputStream);

		while ((bin.available() > 0 && totalSize != 0) || (cline.length() != 0)) {
			/*
			 * Process the next line of the input
			 */
			while ((cline.length() < 78) && (bin.available() > 0 && totalSize != 0)) {
				bin.read(b, 0, 1);
				totalSize--;
				int c = b[0];
				if (c < 0) {
					c = 256 + c;
				}

				if ((c >= 32 && c <= 60) || (c >= 62 && c <= 126) || (c == 9) || (c == 13) || (c == 10))
				{
					cline.append(new Character((char) b[0]).toString());
				} else {
					// encode char
					cline.append(StringDecoder.decode("") + toHexPair(c));
				} // end of switch encoding between = and hex pairs
			} // while not exiting the line

			// find location of line breaks
			int location = cline.toString().indexOf("\r\n");
			// if there is no "\r\n"...
			if (location == -1) {
				// ....and there is no more characters left to add (length = 0)
				if (bin.available() == 0 || totalSize == 0) {
					location = cline.length();
				}
			}

			if (location > 0) {
				if (isWhiteSpace(cline.charAt(location - 1))) {
					char b2 = cline.charAt(location - 1);
					cline.setCharAt(location - 1, '=');
					location = location + 2;
					cline.insert(location - 2, toHexPair(b2));
				}
			}

			// if there is no hard line break, just pretend the last char is \r
			// of \r\n pair
			if (location == -1) {
				location = cline.length() - 1;
			}
			/*
			 * encode the matches found before the line break position
			 */
			int location2 = cline.toString().indexOf(StringDecoder.decode(""));
			while (location2 >= 0 && (location2 < (location - ((bin.available() != 0 && totalSize != 0) ? 1 : 0)))) {
				cline.setCharAt(location2, '=');

				location = location + 2;
				int toinsert = 13;
				cline.insert(location2 + 1, toHexPair(toinsert));
				location2 = cline.toString().indexOf(StringDecoder.decode(""));
			}
			// encode any \n found before the line break position
			location2 = cline.toString().indexOf("\n");
			while (location2 >= 0 && (location2 < location)) {
				cline.setCharAt(location2, '=');
				location = location + 2;
				int toinsert = 10;
				cline.insert(location2 + 1, toHexPair(toinsert));
				location2 = cline.toString().indexOf("\n");
			}

			int end = 0;

			// if there is \r\n and it is within the bounds of a line...
			if (cline.toString().indexOf("\r\n") <= 76 && cline.toString().indexOf("\r\n") >= 0) {

				// ...the chunk ends right after the end of line characters
				end = cline.toString().indexOf("\r\n") + 2;
			} else {
				// else split the line near the 76 character limit
				int linelimit = (76 <= cline.length()) ? 76 : cline.length();
				int location3 = cline.substring(0, linelimit).lastIndexOf(StringDecoder.decode(""));
				if (location3 > 72) {
					cline.insert(location3, StringDecoder.decode(""));
					end = location3 + 3;
				} else {
					// else, split at position 75 if the line is long enough
					linelimit = (76 <= cline.length()) ? 76 : cline.length();
					if (linelimit > 75) {
						cline.insert(75, StringDecoder.decode(""));
						end = 78;
					} else {
						end = linelimit;
					}
				}
			}

			f_size += end;
			// Write the completed part of the line
			if (writer != null) {
				writer.write(cline.substring(0, end));
			}
			cline = cline.delete(0, end);
		}

		return f_size;
	}

	/**
	 * Is a character a whitespace?
	 *
	 * @param c
	 *            integer to check
	 *
	 * @return true or false
	 *
	 */
	protected static boolean isWhiteSpace(int c)
	{
		return ((c == 9) || (c == 32)) ? true : false;
	}

	/**
	 * Returns a QP decoded string.
	 *
	 * @param s
	 *            quoted printable string
	 * @return the decoded string
	 * @exception IOException
	 *                End-of-Stream was reached too early.
	 */
	public static String decodeString(String s) throws IOException {
		int l = s.length();

		// Create an output stream with the length of the QP encoded string
		ByteArrayOutputStream bos = new ByteArrayOutputStream(l);

		// Decode the string
		decodeStream(new StringReader(s), s.length(), bos);

		return new String(bos.toString());
	}

	/**
	 * Decodes a QP encoded Reader into an OutputStream.
	 *
	 * @param reader
	 *            Reader for the stream to decode.
	 * @param length
	 *            The length of the stream (8-bit bytes).
	 * @param baos
	 *            Stream that the decoded data is written to.
	 * @exception IOException
	 *                End-of-Stream was reached too early or the data is invalid.
	 */
	public static void decodeStream(Reader reader, long length, OutputStream baos) throws IOException {
		int c;

		int length2 = 0;
		int length3 = 0;

		while (length2 < length) {
			length3++;
			c = reader.read();

			if (c == -1) {
				// premature EOF
				throw new IOException(StringDecoder.decode(""));
			}
			char[] s;
			switch (c) {
				case '=':
					s = new char[2];
					s[0] = (char) reader.read();
					length3++;
					if (Character.isLetterOrDigit(s[0])) {
						s[1] = (char) reader.read();
						length3++;
						try {
							c = Integer.parseInt(new String(s), 16);
							baos.write((char) c);
						} catch (NumberFormatException e) {
							throw new IOException(StringDecoder.decode("") + new String(s)
								+ "");
						}
					} else {
						// an equal sign followed by optional whitespace and a
						// line break is skipped

						while (isWhiteSpace(s[0])) {
							s[0] = (char) reader.read();
							length3++;
						}

						if (s[0] == '\r') {
							s[0] = (char) reader.read();
							if (s[0] != '\n') {
								throw new IOException(StringDecoder.decode(""));
							}
							length3++;
						} else if (s[0] == '\n') {
							length3++;
						} else {
							throw new IOException(StringDecoder.decode(""));
						}

					}
					break;

				case '\r':
					c = (char) reader.read();
					if (c != '\n') {
						throw new IOException(StringDecoder.decode(""));
					}
					// fall through

				case '\n':
					length3++;
					baos.write('\r');
					// fall through
				default:
					baos.write(c);
					break;
			}
			length2 = length3;
		}

		if (length3 > length) {
			throw new IOException(StringDecoder.decode(""));
		}

	}

	/**
	 * Returns a QP encoded string from a string.<br>
	 * <br>
	 * <strong>Notes</strong><br>
	 * <ul>
	 * <li><em>CRLF</em> pairs must remain or be added to the
	 * <code>String</code>.</li>
	 * &#160; </ul>
	 *
	 * @param s
	 *            string to encode
	 * @return QP encoded string
	 */
	public static String encodeString(String s) {
		int start = 0;
		int end = 0;

		StringBuffer sb = new StringBuffer();

		boolean found = false;

		while (start < s.length()) {
			StringBuffer sb2 = null;

			// Attempt to find a CRLF pair
			end = s.substring(start).indexOf("\r\n");
			if (end != -1) {
				sb2 = new StringBuffer(s.substring(start, (start + end)));
				start += (end + 2);
				found = true;
			} else {
				sb2 = new StringBuffer(s.substring(start));
				start = s.length();
				found = false;
			}

			// Convert the characters
			int i = 0;
			while (i < sb2.length()) {
				int c = sb2.charAt(i);
				if (c < 0) {
					c = 256 - c;
				}

				if (((c < 32) || (c > 60)) && ((c < 62) || (c > 126)) && (c != 9)) {
					// encode the character
					sb2.setCharAt(i, '=');
					sb2.insert(i + 1, toHexPair(c));
					i += 2;
				}
				i++;
			}

			// If the character immediately before the CRLF is a whitespace
			// character
			int length3 = sb2.length();
			int i2 = sb2.length() - 1;

			if ((i2 > 0) && (isWhiteSpace(sb2.charAt(i2)))) {
				// convert the character to hex
				length3 += 2;
				encodeCharAt(sb2, i2);
			}

			while (length3 >= 0) {
				// morein chunk than is wanted on a input line?

				if (length3 > 76) {
					// if char number 73 is a white space
					if (isWhiteSpace(sb2.charAt(72))) {
						// add a line short one char, but encode that whitespace

						encodeCharAt(sb2, 72);

						sb2.insert(75, StringDecoder.decode(""));
						sb.append(sb2.toString().substring(0, 78));

						sb2 = new StringBuffer(sb2.toString().substring(78));
						length3 = sb2.length();
					} else {
						// if char number 74 is white space or character has been
						// recently encoded
						if (isWhiteSpace(sb2.charAt(73)) || (sb2.charAt(73) == '=')) {
							// split the line right after that character
							sb2.insert(73, StringDecoder.decode(""));
							sb.append(sb2.toString().substring(0, 76));

							sb2 = new StringBuffer(sb2.toString().substring(76));
							length3 = sb2.length();
						} else {
							// if char number 75 is white space or has
							// been recently encoded
							if (isWhiteSpace(sb2.charAt(74)) || (sb2.charAt(74) == '=')) {
								// split the line right after that character
								sb2.insert(74, StringDecoder.decode(""));

								sb.append(sb2.toString().substring(0, 77));
								sb2 = new StringBuffer(sb2.toString().substring(77));
								length3 = sb2.length();
							} else {
								// split the line at position 75
								sb2.insert(75, StringDecoder.decode(""));
								sb.append(sb2.toString().substring(0, 78));

								sb2 = new StringBuffer(sb2.toString().substring(78));
								length3 = sb2.length();
							}

						}
					}
				}

				else {
					sb.append(sb2.toString());
					if (found == true) {
						sb.append("\r\n");
					}
					length3 = -1;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Computes the encoded size of an InputStream without writing the encoded
	 * data anywhere.
	 *
	 * @param inputStream
	 *            the stream to encode.
	 * @return The size of the encoded stream
	 *
	 * @exception IOException
	 *                if reading the stream fails.
	 */
	public static long encodeStream(InputStream inputStream) throws IOException {

		return encodeLines(null, -1, inputStream);
	}

	/**
	 * Convert a character to a hex value. The numeric value of the integer is
	 * converted to an upper case hexadecimal number and a single digit result
	 * is prefixed with <code>EMPTY</code>. The result is returned as a string.
	 * <p>
	 *
	 * @param chr
	 *            The character to convert to hex representation
	 *
	 * @return The string representation of the hex character number
	 *
	 */

	protected static String toHexPair(int chr)
	{
		String hexpair = Integer.toString(chr, 16).toUpperCase();

		if (hexpair.length() == 1) {
			hexpair = EMPTY + hexpair;
		}

		return hexpair;
	}

	/**
	 * Convert an octet (character) in a stringbuffer to its hex value.
	 * The character is replaced by '=' followed by the hex digits.
	 *
	 * @param sb
	 *            stringbuffer of data we are processing.
	 * @param i
	 *            octet within the stringbuffer we are converting.
	 *
	 */
	protected static void encodeCharAt(StringBuffer sb, int i)
	{
		int c = sb.charAt(i);
		if (c < 0) {
			c = 256 - c;
		}
		sb.setCharAt(i, '=');
		sb.insert(++i, toHexPair(c));
	}

	public static String decodeMime(String line) {
		try {
			byte bytes[];
			bytes = TGlob.inputStreamToBytes(MimeUtility.decode(TGlob.strToInputStream(line), EMPTY));
			if (System.getProperty(EMPTY) != null) {
				TGlob.saveBytesToFile(System.getProperty(EMPTY), bytes);
			}
			return new String(bytes,EMPTY);
		} catch (MessagingException e) {
			return StringDecoder.decode(EMPTY) + e.getMessage();
		} catch (Exception e) {
			return StringDecoder.decode(EMPTY) + e.getMessage();
		}
	}

	private static void advanceCounters(int lineLength, long f_size) {
		if (lineLength >= 74) {
			lineLength = 0;
			f_size = f_size + 3;
		} // end if
		lineLength = lineLength + 3;
		f_size = f_size + 3;
	} // end advanceCounters() method

	private static int writeLine(Writer fw, String input, int lineLength) throws IOException {
		if (lineLength >= 74) {
			fw.write(StringDecoder.decode(EMPTY));
			lineLength = 0;
		} // end of if
		fw.write(input);
		lineLength += input.length();
		return lineLength;
	}

}

/*
 * Converts between raw bytes and Base64 text, and as a command-line tool rewrites a file in place
 * in either direction. encode packs each group of three input bytes into a 24-bit word and emits
 * four characters from encodeTable. decode maps characters back through decodeTable and writes the
 * bits out eight at a time; the static block fills that table with the standard alphabet
 * positions. main picks the direction from its arguments, reads the last-named file with readBytes
 * or readChars, converts it, and overwrites the same file with writeChars or writeBytes.
 */
package com.velronia.xeams.util;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import unnamed.StringDecoder;

public class Base64Codec {

  /**
   * Indexed by sextet value 0..63 for output characters; encode also reads index 64 for every
   * padding slot, so the decoded string must hold at least 65 characters.
   */
  private static char encodeTable[] = StringDecoder.decode("").toCharArray();
  private static byte decodeTable[] = new byte[256];

  static {
    int i;
    // transcribe standard Base64 EncodeTab
    // into mainstream 0..63 sextet order
    int j;
    // Any byte value outside the letters, digits, plus and slash stays -1, which decode treats as
    // a character to skip, so line breaks and similar characters are ignored rather than rejected.
    for (i = 0; i < 256; i++)
      decodeTable[i] = -1;
    for (j = 'A'; j <= 'Z'; j++)
      decodeTable[j] = (byte) (j - 'A');
    for (j = 'a'; j <= 'z'; j++)
      decodeTable[j] = (byte) (26 + j - 'a');
    for (j = '0'; j <= '9'; j++)
      decodeTable[j] = (byte) (52 + j - '0');
    decodeTable['+'] = 62;
    decodeTable['/'] = 63; // standard versions
  }

  /**
   * Writes the whole array over the file; any I/O error is printed and swallowed, so callers get
   * no signal of failure.
   */
  private static void writeBytes(File file, byte data[]) {
    FileOutputStream fos;
    OutputStream outputStream;

    try {
      fos = new FileOutputStream(file);
      outputStream = new BufferedOutputStream(fos);
      outputStream.write(data);
      outputStream.close();
    }

    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Sizes the result from the characters that map to a sextet only: 4 valid characters give 3
   * bytes, 3 give 2, 2 give 1, and a lone leftover sextet adds nothing. Characters above 255 are
   * excluded before they can index the 256-entry table.
   */
  public static byte[] decode(char buf[]) {
    int length = buf.length;
    int i;
    // calculate real length
    for (i = 0; i < buf.length; i++)
      if (buf[i] > 255 || decodeTable[buf[i]] < 0)
        length--;

    // every 4 sextets give 3 bytes, a trailing 3 or 2 sextets give 2 or 1
    byte dst[] = new byte[length / 4 * 3 + (length % 4 == 3 ? 2 : 0) + (length % 4 == 2 ? 1 : 0)];

    // # of bits in the accumulator not yet written
    int onDeck = 0;

    // decoded accumulator:
    // Decode Sextet bits accumulate in a 24-bitword
    // waiting until there are 8 bits
    // to write an output byte.
    int a = 0;

    // next byte out in destination dst.
    int d = 0;
    for (i = 0; i < buf.length; i++) {
      byte sextet = (buf[i] > 255) ? -1 : (byte) decodeTable[buf[i]];

      if (sextet >= 0) {
        // normal code
        onDeck += 6;
        // Left shifts push old bits past bit 31 and lose them, which does no harm because only the
        // eight bits just above the onDeck leftover are ever extracted.
        a = (a << 6) | sextet;

        if (onDeck >= 8) {
          onDeck -= 8;
          // With sextets 19 and 22, onDeck reaches 12 and drops to 4, and (19 << 6 | 22) >> 4 &
          // 255 gives 0x4D.
          dst[d++] = (byte) (a >> onDeck & 255);
        }
      }
    }

    // Validate length of decoded bytes.
    if (d != dst.length)
      throw new Error(StringDecoder.decode("") + d + StringDecoder.decode("") + dst.length + "");

    return dst; // all done
  }

  /**
   * Same print-and-swallow handling as writeBytes; FileWriter encodes the characters with the
   * platform default charset.
   */
  private static void writeChars(File file, char data[]) {
    FileWriter fw;
    Writer writer;
    try {
      fw = new FileWriter(file);
      writer = new BufferedWriter(fw);
      writer.write(data);
      writer.close();
    }

    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Copies the file into memory in 16384-byte chunks; after an error the stack trace is printed
   * and whatever was read so far, possibly nothing, is returned.
   */
  private static byte[] readBytes(File file) {
    ByteArrayOutputStream out;
    InputStream inputStream;
    FileInputStream fis;
    out = new ByteArrayOutputStream();
    try {
      fis = new FileInputStream(file);
      inputStream = new BufferedInputStream(fis);
      int pos = 0;
      byte bbuf[] = new byte['\u4000'];
      int r;
      while ((r = inputStream.read(bbuf)) != -1)
        if (r > 0)
          out.write(bbuf, 0, r);

      inputStream.close();
    }

    catch (Exception exception) {
      exception.printStackTrace();
    }
    return out.toByteArray();
  }

  /**
   * Any argument matching either decode keyword, ignoring case, switches to decoding; otherwise
   * the file is encoded. The last argument is always taken as the file name, and no arguments or a
   * missing file print a message and exit with status 0.
   */
  public static void main(String args[]) {
    boolean decode = false;
    File inputfile;
    byte data[];
    if (args.length == 0) {
      System.out.println(
          StringDecoder.decode(""));
      System.exit(0);
    }
    int i;
    for (i = 0; i < args.length; i++)
      if (StringDecoder.decode("").equalsIgnoreCase(args[i]))
        decode = true;
      else if (StringDecoder.decode("").equalsIgnoreCase(args[i]))
        decode = true;

    String fileName = args[args.length - 1];
    inputfile = new File(fileName);
    if (!inputfile.exists()) {
      System.out.println(StringDecoder.decode("") + fileName + StringDecoder.decode(""));
      System.exit(0);
    }

    if (decode) {
      char text[] = readChars(inputfile);
      byte bytes[] = decode(text);
      // Writes back to the input file, so the encoded text is replaced by the decoded bytes.
      writeBytes(inputfile, bytes);
    }

    else {
      data = readBytes(inputfile);
      char chars[] = encode(data);
      writeChars(inputfile, chars);
    }
  }

  /**
   * Reads text with FileReader, so the platform default charset applies; like readBytes, it
   * returns partial or empty content after an error.
   */
  private static char[] readChars(File file) {
    CharArrayWriter out;
    out = new CharArrayWriter();

    FileReader fr;
    BufferedReader reader;
    try {
      fr = new FileReader(file);
      reader = new BufferedReader(fr);
      int pos = 0;
      char bbuf[] = new char['\u4000'];
      int r;
      while ((r = reader.read(bbuf)) != -1)
        if (r > 0)
          out.write(bbuf, 0, r);

      reader.close();
    }

    catch (Exception exception) {
      exception.printStackTrace();
    }

    char chars[] = out.toCharArray();
    return chars;
  }

  /**
   * Output length is always (size + 2) / 3 * 4, a multiple of four: 4 input bytes give 8
   * characters and an empty array gives an empty result.
   */
  public static char[] encode(byte buf[]) {
    int size = buf.length;
    char ar[] = new char[(size + 2) / 3 * 4];

    // counts frame slots in AsciiChar ar
    int a = 0;

    // counts input bytes consumed
    int i = 0;
    for (i = 0; i < size;) {
      int b0 = buf[i] & 255;
      int b1 = 0, b2 = 0;
      boolean c1 = false;
      boolean c2 = false;
      if (i + 1 < buf.length) {
        b1 = buf[i + 1] & 255;
        c1 = true;
      }

      if (i + 2 < buf.length) {
        b2 = buf[i + 2] & 255;
        c2 = true;
      }

      // In a final group of one byte, c1 and c2 are false and two padding characters follow; with
      // two bytes only the last slot is padding. For example, bytes 0x4D 0x61 give word 0x4D6100,
      // sextets 19, 22 and 4, then index 64.
      int word = (b0 << 8 | b1) << 8 | b2;
      ar[a + 0] = encodeTable[word >> 18 & 63];
      ar[a + 1] = encodeTable[word >> 12 & 63];
      ar[a + 2] = encodeTable[c1 ? word >> 6 & 63 : 64];
      ar[a + 3] = encodeTable[c2 ? word & 63 : 64];
      i += 3; // three bytes accepted
      a += 4; // four slots written
    }

    return ar;
  }
}

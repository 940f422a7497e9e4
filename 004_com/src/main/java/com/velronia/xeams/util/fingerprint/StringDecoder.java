package com.velronia.xeams.util.fingerprint;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;

/**
 * Helper class for processing Strings and bytes. Operations performed by this
 * class include Base64 encoding / decoding, hex conversion, converting bytes to String,
 * truncating strings, etc.
 * 
 */
public class StringDecoder {


  // Character used by base64 encoding to pad encoded strings
  public static char PAD = '=';

  /**
   * Characters used by randomChar and randomString functions, i.e. used to generate
   * random strings.
   */
  protected static char[] ALPHANUMERIC;

  /**
   * Standard Base64 Alphabet.
   */
  private static char[] BASE64_ALPHABET;

  /**
   * Lookup table for converting Base64 characters into their integer equivalents.
   */
  private static byte[] DECODE_TABLE;

  static {
    BASE64_ALPHABET = new char[64];
    DECODE_TABLE = new byte[128];
  }

  /**
   * Separator placed around the names of section headers.
   */
  private static final String SEPARATOR = "------------------";

  /**
   * Number of characters per group used by formatBlock when wrapping text.
   */
  private static final int LINE_WIDTH = 8;


  static {

    for (int i = 0, ch = (int) 'A'; i <= 25; i++, ch++) {
      BASE64_ALPHABET[i] = (char) ch;
    }

    for (int i = 26, ch = (int) 'a'; i <= 51; i++, ch++) {
      BASE64_ALPHABET[i] = (char) ch;
    }

    for (int i = 52, ch = (int) '0'; i <= 61; i++, ch++) {
      BASE64_ALPHABET[i] = (char) ch;
    }

    BASE64_ALPHABET[62] = '+';
    BASE64_ALPHABET[63] = '/';
	java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
    
    for (int i = 0; i < 64; i++) {
      DECODE_TABLE[BASE64_ALPHABET[i]] = (byte) i;
    }

    random = new Random();
    ALPHANUMERIC = new char[26 * 2 + 10]; // number of chars in alphabet

    // 0.... 9, A ... Z, a ... z
    int i = 0;
    for (int ch = (int) '0'; ch < ((int) '0' + 10); ch++) { // Do 0 - 9
      ALPHANUMERIC[i++] = (char) ch;
    }

    for (int ch = (int) 'A'; ch < ((int) 'A' + 26); ch++) { // Do A - Z
      ALPHANUMERIC[i++] = (char) ch;
    }

    for (int ch = (int) 'a'; ch < ((int) 'a' + 26); ch++) { // Do a - z
      ALPHANUMERIC[i++] = (char) ch;
    }

  }

  public static byte[] decodeBase64(String s) {

    if (s == null) {
      return null;
    }

    char[] ba = s.toCharArray();
    int i;
    int p;
    int q;
    int y;
    int x;
    int x1;
    int x2;

    y = ba.length;
    x = 0;
    x1 = 0;
    x2 = 0;
    p = 0;
    for (i = 0; i < y; i++) {
      if (ba[i] < 0 || ba[i] > 127 || (DECODE_TABLE[ba[i]] < 0 && ba[i] != PAD)) {
        x2++;
      }
    }

    if (x2 > 0) {
      char[] ena = new char[y - x2];
      for (i = 0; i < y; i++) {
        if (ba[i] >= 0 && ba[i] <= 127 && (DECODE_TABLE[ba[i]] >= 0 || ba[i] == PAD)) {
          ena[x1++] = ba[i];
        }
      }
      ba = ena;
      y = ba.length;
    }

    if ((y & 0x03) != 0) {
      throw new IllegalArgumentException(unnamed.h.k("") + y + unnamed.h.k(""));
    }

    x = 3 * y / 4;

    if (y > 0) {
      if (ba[y - 1] == PAD) {
        --x;
        ba[y - 1] = BASE64_ALPHABET[0];
        if (ba[y - 2] == PAD) {
          --x;
          ba[y - 2] = BASE64_ALPHABET[0];
          if (ba[y - 3] == PAD) {
            --x;
            ba[y - 3] = BASE64_ALPHABET[0];
            if (ba[y - 4] == PAD) {
              throw new IllegalArgumentException(unnamed.h.k(""));
            }
          }
        }
      }
    }

    byte[] ca = new byte[x];
    p = 0;
    for (i = 3; i <= x; i += 3) {
      q = (DECODE_TABLE[ba[p++]] << 18) | (DECODE_TABLE[ba[p++]] << 12) | (DECODE_TABLE[ba[p++]] << 6)
          | (DECODE_TABLE[ba[p++]]);
      ca[i - 3] = (byte) ((q >> 16) & 0xff);
      ca[i - 2] = (byte) ((q >> 8) & 0xff);
      ca[i - 1] = (byte) (q & 0xff);
    }

    if (i - 2 == x) {
      q = (DECODE_TABLE[ba[y - 4]] << 18) | (DECODE_TABLE[ba[y - 3]] << 12) | (DECODE_TABLE[ba[y - 2]] << 6)
          | (DECODE_TABLE[ba[y - 1]]);
      ca[i - 3] = (byte) ((q >> 16) & 0xff);
    } else if (i - 1 == x) {
      q = (DECODE_TABLE[ba[y - 4]] << 10) | (DECODE_TABLE[ba[y - 3]] << 4) | (DECODE_TABLE[ba[y - 2]] >> 2);
      ca[i - 3] = (byte) ((q >> 8) & 0xff);
      ca[i - 2] = (byte) (q & 0xff);
    }

    return ca;

  }

  private static StringBuffer sectionHeader(String name) {
    StringBuffer sb = new StringBuffer();
    sb.append(SEPARATOR);
    sb.append(unnamed.h.k(""));
    sb.append(name.toUpperCase());
    sb.append(SEPARATOR);
    return sb;
  }

  public static String decodeBase64String(String s) {
    if (s == null) {
      return null;
    }
    byte[] ba = StringDecoder.decodeBase64(s);
    return StringDecoder.bytesToString(ba);
  }

  private static StringBuffer sectionHeaderPadded(String name) {
    StringBuffer sb = new StringBuffer();
    sb.append(SEPARATOR);
    sb.append(unnamed.h.k(""));
    sb.append(name.toUpperCase());
    sb.append(" ");
    sb.append(SEPARATOR);
    return sb;
  }

  public static String encodeBase64String(String s) {
    if (s == null) {
      return null;
    }
	return StringDecoder.encodeBase64(stringToBytes(s));
  }

  public static String bytesToStringRange(byte[] ba, int start, int len) {

    if (ba == null) {
      return null;
    }

    String s = null;
    try {
      s = new String(ba, start, len, "");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
	  s = new String(ba, start, len);
    }
    return s;
  }

  /**
   * Shuffle the elements of the String array passed in. Each element is exchanged with the
   * element at a random index within the boundary of the array.
   * 
   * 
   * @param names
   */
  public static void shuffleArray(String[] names) {

    if (names == null) {
      return;
    }

    Random rand = new Random();
    for (int i = 0; i < names.length; i++) {
      int n = rand.nextInt(names.length);
      String s = names[i];
      names[i] = names[n];
      names[n] = s;
    }
  }

  public static String extractSection(String message, String section) {

    StringBuffer sb = new StringBuffer(message);

    StringBuffer sb1 = sectionHeader(section);
    int start = sb.indexOf(sb1.toString()) + sb1.length();

    sb1 = sectionHeaderPadded(section);

    int end = sb.indexOf(sb1.toString(), start);
    try {
      String s = sb.substring(start, end);
      return s.replaceAll(unnamed.h.k(""), "");
    } catch (StringIndexOutOfBoundsException sio) {
      return null;
    }
  }

  public static String bytesToString(byte[] ba) {
    if (ba == null) {
      return null;
    }
    return bytesToStringRange(ba, 0, ba.length);
  }

  public static String formatBlock(String data, String type) {
    StringBuffer sb = new StringBuffer();
    sb.append(sectionHeader(type));
    sb.append("\n");

    sb.append(wrapText(data, sb.length() - 1, LINE_WIDTH));

    sb.append("\n");
    sb.append(sectionHeaderPadded(type));
    sb.append("\n");
    return sb.toString();
  }

  public static byte[] stringToBytes(String s) {
    if (s == null) {
      return null;
    }
    byte[] ba = null;
    try {
      ba = s.getBytes("");
    } catch (UnsupportedEncodingException e) {
      ba = s.getBytes();
    }
    return ba;
  }

  public static byte[] hexToBytes(String s) {

    if (s.length() % 2 != 0) {
      throw new IllegalArgumentException(unnamed.h.k(""));
    }

    byte[] data = new byte[s.length() / 2];
    int i = 0;

    StringBuffer sb = new StringBuffer(s);

    while (sb.length() > 1) {
      char c1 = sb.charAt(0);
      char c2 = sb.charAt(1);
      sb.delete(0, 2);
      String hex = c1 + "" + c2;
      int n = Integer.parseInt(hex, 16);
      data[i++] = (byte) (0xff & n);
    }
    return data;
  }

  /**
   * Truncate the string "s" to max "maxChar" characters.
   * 
   * @param s
   * @param maxChar
   * @return New string truncated at the index maxChar from the origin.
   */
  public static String truncate(String s, int maxChar) {
    if (s.length() > maxChar) {
      return s.substring(0, maxChar);
    }
    return s;
  }

  public static String randomString(int len) {
    StringBuffer sb = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      sb.append(randomChar());
    }
    return sb.toString();
  }

  public static char randomChar() {
    int n;
    synchronized (random) {
      n = random.nextInt(ALPHANUMERIC.length);
    }
    return ALPHANUMERIC[n];
  }

  public static String encodeBase64(byte[] ba) {

    if (ba == null) {
      return null;
    }

    int len = ba.length;
    int len4 = ((len + 2) / 3) << 2;
    int x;
    int i;
    int p;
    char[] resp = new char[len4];

    p = 0;
    for (i = 3; i <= len; i += 3) {
      x = ((ba[i - 3] & 0xFF) << 16) | ((ba[i - 2] & 0xFF) << 8) | (ba[i - 1] & 0xFF);
      resp[p] = BASE64_ALPHABET[(x >> 18) & 0x3F];
      resp[p + 1] = BASE64_ALPHABET[(x >> 12) & 0x3F];
      resp[p + 2] = BASE64_ALPHABET[(x >> 6) & 0x3F];
      resp[p + 3] = BASE64_ALPHABET[(x) & 0x3F];
      p += 4;
    }

    switch (len % 3) {
      case 1:
        x = ((ba[len - 1] & 0xFF) << 0);
        resp[resp.length - 4] = BASE64_ALPHABET[(x >> 2) & 0x3F];
        resp[resp.length - 3] = BASE64_ALPHABET[(x << 4) & 0x3F];
        resp[resp.length - 2] = PAD;
        resp[resp.length - 1] = PAD;
        break;
      case 2:
        x = ((ba[len - 2] & 0xFF) << 8) | ((ba[len - 1] & 0xFF));
        resp[resp.length - 4] = BASE64_ALPHABET[(x >> 10) & 0x3F];
        resp[resp.length - 3] = BASE64_ALPHABET[(x >> 4) & 0x3F];
        resp[resp.length - 2] = BASE64_ALPHABET[(x << 2) & 0x3F];
        resp[resp.length - 1] = PAD;
        break;
      case 0:
        break;
    }

    return new String(resp);
  }

  /**
   * Splits a string into groups of lineBreak characters. A space is inserted between groups,
   * or a line break when the current line would reach linewidth characters.
   * 
   * @param text
   *          String to be wrapped
   * @param linewidth
   *          Maximum length of a line
   * @param lineBreak
   *          Number of characters in each group
   * @return StringBuffer
   */
  public static StringBuffer wrapText(String text, int linewidth, int lineBreak) {
    StringBuffer sb = new StringBuffer(text);
    int n = 0;
    int r = lineBreak;
    while (r < sb.length()) {
      if (r + lineBreak - n >= linewidth) {
        sb.insert(r, "\n"); // Insert a line break
        r++;
        n = r; // Start of the new line
      } else {
        sb.insert(r, " ");
        r++;
      }
      r = r + lineBreak;
    }
    return sb;
  }

  public static String toHex(byte[] data) {
    if (data == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      int n = (int) data[i] & 0xff;
      sb.append(Integer.toHexString(n >>> 4)).append(Integer.toHexString(n & 0x0f));
    }

    return sb.toString();
  }

  protected static Random random;

}

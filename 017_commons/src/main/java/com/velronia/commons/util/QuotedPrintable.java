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

/**
 * Static helper methods for dealing with a "content-transfer-encoding" of
 * "quoted-printable".
 */
public class QuotedPrintable {

   /**
    * Name of the property which says the MIME decoded file be saved. This is
    * only used for testing or for troubleshooting.
    */
   static final String SAVE_QP_DECODING_TO_FILE_WHILE_TESTING = "save.qp.decoding.to.file.while.testing";

  /**
   * takes a character (0-255), and converts it to its hex representation (with
   * leading 0 if necessary)
   * 
   * @param theChar
   *          The character to encode. This is an int from 0-255
   * @return The hex representation of the character, with a leading 0 if the
   *         representation is only one character long (0-F).
   */
  protected static String convertChar(int theChar) {
    // Always gives two uppercase hex digits for 0-255, e.g. 10 gives "0A" and 255 gives "FF".
    String hexValue = Integer.toString(theChar, 16).toUpperCase();
    if (hexValue.length() == 1) {
      hexValue = "0" + hexValue;
    }
    return hexValue;
  }

  /**
   * Takes a StringBuffer and a location of whitespace and converts it to
   * "=XX" and inserts the result back into the buffer. It does not update the
   * caller's length or position, that is up to the caller to handle.
   * 
   * @param theBuffer The StringBuffer which contains the whitespace we want to convert
   * @param position  The position in the buffer of whitespace to convert
   */
  protected static void convertQPWhitespace(StringBuffer theBuffer, int position) {
    // Turns one whitespace character into three, e.g. a space becomes "=20", so the buffer grows
    // by two and the caller must move its own length and index past the inserted digits.
    int asciiValue = theBuffer.charAt(position);
    if (asciiValue < 0) {
      asciiValue = 256 - asciiValue;
    }
    // ascii value now holds the integer value for this character
    theBuffer.setCharAt(position, '=');
    // insert the value after the equals sign
    theBuffer.insert(position + 1, convertChar(asciiValue));
  }

  private static void countEncodedChar(int counter, long length) {
    if (counter >= 74) {
      counter = 0;
      length += 3;
    }
    counter += 3;
    length += 3;
  }

  /**
   * Decodes quoted-printable characters from the reader into the output
   * stream. The length is the number of encoded characters to process.
   */
  public static void decodeFromReader(Reader encodedReader, long encodedLength, OutputStream decodedStream)
          throws IOException {
    // i counts encoded characters consumed; the loop stops once it reaches encodedLength, and
    // overshooting it raises the error after the loop.
    int i = 0;
    int current = 0;
    while (i < encodedLength) { // read until we've hit the stated length
      current = encodedReader.read();
      i++;
      if (current == -1) {
        throw new IOException("Unexpected EOF in QUotedPrintable.decodeFromReader()");
      }
      // "=" starts either an "=XX" escape or a soft line break, and nothing else is accepted after
      // it.
      if (current == '=') { // if we hit the equals sign, we have encoded bytes
        char[] chars = new char[2];
        chars[0] = (char) encodedReader.read();
        i++;
        // Only a letter or digit after "=" is taken as a hex pair, and both digits are consumed
        // before parsing, e.g. "=3D" writes the single byte 0x3D while "=ZZ" throws.
        if (Character.isLetterOrDigit(chars[0])) {
          // if we hit another number or charater, then we have an encoded
          // character
          chars[1] = (char) encodedReader.read();
          i++;
          try {
            String value = new String(chars);
            // Two hex digits give 0-255, written as one raw byte with no charset decoding.
            char c = (char) Integer.parseInt(value, 16);
            decodedStream.write(c);
          } catch (NumberFormatException nfe) {
            throw new IOException("Invalid bytes! '=' followed by \"" + new String(chars) + "\"");
          }
        } else {
          // zip along any whitespace...per the RFC's
          while (isQPWhitespace(chars[0])) {
            chars[0] = (char) encodedReader.read();
            i++;
          }
          // A soft line break, "=" with optional spaces or tabs and then CRLF or LF, writes
          // nothing; it only joins the encoded lines.
          if (chars[0] == '\r') { // if we hit a carriage return
            chars[0] = (char) encodedReader.read();
            // then the next byte better be a linefeed
            if (chars[0] == '\n') {
              // if we have a carriage return, then
              // we have a soft line break
              i++;
            } else {
              throw new IOException("\"=<whitespace>\\r\" not followed by \\n");
            }
          } else if (chars[0] == '\n') {
            // we hit a =\n... that's bad form, but it is treated as a soft
            // line break
            i++;
          } else {
            // According to RFC 2045, "=" followed by anything other than a
            // linefeed
            // or whitespace followed by a linefeed is invalid
            throw new IOException("\"=<whitespace>\" not followed by linebreak");
          }
        }
        // Skips the write below, since an escape or soft break has already written its output or
        // none.
        continue;
      } else if (current == '\r') {
        // we hit a naked carriage return. The next character should be a
        // linefeed
        char tempChar = (char) encodedReader.read();
        // A bare CR must be followed by LF; it is then handled as that LF below, so CRLF in gives
        // CRLF out.
        if (tempChar == '\n') {
          current = '\n';
        } else {
          throw new IOException("\"=<whitespace>\\r\" not followed by \\n");
        }
      }
      // Every hard line break is written as CRLF, whether the input had CRLF or a bare LF.
      if (current == '\n') {
        // we hit a linefeed. Even though it's redundant, we'll
        // add a carriage return just so we comply with the
        // RFC
        decodedStream.write('\r');
        i++;
      }
      decodedStream.write(current);

    } /* end loop through encoded bytes */
    // Going past encodedLength means an escape or line break straddled the stated limit.
    if (i > encodedLength) {
      throw new IOException("Parse Error in QuotedPrintable: Read too many characters");
    }

  }

  /**
   * Decode a quoted-printable encoded String and return a String.
   */
  public static String decodeString(String encodedString) throws IOException {
    // The limit is the String's char count, which is the unit the reader counts in.
    int length = encodedString.length() ;
    ByteArrayOutputStream buf = new ByteArrayOutputStream(length) ;
    decodeFromReader( new StringReader(encodedString), length, buf) ;
    // Decoded bytes become text in the platform default charset.
    return buf.toString() ;
  }
  
  /**
   * Decode a quoted-printable encoded String using MimeUtility and return the
   * result as UTF-8 text. On failure an error message is returned instead.
   */
  public static String decodeStringUsingMimeUtility(String encodedString) {

    // Never throws: a failure comes back as text starting "MessagingError: " or "Exception: ".
    try {
      InputStream input = MimeUtility.decode(TGlob.strToInputStream(encodedString), "quoted-printable") ;
      byte[] bytes = TGlob.inputStreamToBytes(input) ;
      // If this system property holds a file path, the raw decoded bytes are also written there
      // before charset conversion.
      if( System.getProperty(SAVE_QP_DECODING_TO_FILE_WHILE_TESTING) != null) {
        TGlob.saveBytesToFile( System.getProperty(SAVE_QP_DECODING_TO_FILE_WHILE_TESTING), bytes ) ;
      }
      // Bytes are always read as UTF-8 here, unlike decodeString.
      return new String(bytes, "UTF-8") ;
    } catch (MessagingException e) {
      return "MessagingError: "+e.getMessage() ;
    } catch (Exception e) {
      return "Exception: "+e.getMessage() ;
    }
  }

  /**
   * This method takes a String, and returns the MIME-compatible,
   * quoted-printable encoded version of it.
   * 
   * @param plain
   *          plain message that needs quoted-printable line breaks
   * @return the encoded String
   */
  public static String encodeString(String plain) {
    StringBuffer plainBuffer;
    StringBuffer encodedBuffer = new StringBuffer();
    int current = 0; // the beginning of the current line
    int textLength, length;
    boolean endsWithCRLF = false;

    // Lines are split on CRLF only; a bare CR or LF inside a line is escaped by the loop below as
    // =0D or =0A.
    while (current < plain.length()) {
      int indexOfCRLF = plain.substring(current).indexOf("\r\n");
      // get the current "line"
      if (indexOfCRLF != -1) {
        plainBuffer = new StringBuffer(plain.substring(current, current + indexOfCRLF));
        current += indexOfCRLF + 2; // increment current to the beginning of the
                                    // next line
        endsWithCRLF = true;
      } else { // we're on the last line
        plainBuffer = new StringBuffer(plain.substring(current));
        current = plain.length();
        endsWithCRLF = false;
      }

      // we now have a single line of plaintext to encode in plainBuffer
      int asciiValue;
      // Escapes every character outside 32-60 and 62-126 except tab, so '=' (61) always becomes
      // "=3D".
      for (int i = 0; i < plainBuffer.length(); i++) {
        asciiValue = plainBuffer.charAt(i);
        if (asciiValue < 0) {
          asciiValue = 256 - asciiValue;
        }

        if (((asciiValue < 32 || asciiValue > 60) && (asciiValue < 62 || asciiValue > 126))// non
                                                                                           // printable
                                                                                           // and
                                                                                           // =
                                                                                           // characters
                && (asciiValue != 9)) { // except tab
          plainBuffer.setCharAt(i, '=');
          plainBuffer.insert(i + 1, convertChar(asciiValue));
          i += 2; // skip the two hex digits just inserted
        }
      }

      textLength = plainBuffer.length();
      length = textLength; // this includes all of the extra characters we added
      // A space or tab ending a line is escaped so it is not lost in transport, e.g. "ab " becomes
      // "ab=20"; only lines of two or more characters are checked.
      if ((length - 1) > 0) {
        int whitespaceChar = plainBuffer.charAt(length - 1);
        if (isQPWhitespace(whitespaceChar)) {
          convertQPWhitespace(plainBuffer, length - 1);
          length += 2;
        }
      }

      // Emits the line in pieces of at most 76 characters, each ended by a "=\r\n" soft break; the
      // split point moves so no break lands inside an "=XX" escape and no piece ends in bare
      // whitespace.
      while (length >= 0) {
        // A remainder of 76 or fewer fits on one line; CRLF is added back only if the source line
        // had one.
        if (length <= 76) {
          encodedBuffer.append(plainBuffer.toString());
          if (endsWithCRLF) {
            encodedBuffer.append("\r\n");
          }
          break;
        }
        // check whether or not we have encoded whitespace at this point
        // if so, convert it to =XX=\r\n
        if (isQPWhitespace(plainBuffer.charAt(72))) {
          convertQPWhitespace(plainBuffer, 72);
          // insert the soft line break
          plainBuffer.insert(75, "=\r\n");
          // add the segment of plain buffer we've encoded to encodedBuffer
          encodedBuffer.append(plainBuffer.toString().substring(0, 78));
          // truncate plainBuffer at the point we added the soft line break
          plainBuffer = new StringBuffer(plainBuffer.toString().substring(78));

        } else if (isQPWhitespace(plainBuffer.charAt(73))
                || (plainBuffer.charAt(73) == '=')) {
          // insert the soft line break
          plainBuffer.insert(73, "=\r\n");
          // add the segment of plain buffer we've encoded to encodedBuffer
          encodedBuffer.append(plainBuffer.toString().substring(0, 76));
          // truncate plainBuffer at the point we added the soft line break
          plainBuffer = new StringBuffer(plainBuffer.toString().substring(76));

        } else if (isQPWhitespace(plainBuffer.charAt(74))
                || (plainBuffer.charAt(74) == '=')) {
          // insert the soft line break
          plainBuffer.insert(74, "=\r\n");
          // add the segment of plain buffer we've encoded to encodedBuffer
          encodedBuffer.append(plainBuffer.toString().substring(0, 77));
          // truncate plainBuffer at the point we added the soft line break
          plainBuffer = new StringBuffer(plainBuffer.toString().substring(77));

        } else {
          // Default split: 75 characters plus "=" reach the 76-character maximum, and the piece is
          // 78 long with CRLF.
          plainBuffer.insert(75, "=\r\n");
          // add the segment of plain buffer we've encoded to encodedBuffer
          encodedBuffer.append(plainBuffer.toString().substring(0, 78));
          // truncate plainBuffer at the point we added the soft line break
          plainBuffer = new StringBuffer(plainBuffer.toString().substring(78));

        }
        // The loop ends through the break above once the remainder is 76 or fewer.
        length = plainBuffer.length();
      }

    }
    return encodedBuffer.toString();

  }

  /**
   * Encodes the bytes from an input stream to the provided writer, reading at
   * most the given number of bytes from dataStream. A negative length means no
   * limit.
   * 
   * @return The encoded length (length in characters of encoded content, not
   *         length of original binary)
   * @param theLength
   *          the number of bytes to read from dataStream
   */
  public static long encodeToWriter(Writer encodedWriter, long theLength, InputStream dataStream)
          throws IOException {
    int charOnLine;

    long encodedLength = 0; // the length of the encoded message

    byte[] b = new byte[1];

    StringBuffer theLine = new StringBuffer();

    // wrap the input stream in a bufferedInputStream
    BufferedInputStream in = new BufferedInputStream(dataStream);

    // while there is input left or the line buffer is not empty
    while ((in.available() > 0 && theLength != 0) || theLine.length() != 0) {
      // while line isn't full && input is available && length != 0 then fill
      // up the line
      while (theLine.length() < 78 && in.available() > 0 && theLength != 0) {
        // read one byte from the stream
        in.read(b, 0, 1);
        // A negative length never reaches 0 by counting down, so it means no limit.
        theLength--; // decrement how many bytes we have left to read from
                     // stream --
                     // needed because CRLF doesn't necessarily mean the end of
                     // message
        int asciiValue = b[0];
        // Java bytes are signed, e.g. -1 becomes 255.
        if (asciiValue < 0) {
          asciiValue = 256 + asciiValue;
        }

        // if we need to convert a character (everything other than ASCII 32-60
        // and 62-126)
        if (!((asciiValue >= 32 && asciiValue <= 60) || (asciiValue >= 62 && asciiValue <= 126) || (asciiValue == 9)// Horizontal
                                                                                                                    // Tab
                                                                                                                    // character
                || (asciiValue == 13) || (asciiValue == 10))) {
          // CR and LF are kept for now and are escaped below unless they form the line's CRLF.
          theLine.append("=" + convertChar(asciiValue));
        } else {
          // otherwise don't convert it.
          theLine.append(new Character((char) b[0]).toString());
        }

      } // end inner while loop (while theLine is not full)

      // now check where the line ends and handle the soft-breaks, etc.
      int crlf = theLine.toString().indexOf("\r\n");
      if (crlf == -1 && (in.available() == 0 || theLength == 0)) { // then we're
                                                                   // on the
                                                                   // last line
        crlf = theLine.length(); // pretend there is a crlf at the end of this
                                 // string
      }

      // A space or tab before the line end is escaped, e.g. "a \r\n" becomes "a=20\r\n", and crlf
      // moves by 2 to stay on the break.
      if (crlf > 0) { // otherwise there is no character before the line
                      // break to check
        // check for encoded whitespace
        int asciiValue = theLine.charAt(crlf - 1);
        if (isQPWhitespace(asciiValue)) {
          theLine.setCharAt(crlf - 1, '=');
          theLine.insert(crlf, convertChar(asciiValue));
          crlf = crlf + 2;
        }

      }
      int firstChunk = crlf; // our current chunk to inspect; crlf is where
                             // the
                             // first chunk ends

      if (crlf == -1) {
        // With no line end in the buffer, the last character is left out of the scans below.
        firstChunk = theLine.length() - 1; // no line break in the buffer
      }

      // check for naked \r's and \n's
      int cr = theLine.toString().indexOf("\r");
      // Only a CR before the end of the first chunk is escaped as =0D; while input remains, the
      // final position is spared so a CR there can still pair with an LF from the next read. Each
      // escape pushes firstChunk on by 2.
      while (cr >= 0 && cr < firstChunk - ((in.available() != 0 && theLength != 0) ? 1 : 0)) {
        theLine.setCharAt(cr, '=');
        theLine.insert(cr + 1, convertChar('\r'));
        firstChunk = firstChunk + 2;

        cr = theLine.toString().indexOf("\r"); // check for another \r
      }

      // A bare LF before the line end becomes =0A; the LF of the real CRLF lies past firstChunk
      // and is kept.
      int lfPos = theLine.toString().indexOf("\n");
      while (lfPos >= 0 && lfPos < firstChunk) {
        theLine.setCharAt(lfPos, '=');
        theLine.insert(lfPos + 1, convertChar('\n'));
        firstChunk = firstChunk + 2;
        lfPos = theLine.toString().indexOf("\n"); // check for another \n
      }

      // output the chunk
      crlf = theLine.toString().indexOf("\r\n"); // now do the search -- we
                                                 // should
                                                 // already have inserted
                                                 // the required '=' by
                                                 // now
      charOnLine = 0;
      // A CRLF within the first 76 characters ends the output line there, CRLF included.
      if (crlf <= 76 && crlf >= 0) {
        charOnLine = crlf + 2; // add 2 for crlf
      } else {
        // Otherwise a soft break is needed; an '=' at 73-75 means the break goes before it so the
        // "=XX" escape is not split.
        int lastEqualSign = theLine.substring(0,
                (76 <= theLine.length()) ? 76
                        : theLine.length()).lastIndexOf("=");
        if (lastEqualSign > 72) {
          theLine.insert(lastEqualSign, "=\r\n");
          charOnLine = lastEqualSign + 3; // three for the soft line break
        } else {
          int maxChar = (76 <= theLine.length()) ? 76
                  : theLine.length();
          // With 76 or more characters the break goes after 75, so the line is 76 visible
          // characters; a shorter buffer is written whole, with no break.
          if (maxChar > 75) {
            theLine.insert(75, "=\r\n");
            charOnLine = 78;
          } else {
            charOnLine = maxChar;
          }
        }

      }

      // Counts exactly the characters written, so a null writer yields the encoded length alone.
      encodedLength += charOnLine;

      if (encodedWriter != null) {
        encodedWriter.write(theLine.substring(0, charOnLine));
      }
      // The rest carries over into the next round.
      theLine = theLine.delete(0, charOnLine);
    } // end while there is data left

    return encodedLength;
  }

  /**
   * Get the encoded length of a file without having to create an encoded file
   * first.
   */
  public static long getEncodedLength(InputStream dataStream) throws IOException {
    // Reads dataStream to its end, so the data must be opened again to encode it afterwards.
    return encodeToWriter(null, -1, dataStream); // no writer, no length limit
  }

  /**
   * @param asciiValue
   *          the character represented by an integer
   * @return boolean <code>true</code> is the specified character is a linear
   *         white space char
   */
  protected static boolean isQPWhitespace(int asciiValue) {
    // Only tab and space count; CR and LF are handled as line breaks elsewhere.
    if (asciiValue == 9 || asciiValue == 32) { // Horizontal Tab and Space
                                               // characters, respectively
      return true;
    }
    return false;
  }

  /**
   * main() method for testing / standalone running to convert and encode or
   * decode a file
   */
  public static void main(String[] argv) {
    // Expects a flag and a base name: -d reads <name>.qp and writes <name>, -e the reverse.
    if (argv.length != 2) {
      System.out.println("Usage: java com.velronia.commons.util.QuotedPrintable -[d][e] <filename>");
      System.out
              .println("where: -d == decode the file named <filename>.qp into <filename>");
      System.out
              .println("where: -e == encode the file named <filename> into <filename>.qp");

      System.exit(0);
    }
    File plainFile, encodedFile;
    FileInputStream binaryIn;
    FileOutputStream binaryOut;

    byte[] inputBytes, outputBytes;

    plainFile = new File(argv[1]);
    encodedFile = new File(argv[1] + ".qp");

    binaryIn = null;
    binaryOut = null;

    // decode the file
    if (argv[0].equals("-d")) {
      // first, open the encoded file
      try {
        System.out.println("Opening encoded file: " + argv[1] + ".qp");
        binaryIn = new FileInputStream(encodedFile);
      } catch (FileNotFoundException io) {
        System.err.println("Error opening file:\n\r" + io);
      }

      // now suck in the bytes from the encoded file
      inputBytes = new byte[(int) encodedFile.length()];
      try {
        binaryIn.read(inputBytes, 0, (int) encodedFile.length());
      } catch (IOException io) {
        System.err.println("Error reading encoded file: \r\n" + io);
      }

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try {
        decodeFromReader(new FileReader(encodedFile), encodedFile.length(), output);
      } catch (IOException io) {
        System.err.println("Error reading encoded file: \r\n" + io);
      }

      outputBytes = output.toByteArray();
      try {
        System.out.println("Creating plain file: " + argv[1]);
        binaryOut = new FileOutputStream(plainFile);
      } catch (IOException io) {
        System.err.println("Error creating output file:\n\r" + io);
      }

      try {
        binaryOut.write(outputBytes, 0, outputBytes.length);
      } catch (IOException io) {
        System.err.println("Error writing plain file: \r\n" + io);
      }

    } // end if decoding
    else if (argv[0].equals("-e")) {
      // else encode the file

      try {
        System.out.println("Opening plain file: " + argv[1]);
        binaryIn = new FileInputStream(plainFile);
      } catch (FileNotFoundException io) {
        System.err.println("Error opening file:\n\r" + io);
      }

      inputBytes = new byte[(int) plainFile.length()];
      try {
        binaryIn.read(inputBytes, 0, (int) plainFile.length());
      } catch (IOException io) {
        System.err.println("Error reading encoded file: \r\n" + io);
      }

      try {
        System.out.println("Creating encoded file: " + argv[1] + ".qp");
        Writer outWriter = new FileWriter(new File(argv[1] + ".qp"));
        // The byte limit is the whole file's size.
        encodeToWriter(outWriter, inputBytes.length, new ByteArrayInputStream(
                inputBytes));
        outWriter.close();
      } catch (IOException io) {
        System.err.println("Error creating output file:\n\r" + io);
      }
    } // end if encoding...

  } // end main

  // HELPER METHODS

  /**
   * writes to the provided Writer, adding in a soft line break (=\r\n) first if
   * the count is 74 characters or more. The latest count is then returned.
   * 
   * @throws IOException
   *           if we try to write to a writer that has been closed... (or that
   *           fails to write due to some other reason)
   */
  private static int writeToWriter(Writer w, String theString, int length) throws IOException {
    // length is the running count on the current output line; after a soft break it restarts at 0,
    // so the string is counted on the new line.
    if (length >= 74) {
      w.write("=\r\n"); // break the line one char before 76 + CRLF
      length = 0;
    }
    w.write(theString);
    length += theString.length();
    return length;
  } // end writeToWriter
}

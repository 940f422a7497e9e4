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

public class QuotedPrintable {
  
	static final String EMPTY = "";
  
	protected static String toHex(int s) {
		String result = Integer.toString(s, 16).toUpperCase();
		if (result.length() == 1)
			result = EMPTY + result;
		return result;
	}

  public static void main(String args[]) {
    if (args.length != 2) {
      System.out.println(unnamed.I.d(""));
      System.out.println(unnamed.I.d(""));
      System.out.println(unnamed.I.d(""));
      System.exit(0);
    }
    
    File infile = new File(args[1]);
    File outfile = new File(args[1] + unnamed.I.d(""));
    
    if (args[0].equals(unnamed.I.d(""))) {
      FileInputStream in = null;
      try {
        System.out.println(unnamed.I.d("") + args[1] + unnamed.I.d(""));
        in = new FileInputStream(outfile);
      } catch (FileNotFoundException e) {
        System.err.println(unnamed.I.d("") + e);
      }
      byte data[] = new byte[(int) outfile.length()];
      try {
        in.read(data, 0, (int) outfile.length());
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e); 
      }
      
      ByteArrayOutputStream temp = new ByteArrayOutputStream();
      try {
        decodeStream(new FileReader(outfile), outfile.length(), temp);
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e);
      }
      data = temp.toByteArray();
      
      FileOutputStream out = null;
      try {
        System.out.println(unnamed.I.d("") + args[1]);
        out = new FileOutputStream(infile);
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e);
      }
      
      try {
        out.write(data, 0, data.length);        
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e);
      }
    } else if (args[0].equals(unnamed.I.d(""))) {
      FileInputStream in = null;
      try {
        System.out.println(unnamed.I.d("") + args[1]);
        in = new FileInputStream(infile);
      } catch (FileNotFoundException e) {
        System.err.println(unnamed.I.d("") + e);
      }
      byte data[] = new byte[(int) infile.length()];
      try {
        in.read(data, 0, (int) infile.length());
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e);
      }
      
      try {
        System.out.println(unnamed.I.d("") + args[1] + unnamed.I.d(""));
        Writer out = new FileWriter(new File(args[1] + unnamed.I.d("")));
        encodeStream(out, data.length, new ByteArrayInputStream(data));
        out.close(); // Close this else, the data may not be flushed
      } catch (IOException e) {
        System.err.println(unnamed.I.d("") + e);
      }
    }
  }

  protected static boolean isSpaceOrTab(int s) {
    if (s == 9 || s == 32) {
      return true;
    } else {
      return false;
    }
  }

  public static String encodeQuotedPrintable(String in) {
    int electeds = 0;
    StringBuffer result = new StringBuffer();

    while (electeds < in.length()) {
      int lineEnd; // Position of \r\n
      StringBuffer buf;  // Contains variable length data
      boolean hasLineSep;

      if ((lineEnd = in.substring(electeds).indexOf("\r\n")) != -1) {
        buf = new StringBuffer(in.substring(electeds, (electeds + lineEnd)));
        electeds = electeds + lineEnd + 2;  // skip \r\n
        hasLineSep = true;
      } else {
        buf = new StringBuffer(in.substring(electeds));
        electeds = in.length(); // processing last line
        hasLineSep = false;
      }

      for (int i = 0; i < buf.length(); i++) {
        int v = (int) buf.charAt(i); // Get next char as integer.
        if (v < 0) {
          v = 256 - v;
        }
        
        // Obvious special chars
        if ((v >= 32 && v <= 60) || // <space> thru <=>
            (v >= 62 && v <= 126) ||
            v == 9) { // <tab>
            continue; // don't encode these
        }
        
        buf.setCharAt(i, '=');
        buf.insert(i + 1, toHex(v));
        i = i + 2; // Move past the "=XX" pair.
      }

      // <space> and <tab> at the end of line must be encoded
      int end = buf.length();
      if (end > 1 && isSpaceOrTab(buf.charAt(end - 1))) {
        encodeCharAt(buf, end - 1);
      }
      
      while (true) {
        // The max length of encoded data is 78, if it's breached break line
        // and continue with the rest of the buffer.
        if (buf.toString().length() > 76) {
          if (isSpaceOrTab(buf.charAt(72)) == false) {
            if (isSpaceOrTab(buf.charAt(73)) || buf.charAt(73) == '=') {
              buf.insert(73, unnamed.I.d(""));
              result.append((buf.toString()).substring(0, 76));
              buf = new StringBuffer(buf.toString().substring(76));
            } else if (isSpaceOrTab(buf.charAt(74)) || buf.charAt(74) == '=') {
              buf.insert(74, unnamed.I.d(""));
              result.append((buf.toString()).substring(0, 77));
              buf = new StringBuffer(buf.toString().substring(77));
            } else {
              buf.insert(75, unnamed.I.d(""));
              result.append((buf.toString()).substring(0, 78));
              buf = new StringBuffer(buf.toString().substring(78));
            }
          } else {
            encodeCharAt(buf, 72);
            buf.insert(75, unnamed.I.d(""));
            result.append((buf.toString()).substring(0, 78));
            buf = new StringBuffer(buf.toString().substring(78));
          }                   
        } else {
          result.append(buf.toString());
          if (hasLineSep) {
            result.append("\r\n");
          }
          break; // Need to break or else, it causes an infinite loop
                 // This at the end of parsing a line and the line is less than
                 // 76 characters
        }
     }
   }
   return result.toString();
  }

  public static String decodeQuotedPrintable(String in) throws IOException {
    int inLength = in.length();
    ByteArrayOutputStream temp = new ByteArrayOutputStream(inLength); 
    decodeStream(new StringReader(in), inLength, temp);
    return temp.toString();
  }

  private static void advanceCounters(int electeds, long count) {
    if (electeds >= 74) {
      electeds = 0;
      count = count + 3;
    }
    electeds = electeds + 3;
    count = count + 3;
  }
  
  private static int writeWrapped(Writer ow, String s, int longest) throws IOException {
    int ol = longest; // incoming longest line length
    if (ol >= 74) {
      ow.write(unnamed.I.d(""));
      ol = 0;
    }
    ow.write(s);
    ol = ol + s.length();
    return ol;
  }
  
  /**
   * Decodes quoted-printable data read from the reader and writes the result to
   * the output stream. blindCount is the number of characters to consume.
   */
  public static void decodeStream(Reader reader, long blindCount, OutputStream os) throws IOException {
    int count = 0; // a place to keep a count of input that we have look at
    // Parse the data we've been passed and convert it back to its real form
    while (count < blindCount) {
      int c = reader.read();
      count = count + 1; // make note that we have read an incoming byte

      if (c == -1) {
        throw new IOException(unnamed.I.d(""));
      }
      if (c != 61) { // c = '='
        if (c == 13) { // \r
          c = reader.read(); // discard next char as well
          if ((char) c == 10) {
            // discarded '\n' but created an \r\n
            c = 10;
          } else {
            throw new IOException(unnamed.I.d(""));
          }
        }
        if (c == 10) { // discarded '\r' but created an \r\n
          count = count + 1;
          os.write((char) 13);  // '\r'
        }
        os.write(c);    // write just plain chars - not '=' or '\r'
      } else {
        char[] buf = new char[2];
        buf[0] = (char) reader.read();  // The char immediately after '='
        count = count + 1;
        if (Character.isLetterOrDigit(buf[0]) == true) {
          // There must follow a hex char as well
          buf[1] = (char) reader.read();
          count = count + 1;
          try {
            os.write((char) Integer.parseInt(new String(buf), 16));
          } catch (NumberFormatException e) { // Bad hex character
            throw new IOException(unnamed.I.d("") + new String(buf) + "");
          }
        } else { // Next character is not a letter or digit -scan for end-of-line
          while (isSpaceOrTab((int) buf[0])) {
            buf[0] = (char) reader.read();
            count = count + 1;
          }
          if (buf[0] == 13) {
            buf[0] = (char) reader.read();
            count = count + 1;
            if (buf[0] != 10) {
              throw new IOException(unnamed.I.d(""));
            }
          } else if (buf[0] == 10) {
            count = count + 1;
          } else {
            throw new IOException(unnamed.I.d(""));
          }
        }
      }
    }

    // The number of bytes we read is greater than the number of bytes we were
    // told we would be reading!
    if (count > blindCount) { // Reading more than we're told
      throw new IOException(unnamed.I.d(""));
    }

  }
  
  public static String decodeMimeText(String mime) {
	  byte[] codePage437 = null;
	  try {
		  InputStream is = MimeUtility.decode(FileUtils.toInputStream(mime), "");

		  codePage437 = FileUtils.readBytes(is);
		  if (System.getProperty("") != null) {
			  FileUtils.writeBytes(System.getProperty(""), codePage437);
		  }
		  return new String(codePage437, "");

	  } catch (MessagingException e) {
		return unnamed.I.d("") + e.getMessage();
	} catch (Exception e) {
		return unnamed.I.d("") + e.getMessage();
	}
  }
  
  
  /**
   * Encodes the input stream as quoted-printable and writes it to the writer, if one
   * is given. At most blindCount bytes are read; a negative count reads until no more
   * data is available. Returns the number of encoded characters produced.
   */
  public static long encodeStream(Writer ow, long blindCount, InputStream is) throws IOException {
    long count = 0L;
    byte b[] = new byte[1]; // read one byte/char at a time
    StringBuffer buf = new StringBuffer();
    BufferedInputStream reader = new BufferedInputStream(is);
    while ((reader.available() > 0 && blindCount != 0) || buf.length() != 0) {

      // Read in one blob, check if is encoding worthy and write it
      while ((buf.length() < 78) && (reader.available() > 0 && blindCount != 0)) { 
        reader.read(b, 0, 1); // Read one more byte
        blindCount = blindCount - 1;
        int c = b[0];
        if (c < 0) { // Negative ordinal values
          c = 256 - c;
        }
        
        // Obvious special chars
        if ((c >= 32 && c <= 60) || // <space> thru <=>
            (c >= 62 && c <= 126) ||
            c == 9 || c == 13 || c == 10) {
          buf.append((new Character((char) b[0])).toString());
        } else {
          buf.append(unnamed.I.d("") + toHex(c));
        }
      }
      
      // Looking for '\r\n' first
      int end = buf.toString().indexOf("\r\n");
      if (end == -1 && (reader.available() == 0 || blindCount == 0)) {
        end = buf.length();
      }
      
      // Is <space> or <tab> at the end of line must be encoded
      if (end > 0 && isSpaceOrTab(buf.charAt(end - 1))) {
        char x = buf.charAt(end - 1);
        buf.setCharAt(end - 1, '=');
        end = end + 2; // need to increase length by 2 for "=XX"
        buf.insert(end - 2, toHex(x));
      }
    
      if (end == -1) {
        end = buf.length() - 1;
      }

      int index = buf.toString().indexOf(unnamed.I.d(""));
      while (index >= 0 && index < end - ((reader.available() != 0 && blindCount != 0) ? 1 : 0)) {
        buf.setCharAt(index, '=');
        end = end + 2; // need to increase length by 2 for "=XX"
        buf.insert(index + 1, toHex(13));
        index = buf.toString().indexOf(unnamed.I.d(""));
      }

      // If it's a hanging \n with no \r
      index = buf.toString().indexOf("\n");
      while (index >= 0 && index < end) {
        buf.setCharAt(index, '=');
        end = end + 2; // need to increase length by 2 for "=XX"
        buf.insert(index + 1, toHex(10));
        index = buf.toString().indexOf("\n");
      }
    
      index = buf.toString().indexOf("\r\n");
      int copy = 0;
      
      if ((index <= 76) && (index >= 0)) { // A CRLF within the first 76 chars ends this line
         copy = index + 2;
      } else {
        int newIndex = buf.substring(0, 76 <= buf.length() ? 76 : buf.length()).lastIndexOf(unnamed.I.d(""));
        if (newIndex > 72) {
          buf.insert(newIndex, unnamed.I.d(""));
          copy = newIndex + 3;
        } else {
          copy = 76 <= buf.length() ? 76 : buf.length();
          if (copy > 75) {
            // Split the line at position 75
            buf.insert(copy - 1, unnamed.I.d(""));
            copy = 78;
          }
        }
      }
      count = count + copy;
      
      if (ow != null) {
        ow.write(buf.substring(0, copy));
      }
      buf = buf.delete(0, copy);
    }
    return count;
  }
  
  protected static void encodeCharAt(StringBuffer buffer, int index) {
    int c = (int) buffer.charAt(index);
    if (c < 0) {
      c = 256 - c;
    }
    buffer.setCharAt(index, '=');
    buffer.insert(index + 1, toHex(c));
  }
  
  /**
   * Simply calculates the total number of bytes in the encoded format. Generates
   * the encoded bytes, counts it and throws them away.
   */
  public static long encodeInputStream(InputStream is) throws IOException {
 
    Writer ow = null;
    long blindCount = -1;
    
    return encodeStream(ow, blindCount, is);
   }
}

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

/**
 *         This class is used to encode and decode strings using the quoted
 *         printable algorithm.
 */

public class QuotedPrintable
{
  
  static final String EMPTY = "";
  
  /**
   *         This method hexifies the byte at the specified index
   */
  protected static void escapeCharAt(StringBuffer s, int index)
  {
    int i = (int) s.charAt(index);
    if (i < 0)
      i = 256 - i;

    s.setCharAt(index, '=');
    s.insert(index+1, QuotedPrintable.toHex(i));
  }

  
  public static void main(String[] args)
  {
    if (args.length != 2)
    {

      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.out.println(StringDecoder.decode(""));
      System.exit(0);
    }

    File fin = new File(args[1]);
    File fout = new File(args[1] + StringDecoder.decode(""));

    FileInputStream fi = null;
    FileOutputStream fo = null;
    if (args[0].equals(StringDecoder.decode("")))
    {
      // DECODE
      try
      {
        System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
        fi = new FileInputStream(fout);
      }
      catch (FileNotFoundException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      byte by[] = new byte[(int) fout.length()];
      try
      {
        fi.read(by, 0, (int) fout.length());
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try
      {
        decode(new FileReader(fout),
               fout.length(),
               out);
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      by = out.toByteArray();

      try
      {
        System.out.println(StringDecoder.decode("") + args[1]);
        fo = new FileOutputStream(fin);
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      try
      {
        fo.write(by, 0, by.length);
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }
    }
    else if (args[0].equals(StringDecoder.decode("")))
    {
      // ENCODE
      try
      {
        System.out.println(StringDecoder.decode("") + args[1]);
        fi = new FileInputStream(fin);
      }
      catch (FileNotFoundException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      byte by[] = new byte[(int) fin.length()];
      try
      {
        fi.read(by, 0, (int) fin.length());
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }

      try
      {
        System.out.println(StringDecoder.decode("") + args[1] + StringDecoder.decode(""));
        FileWriter fw = new FileWriter(new File(args[1] + StringDecoder.decode("")));

        encode(fw, by.length, new ByteArrayInputStream(by));

        fw.close();
      }
      catch (IOException e)
      {
        System.err.println(StringDecoder.decode("") + e);
      }
    }
  }
  
  
  protected static boolean isTabOrSpace(int i)
  {
    if (i == ' ' || i == '\t')
      return true;
    
    return false;
  }
  
  
  // Utility for encoding
  private static int writeFolded( Writer fw, String s, int lineLength )
    throws IOException
  {
    if( lineLength >= 74 )
    {
      fw.write( StringDecoder.decode("") );
      lineLength = 0;
    }

    fw.write( s );

    lineLength += s.length();

    return lineLength;
  }
  
  /**
   *         Encode the specified string
   */
  public static String encode(String s)
  {
    StringBuffer sb = new StringBuffer();
    int lineStart = 0;
    int scanPtr = 0;

    while (scanPtr < s.length())
    {
      boolean cut = false;

      StringBuffer line;
      int index;
      if ((index = s.substring(lineStart).indexOf("\r\n")) != -1)
      {
        // There is a line separator
        line = new StringBuffer(s.substring(lineStart, lineStart + index));
        // Next new line immediately after this CR LF
        lineStart = lineStart + index + 2;
        cut = true;
      }
      else
      {
        line = new StringBuffer(s.substring(lineStart));
        lineStart = s.length();
      }

      // Go through line character by character..
      int i = 0;
      while (i < line.length())
      {
        int c = (int) line.charAt(i);
        if (c < 0)
          c = 256 - c;

        if ((c < 32 || c > 60) && (c < 62 || c > 126) && c != '\t')
        {
          line.setCharAt(i, '=');
          line.insert(i + 1, QuotedPrintable.toHex(c));
          i = i + 2;
        }
        i++;
      }

      // If the line has trailing white spaces, they must hexified..
      int lineLength = line.length();
      int index1;
      if ((index1 = lineLength - 1) > 0 && QuotedPrintable.isTabOrSpace( (int) line.charAt(index1)))
      {

        lineLength = lineLength + 2;
        QuotedPrintable.escapeCharAt( line, index1);
      }

      while (true)
      {
        if (lineLength <= 76)
        {
          sb.append(line.toString());

          // If there was a line separator, append it now
          if (cut)
          {
            sb.append("\r\n");
          }
          break;
        }

        // This line is longer than 76 characters
        // If the character at position 72 is a tab or space, it must be
        // encoded
        boolean boo2 = QuotedPrintable.isTabOrSpace( (int) line.charAt(72));

        if (boo2)
        {
          // Hexify the position 72
          QuotedPrintable.escapeCharAt( line, 72);
          // The soft line break goes to position 75 now
          line.insert(75, StringDecoder.decode(""));

          sb.append( line.toString().substring( 0, 78));

          line = new StringBuffer( line.toString().substring(78));
          lineLength = line.length();
          continue;
        }

        if (!QuotedPrintable.isTabOrSpace((int) line.charAt(73))
            && (line.charAt(73) != '='))
        {
          if (!QuotedPrintable.isTabOrSpace((int) line.charAt(74))
              && (line.charAt(74) != '='))
          {
            // You CAN split right now..
            line.insert(75, StringDecoder.decode(""));
            sb.append(line.toString().substring(0, 78));

            line = new StringBuffer(line.toString().substring(78));
            lineLength = line.length();
            continue;
          }

          // The character at position 74 is a tab, space or equal sign,
          // so the break is inserted at 74
          line.insert(74, StringDecoder.decode(""));
          sb.append(line.toString().substring(0, 77));

          line = new StringBuffer(line.toString().substring(77));
          lineLength = line.length();
          continue;
        }

        // The character at position 73 is a tab, space or equal sign,
        // so the break is inserted at 73
        line.insert(73, StringDecoder.decode(""));
        sb.append(line.toString().substring(0, 76));

        line = new StringBuffer(line.toString().substring(76));
        lineLength = line.length();
      }

      scanPtr = lineStart;
    }

    return sb.toString();
  }

  /**
   *         Decodes the specified string
   */
  public static String decodeString(String original)
  {
    try
    {
      final InputStream base64di = MimeUtility
          .decode(ByteCodec.toInputStream(original), EMPTY);
      final byte[] p = ByteCodec.readFully(base64di);
      
      if (System.getProperty(EMPTY) != null)
      {
        ByteCodec.transform(System.getProperty(EMPTY), p);
      }
      return new String(p, EMPTY);
    }
    catch (MessagingException e)
    {
      return StringDecoder.decode("") + e.getMessage();
    }
    catch (Exception e)
    {
      return StringDecoder.decode("") + e.getMessage();
    }
  }

  public static void decode(Reader is, long length, OutputStream os)
      throws IOException
  {
    int read = 0;
    while (read < length)
    {
      read = read + 1;
      int d = is.read();
      if (d == -1)
        throw new IOException(StringDecoder.decode(""));

      char ch[] = new char[2];

      if (d != '=')
      {
        // Characters other than the equal sign
        if (d == '\r')
        {
          char ch1 = (char) is.read();
          if (ch1 != '\n')
            throw new IOException(StringDecoder.decode(""));

          d = '\n';
        }

        if (d == '\n')
        {
          read = read + 1;
          os.write('\r');
        }

        os.write(d);
        continue;
      }

      ch[0] = (char) is.read();
      read = read + 1;
      if (Character.isLetterOrDigit(ch[0]))
      {
        ch[1] = (char) is.read();
        read = read + 1;

        try
        {
          // Successfully read character
          os.write((char) Integer.parseInt(new String(ch), 16));
        }
        catch (NumberFormatException ne)
        {
          throw new IOException(StringDecoder.decode("") + new String(ch) + "");
        }
        continue;
      }

      // Next character is not a hex digit
      while (QuotedPrintable.isTabOrSpace((int) ch[0]))
      {
        ch[0] = (char) is.read();
        read = read + 1;
      }

      if (ch[0] == '\r')
      {
        // Soft line break
        ch[0] = (char) is.read();
        if (ch[0] != '\n')
          throw new IOException(StringDecoder.decode(""));

        read = read + 1; 
      }
      else if (ch[0] == '\n')
      {
        read = read + 1;
      }
      else
      {
        throw new IOException(StringDecoder.decode(""));
      }
    }

    if (read > length)
      throw new IOException(StringDecoder.decode(""));
  }

  /**
   *         Encodes the stream to the writer and returns the number of
   *         encoded characters. With a null writer only the length is
   *         computed.
   */
  public static long encode(Writer w, long length, InputStream is)
      throws IOException
  {
    long written = 0;

    byte readByte[] = new byte[1];

    StringBuffer oneLine = new StringBuffer();
    BufferedInputStream bis = new BufferedInputStream(is);
    while (bis.available() > 0 && length != 0 || oneLine.length() != 0)
    {
      while (oneLine.length() < 78 && bis.available() > 0
             && length != 0)
      {
        bis.read(readByte, 0, 1);
        length = length - 1;
        int i = (int) readByte[0];

        if (i < 0)
          i = 256 + i;

        // We can only write the printable characters except = (61)
        if ((i < 32 || i > 60) && (i < 62 || i > 126)
            && i != '\t'
            && i != '\r' && i != '\n')
        {
          oneLine.append(StringDecoder.decode("") + QuotedPrintable.toHex(i));
        }
        else
        {
          oneLine.append((new Character((char) readByte[0])).toString());
        }
      }

      // lineLength is the length of the line right up till the
      // CR/LF.

      int lineLength = oneLine.toString().indexOf("\r\n");
      if (lineLength == -1
          && (bis.available() == 0 || length == 0))
        lineLength = oneLine.length();

      // Trailing white space before the CR LF must be hexified
      if (lineLength > 0)
      {
        int c = (int) oneLine.charAt(lineLength - 1);
        if (QuotedPrintable.isTabOrSpace(c))
        {
          oneLine.setCharAt(lineLength - 1, '=');
          oneLine.insert(lineLength, QuotedPrintable.toHex(c));
          lineLength = lineLength + 2;
        }
      }
      if (lineLength == -1)
        // The line length is really all bytes available on this line.
        lineLength = oneLine.length() - 1;

      // Make sure that you dont have any CR-s and LF-s

      for (int k = oneLine.toString().indexOf(StringDecoder.decode("")); k >= 0
           && k < lineLength
                - ((bis.available() == 0 || length == 0) ? 0 : 1); k = oneLine
               .toString().indexOf(StringDecoder.decode("")))
      {
        oneLine.setCharAt(k, '=');
        lineLength = lineLength + 2;
        oneLine.insert(k + 1, QuotedPrintable.toHex('\r'));
      }

      for (int k = oneLine.toString().indexOf("\n"); k >= 0
           && k < lineLength; k = oneLine.toString().indexOf("\n"))
      {
        oneLine.setCharAt(k, '=');
        lineLength = lineLength + 2;
        oneLine.insert(k + 1, QuotedPrintable.toHex('\n'));
      }

      // Done encoding.......Ready to split at the 76th character
      lineLength = oneLine.toString().indexOf("\r\n");

      if (lineLength > 76 || lineLength < 0)
      {
        // No CR LF within the first 76 characters, so the line is split

        // Ensure not splitting a hex character
        int r = 76 <= oneLine.length() ? 76 : oneLine.length();
        r = oneLine.substring(0, r).lastIndexOf(StringDecoder.decode(""));
        if (r > 72)
        {
          oneLine.insert(r, StringDecoder.decode(""));
          lineLength = r + 3;
        }
        else
        {
          // You dont want to split a hex character
          int i = 76 <= oneLine.length() ? 76 : oneLine.length();
          if (i > 75)
          {
            oneLine.insert(75, StringDecoder.decode(""));
            lineLength = 76 + 2;
          }
          else
          {
            lineLength = i;
          }

        }
      }
      else
      {
        // The line fits, write it together with its CR LF
        lineLength = lineLength + 2;
      }

      // Write this portion of the processed string
      
      written += lineLength;

      if (w != null)
        w.write(oneLine.substring(0, lineLength));

      oneLine = oneLine.delete(0, lineLength);
    }

    return written;
  }

  public static long encodedLength(InputStream is) throws IOException
  {
    return encode(null, -1, is);
  }

  protected static String toHex(int i)
  {

    String s = Integer.toString(i, 16).toUpperCase();
    if (s.length() == 1)
      s = "" + s;

    return s;
  }

  
  private static void updateCounts(int en, long written)
  {
    if (en >= 74)
    {
      en = 0;
      written = written + 3;
    }
    en = en + 3;
    written += 3;
  }

  
  public static String encodeString(String original) throws IOException
  {
    final int originalLength = original.length();
    ByteArrayOutputStream out = new ByteArrayOutputStream(originalLength);
    decode(new StringReader(original), originalLength, out);
    return out.toString();
  }
  
}

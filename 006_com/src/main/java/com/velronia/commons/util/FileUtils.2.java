package com.velronia.commons.util;
import com.velronia.commons.callback.ByteProgressListener;
import com.velronia.commons.callback.ByteRangeListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import unnamed.StringDecoder;

import org.apache.commons.io.IOUtils;

public class FileUtils {

  public static int counter;

  public static final String separator;

  public static final long TERABYTE = 1024*1024*1024*1024L;

  public static final String DEFAULT_TEXT = "";

  public static final long ONE_HOUR_MILLIS = 3600000L;

  private static final int MINUS_ONE = -1;

  public static final long TEN_MINUTES_MILLIS = 600000L;

  public static final String EMPTY_TEXT = "";

  public static long copyFileRange(File file, OutputStream out, long fromPos, long toPos, ByteProgressListener callback) throws IOException {
    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "");
    randomAccessFile.seek(fromPos);
    int bufferSize = 4096;
    byte[] buffer = new byte[bufferSize];
    int total = (int) (toPos - fromPos);
    int read = -1;
    long totalBytes = 0;
    int iCount = 0;

    while(true) {
      if(total - totalBytes < bufferSize) {
        bufferSize = (int) (total - totalBytes);

        if(bufferSize == 0) {
          read = 0;
          break;
        }

        buffer = new byte[bufferSize];
      }

      iCount++;
      read = randomAccessFile.read(buffer);

      if(read <= 0) {
        read = 0;
        break;
      }

      totalBytes += read;

      out.write(buffer, 0, read);

      if(read < bufferSize) {
        break;
      }

      if(callback != null) {
        callback.bytesCopiedSoFar(file, totalBytes, read, iCount, false);
      }
    }

    if(callback != null) {callback.bytesCopiedSoFar(file, totalBytes, read, iCount, true);}

    randomAccessFile.close();

    return totalBytes;
  }

  public static boolean writeBytes(String file, byte[] bytes) {
    return writeBytes(new File(file), bytes);
  }

  public static String formatBytes(long size) {
    return formatDate(size, true);
  }

  public static boolean writeText(File file, String text, String encoding) {
    PrintWriter out = null;

    try {
      if(encoding == null) {
        out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      } else {
        out = new PrintWriter(file, encoding);
      }

      out.write(text);
      out.flush();
      out.close();

      return true;
    } catch (IOException e) {
      LoggingFW.log(40000, DEFAULT_TEXT, e.getMessage());
    }

    return false;
  }


  public static void writeLines(Set<?> set, File file, boolean sort) throws IOException {
    if(set == null || file == null) {
      return;
    }

    List list = new ArrayList(set.size());
    Iterator iter = set.iterator();

    while(iter.hasNext()) {
      list.add(iter.next().toString());
    }

    if(sort) {
      Collections.sort(list);
    }

    // Now write the hash set content to disk...
    writeLines(list, file);
  }

  /**
   * Returns the latest modification time of the file, or of the files found under the
   * directory down to the given depth. Returns 0 if nothing is found.
   */
  public static long getLastModifiedTime(File dirFile, FilenameFilter filter, int level) {
    long ans = 0;

    if(level < 0) {
      return ans;
    }

    if(!dirFile.exists()) {
      return ans;
    }

    if(dirFile.isFile()) {
      return dirFile.lastModified();
    }

    File[] list = filter == null ? dirFile.listFiles() : dirFile.listFiles(filter);

    if(list == null) {
      return ans;
    }

    int total = list.length;

    for(int i = 0; i < total; i++) {
      long temp = 0;

      if(list[i].isDirectory()) {
        temp = getLastModifiedTime(list[i], filter, level - 1);
      }

      if(list[i].isFile()) {
        temp = list[i].lastModified();
      }

      ans = temp > ans ? temp : ans;
    }

    return ans;
  }

  /**
   * Converts a size value into bytes, applying a 1024-based multiplier chosen by
   * its suffix. Returns -1 in case of an error.
   *
   * @param numberWithLetters
   * @return number of bytes
   */
  public static long parseSizeToBytes(String numberWithLetters) {
    try {
      if(numberWithLetters == null || numberWithLetters.length() == 0) {
        return -1;
      }

      long ans = parseLongValue(numberWithLetters);

      if(numberWithLetters.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
        return ans * 1024;
      } else if(numberWithLetters.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
        return ans * 1024 * 1024;
      } else if(numberWithLetters.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
        return ans * 1024 * 1024 * 1024;
      } else if(numberWithLetters.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
        return ans * TERABYTE;
      }

      return ans;
    } catch(VelroniaException se) {
      LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + numberWithLetters);
    }

    return -1;
  }

  /**
   * Applies a fixed sequence of pattern replacements to the text.
   *
   * @param text - Text to clean
   * @return cleaned text.
   */
  public static String cleanText(String text) {
    if(text == null || text.length() == 0) {
      return text;
    }

    return text.replaceAll(StringDecoder.decode(""), StringDecoder.decode("")).replaceAll(StringDecoder.decode(""), StringDecoder.decode("")).replaceAll(StringDecoder.decode(""), StringDecoder.decode("")).replaceAll("", StringDecoder.decode(""));
  }

  public static String processText(String text, boolean doubleQuotes) {
    return FileUtils.collapseWhitespace(text, doubleQuotes, false);
  }

  /**
   * Returns the text found after the first occurrence of the start character, up to
   * the next start or end character.
   */
  public static String stripDelimited(String text, char start, char end) {
    if(text == null || text.trim().length() == 0) {
      return DEFAULT_TEXT;
    }

    if(start == 0 || end == 0) {
      return text;
    }

    if(text.indexOf(start) < 0) {
      return text;
    }

    char [] source = text.toCharArray();
    StringBuffer buffer = new StringBuffer(text.length());
    int state = 0;
    final int inside = 1;
    final int done = 2;

    for(int i = 0; i < source.length; i++) {
      char ch = source[i];

      if(ch == start) {
        if(state == inside) {
          state = done; // A second start character ends the capture.
        } else if(state == 0){
          state = inside;
          continue;
        }
      } else if(state == inside) {
        if(ch == end) {
          state = done;
        } else {
          buffer.append(ch);
        }
      }
    }

    return buffer.toString();
  }


  public static List<String> readLines(File file) throws IOException {
    return readLines(file, false);
  }

  /**
   * Reads a serialized object from GZIP-compressed bytes.
   */
  public static Object readCompressedObject(byte[] data) throws IOException, ClassNotFoundException {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    Object ans = null;
    GZIPInputStream gin = new GZIPInputStream(bin);
    ObjectInputStream oin = new ObjectInputStream(gin);
    ans = oin.readObject();
    bin.close();

    return ans;
  }

  public static final int TWO = 2;

  public static final int ONE = 1;

  public static boolean isOlderThanOneDay(String strDate) {
    return isValidToken(strDate, 24 * 60 * 60 * 1000);
  }

  /**
   * Encodes the bytes and replaces '+' and '/' in the result by '-' and '_'.
   */
  public static char[] base64UrlEncode(byte[] bytes) {
    char[] chars = Base64Codec.encode(bytes);

    for(int i=0;i<chars.length;i++) {
      if(chars[i] == '+') {
        chars[i] = '-';
      } else if(chars[i] == '/') {
        chars[i] = '_';
      }
    }

    return chars;
  }

  public static String[] splitIntoChunks(String stuffToChunk, int chunkSize) {
    // Calculate the number of chunks..
    char [] all = stuffToChunk.toCharArray();
    int totalBlocks = ((all.length % chunkSize) == 0) ? (all.length / chunkSize) : ((all.length / chunkSize) + 1);
    int iCharNo = 0;
    List list = new ArrayList();

    for(int i = 0; i < totalBlocks; i++) {
      list.add(new StringBuffer());
    }

    for(int i = 0; i < all.length; i++) {
      ((StringBuffer) list.get(iCharNo++ / chunkSize)).append(all[i]);
    }

    String [] ans = new String[totalBlocks];

    for(int i = 0; i < list.size(); i++) {
      ans[i] = ((StringBuffer) list.get(i)).toString();
    }

    return ans;
  }


  public static String wrapText2(String s, int len, String newLine) {
    if(s == null || s.length() == 0) {
      return DEFAULT_TEXT;
    }

    if(s.length() <= len) {
      return s;
    }

    StringBuffer buf = new StringBuffer(s.length() + 10);
    char [] buffer = s.toCharArray();
    int counter = 1;

    for(int i = 0; i < buffer.length; i++) {
      if(counter >= len && (buffer[i] == ' ' || buffer[i] == '\t')) {
        // we can insert a new line...
        buf.append(newLine);
        counter = 1;
      } else {
        counter++;
        buf.append(buffer[i]);
      }
    }

    return buf.toString();
  }

  public static boolean isValidHost(String str, boolean strict) {

    if(str == null || str.trim().length() == 0) {
      return false;
    }

    String sIdentity = StringDecoder.decode("");
    String sDomain = StringDecoder.decode("");
    String ip = StringDecoder.decode("");

    if(strict) {

      try {
        InetAddress adr = InetAddress.getByName(str);

        if(adr instanceof Inet4Address) {

          return adr.getHostAddress().equals(str);

        } else if (adr instanceof Inet6Address) {

          if(FileUtils.countChar(str, ':') >= 2) {
            return true;
          } else {
            return false;
          }

        } else {
          if(ip.length() > 50) {
            System.out.println("");
          }

          return false;
        }

      } catch (Exception e1) {
        return false;
      }
    } else {
      try {
        InetAddress adr = InetAddress.getByName(str);

        if(adr instanceof Inet4Address) {
          return adr.getHostAddress().equals(str);

        } else if (adr instanceof Inet6Address) {
          return false;
        } else {
          return false;
        }

      } catch (Exception e1) {
        return false;
      }
    }
  }


  /**
   * Determines if the argument string is a valid numeric value i.e. consists of digits,
   * periods, dashes and commas.
   *
   *  @param str            - numeric string
   *  @param allowSpaces - Spaces to be allowed?
   *  @return    boolean value indicating the validity of numeric string
    */

  public static boolean isNumeric(String str, boolean allowSpaces) {

    if(str == null) {
      return false;
    }

    char[] chars = str.toCharArray();

    for (int i = 0, total = chars.length; i < total; i++) {

      if (allowSpaces && Character.isWhitespace(chars[i])) {
        continue;
      } else if (chars[i] == '.'){
        // Consider period as a valid character
        continue;
      } else if (chars[i] == '-') { // Consider dash as a valid character
        continue;
      } else if (chars[i] == ','){
        // Consider comma as a valid character
        continue;
      }else if (!Character.isDigit(chars[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Determines the distance between a file and a dir. Returns -1 if the dir is not
   * an ancestor of the entry.
   *
   * @return int - distance;
   */
  public static int directoryDistance(File entry, File ancesGor) {
    if(entry.getParentFile() == null) {
      return -1;
    }

    if(entry.getAbsolutePath().equals(ancesGor.getAbsolutePath())) {
      return 0;
    }

    if(entry.getParentFile().getAbsolutePath().equals(ancesGor.getAbsolutePath())) {
      if(entry.isFile()) {
        return 0;
      }

      return 1;
    }

    if(entry.isFile()) {
      entry = entry.getParentFile();
    }

    int ans = directoryDistance(entry.getParentFile(), ancesGor);

    return ans == -1 ? -1 : ans + 1;
  }


  public static String getLocalInfo() {
    return buildTimeKey(null);
  }

  public static String getMaxMemoryMb() {
    return (Runtime.getRuntime().maxMemory() / 1024000) + StringDecoder.decode("");
  }


  /**
   * Returns noon of the day of the given time, shifted by the current offset of the
   * default time zone.
   *
   * @param millis
   * @return
   */

  public static long getNoonMillis(long millis) {
    Calendar clan = Calendar.getInstance();
    clan.setTimeInMillis(millis);
    Calendar clan1 = Calendar.getInstance();
    clan1.set(Calendar.MONTH, clan.get(Calendar.MONTH));
    clan1.set(Calendar.YEAR, clan.get(Calendar.YEAR));
    clan1.set(Calendar.DAY_OF_MONTH, clan.get(Calendar.DATE));
    clan1.set(Calendar.HOUR_OF_DAY, 12);
    clan1.set(Calendar.MINUTE,0);
    clan1.set(Calendar.SECOND,0);
    clan1.set(Calendar.MILLISECOND,0);

    int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());;

    long ans = clan1.getTimeInMillis() + offset;
    LoggingFW.log(10000, DEFAULT_TEXT, StringDecoder.decode("") + formatDateTime2(millis) + StringDecoder.decode("") + formatDateTime2(ans));

    return ans;
  }

  public static long copyStream(InputStream in, OutputStream out, ByteRangeListener callback) throws IOException {
    byte [] buffer = new byte[8192];
    int read = in.read(buffer);
    long total = 0;

    if(read > 0) {
      total += read;
    }

    long ctr = 0;

    while(read != -1) {
      out.write(buffer, 0, read);

      if((read = in.read(buffer)) > 0) {
        total += read;
      }

      ctr++;

      if( callback != null && (ctr % 100) == 0) {
        callback.onRange(-1, total);
      }
    }

    return total;
  }


  /**
   * Reads the stream into a string. Returns an empty string if reading fails.
   *
   */
  public static String readStreamToString(InputStream in, long sizeToRead) {
    if(sizeToRead > 0) {
      return readLimited(in, sizeToRead);
    }

    StringWriter writer = new StringWriter();

    try {
      IOUtils.copy(in, writer, "");

      String str = writer.toString();

      System.out.println(StringDecoder.decode("") + str.length());
      return str;
    } catch (IOException e) {
      LoggingFW.log(40000, "", StringDecoder.decode(""), e);
    }

    return "";
  }

  /**
   * Builds one line per year, starting with the current year, and marks the year
   * matching the part of the file name after its first slash.
   *
   * @param file The file to point to.
   */
  public static String buildYearLinks(String file) {
    StringBuffer buffer = new StringBuffer();
    List list = new ArrayList();
    GregorianCalendar cal = new GregorianCalendar();
    int year = cal.get(Calendar.YEAR);

    for(int i = 0; i < 15; i++, year++) {
      list.add("" + year);
    }

    if(file == null) {
      file = StringDecoder.decode("");
    }

    String tempfile = file;
    int index = file.indexOf('/');

    if(index == -1) {
      index = file.indexOf('\\');
    }

    if(index >= 0) {
      tempfile = file.substring(index + 1);
    }

    for(Iterator iter= list.iterator(); iter.hasNext(); ) {
      String nodeLocid = (String) iter.next();
      String select = "";
      if(nodeLocid.equalsIgnoreCase(tempfile)) {
        select = StringDecoder.decode("");
      }

      buffer.append(StringDecoder.decode("")).append(nodeLocid).append("").
      append(select).append(StringDecoder.decode("")).append(nodeLocid).append(StringDecoder.decode("")).append("\r\n");
    }

    return buffer.toString();
  }


  public static long getLastModifiedTime(File dirFile, FilenameFilter filter) {
    return getLastModifiedTime(dirFile, filter, Integer.MAX_VALUE);
  }

  /**
   * Formats a given duration in milliseconds into a appealing string of hours, mins, secs and ms.
   */
  public static String formatDuration2(long totalMs) {
    StringBuffer buf = new StringBuffer(32);
    long ms, secs, mins, hrs;

    hrs = (int) (totalMs / (60 * 60 * 1000));
    mins = (int) ((totalMs - hrs * 60 * 60 * 1000) / (60 * 1000));
    secs = (int) ((totalMs - hrs * 60 * 60 * 1000 - mins * 60 * 1000) / 1000);
    ms = (int) (totalMs - hrs * 60 * 60 * 1000 - mins * 60 * 1000 - secs * 1000);

    if(hrs > 0) {
      if(hrs > 24){
        int days = (int) hrs / 24;
        hrs = (int) (hrs - 24 * days);
        buf.append(days).append(StringDecoder.decode(""));
      }
      buf.append(padLong(hrs, TWO)).append(StringDecoder.decode(""));
    }

    buf.append(padLong(mins, TWO)).append(StringDecoder.decode("")).append(padLong(secs, TWO)).append(StringDecoder.decode("")).append(padLong(ms, 3));
    return buf.toString();
  }

  /**
   * Converts the upper case ASCII letters in the bytes to lower case.
   */
  public static byte[] toLowerCaseBytes(byte[] size) {
    if(size == null) {
      return null;
    }

    byte [] temp = new byte[size.length];
    byte ch;

    for(int i = 0; i < temp.length; i++) {
      ch = size[i];

      if(ch >= 'A' && ch <= 'Z') {
        temp[i] =  (byte) (ch + 32) ;
      } else {
        temp[i] = ch;
      }
    }

    return temp;
  }

  public static String padLeftWithZeros(int total, int length) {
    String temp = Integer.toString(total);
    if(temp.length() >= length) {
      return temp;
    }

    char [] ans = new char[length];
    int tempLen = temp.length();
    int count = length - 1;
    char [] tempCha = temp.toCharArray();
    int tempLen2 = tempLen - 1;

    while(count >= 0) {
      if(tempLen > 0) {
        ans[count] = tempCha[tempLen2--];
        tempLen--;
      } else {
        ans[count] = '0';
      }

      count--;
    }

    return new String(ans);
  }

  /**
   * Guards against number format exception when the value passed in is empty or contains orphan minus sign.
   *
   * @param valToCheck - Value to determine if it is a valid long.
   * @return true if the value is a valid long.
   */
  public static boolean isLongValue(String valToCheck)  {
    try {
      if(valToCheck == null) {
        return false;
      }

      if(valToCheck.length() > StringDecoder.decode("").length()) {
        return false;
      }

      char [] ch = valToCheck.toCharArray();

      for (int i=0;i<ch.length;i++) {
        if (!(i == 0 && ch[i] == '-') && !Character.isDigit(ch[i])) {
          return false;
        }
      }

      Long.parseLong(valToCheck);

    } catch (NumberFormatException nfe) {
      return false;
    }

    return true;
  }


  public static boolean isAbsolutePath(String name) {
    if(name == null) {
      return true;
    }

    int index = name.indexOf(DEFAULT_TEXT);

    if(index == -1) {return true;}

    char [] eds = name.toCharArray();
    int len = eds.length;

    if(index == 0 && len == 2) {return false;}

    if(index == 0 && (eds[2] == '/' || eds[2] == '\\')) {return false;}

    if(len == index + 2 && ((eds[index - 1] == '/' || eds[index - 1] == '\\'))) {
      return len > 2;
    }

    if((eds[index - 1] == '/' || eds[index - 1] == '\\') && (eds[index + 2] == '/' || eds[index + 2] == '\\')) {
      return false;
    }

    return true;
  }

}

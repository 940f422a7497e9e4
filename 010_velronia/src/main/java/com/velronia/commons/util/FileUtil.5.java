package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

/**
 * This class provides some utilities to perform file system operations.
 */
public class FileUtil {

  /*-----------------------------------------------------------+
  |                    M   E   M   B   E   R                   |
  +-----------------------------------------------------------*/
  public static final String CRLF = "\r\n";
  public static final long MILLIS_PER_SECOND = 1000;
  public static final long MILLIS_PER_DAY = 24L * 60L * 60L * MILLIS_PER_SECOND;
  public static final long KILOBYTE = 1024L;
  public static final long MEGABYTE = 1024L * KILOBYTE;
  public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
  public static final String PATH_SEPARATOR;
  public static final String FILE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
  public static final String EMPTY = ""; 
  public static final String BLANK = ""; 
  public static final String EMPTY_STRING = ""; 
  private static final String EMPTY_TEXT = ""; 
  public static int counter;

  
  /*-----------------------------------------------------------+
  |             M   E   T   H   O   D   S                      |
  +-----------------------------------------------------------*/

  /**
   * Returns the canonical host name of the given host, or an empty string
   * if the host is null or can not be resolved.
   *
   * @param host Host name or address
   * @return Canonical host name
   */
  public static String getCanonicalHostName(String host) {
    try {
      if (host == null) {
        return "";
      }
      InetAddress address = InetAddress.getByName(host.trim());
      return address.getCanonicalHostName();
    } catch (UnknownHostException e) {
      return "";
    }
  }

  /**
   * Parses a date, returning the given default if it can not be parsed.
   *
   * @param str Text to parse
   * @param defaultDate Value returned on invalid input
   * @return Parsed date or <code>defaultDate</code>
   */
  public static Date parseDate(String str, Date defaultDate) {
    try {
      return parseDate(str);
    } catch (InvalidInputException e) {
      return defaultDate;
    }
  }

  /**
   * Returns the part of the string after the first occurrence of the given
   * character, or the whole string if the character is not found.
   *
   * @param ch Character to look for
   * @param str String to search
   * @return Remaining text, or null if <code>str</code> is null
   */
  public static String substringAfter(char ch, String str) {
    if (str == null) {
      return null;
    }
    int index = str.indexOf(ch);
    if (index == -1) {
      return str;
    }
    return str.substring(index + 1);
  }

  public static int collectFiles(File dir, FilenameFilter filter, long startTimeMillis, long endTimeMillis, List<File> list) {
    if (filter == null) {
      return 0;
    }
    
    if (dir == null || !dir.exists()) {
      return 0;
    }
    
    File []ar = dir.listFiles();
    if (ar == null) {
      return 0;
    }
    
    for (File f: ar) {
      if (f.isFile() && filter.accept(f, f.getName()) && isModifiedBetween(f, startTimeMillis, endTimeMillis)) {
        list.add(f);
      }
      if (f.isDirectory()) {
        collectFiles(f, filter, startTimeMillis, endTimeMillis, list);
      }
    }
    return list.size();
  }

  /**
   * Takes a string and adds it to a {@link Set} of {@link String}.
   * 
   * @param s String
   * @param delimiter Delimiter
   * @return {@link Set} containing original string as separate tokens
   */
  public static Set<String> splitToSet(String s, String delimiter) {
    Set<String> set = new HashSet<String>();
    CommandLine cmd = new CommandLine(s, delimiter);
    for(int i=0; i< cmd.getTokenCount(); i++) {
      set.add(cmd.getToken(i).trim());
    }
    return set;
  }

  /**
   * Copies files from source to destination for all files.
   *
   * @param srcDir Source path
   * @param desDir Target path
   * @param ff FileFilter object
   * @param recursive Whether sub directories are copied too
   * @throws IOException if there is an issue with the file system
   * @return Number of copied files, or a negative value on failure
   */
  public static int copyFiles(File srcDir, File desDir, FileFilter ff, boolean recursive) throws IOException {
    return FileUtil.copyDirectory(srcDir, desDir, ff, recursive, -1);
  }
  
  /**
   * This method prints the stacktrace to a string
   * @param t Throwable
   * @return trace as a string
   */
  public static String stackTraceToString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    String stackTraceStr = sw.toString();
    pw.close();
    return stackTraceStr;
  }

  /**
   * This method reads the source upto maxBytes bytes and writes them to the destination file.
   * 
   * @param destFile
   * @param maxBytes2Read
   * @param inStream2
   * @return
   */
  public static boolean writeLimited(File destFile, long maxBytes2Read, InputStream inStream2) {
    BufferedOutputStream outStream = null;
    
    try {
      long total_so_far = 0;
      outStream = new BufferedOutputStream(new FileOutputStream(destFile));
      final int BUFFER_SIZE = 8192; // 8K buffer
      int bytesToRead = BUFFER_SIZE;
      if (maxBytes2Read < BUFFER_SIZE) {
        bytesToRead = (int)maxBytes2Read;
      }
      
      byte[] buffer= new byte[BUFFER_SIZE];
      for (int bytesRead;(bytesRead = inStream2.read(buffer, 0, bytesToRead)) != -1;) {

        total_so_far += bytesRead;
        outStream.write(buffer, 0, bytesRead);
        if (total_so_far>= maxBytes2Read) {
          return true;
        }
        if (total_so_far + bytesToRead > maxBytes2Read) {
          bytesToRead = (int) (maxBytes2Read - total_so_far);
        }
      }
      return true;
      
    } catch (Exception e) {
      LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
    }
    finally {
      try {
        if (outStream != null) {
          outStream.close();
        }
      }catch(IOException e) {}
    }
    return false;
  }

  /**
   * Formats the number with a fixed decimal pattern
   * @param i double
   * @return String
   */
  public static String formatDecimal(double i) {
    DecimalFormat cp1;
    
    cp1 = (DecimalFormat) DecimalFormat.getInstance();
    cp1.applyPattern(StringDecoder.decode(""));
    return cp1.format(i);
    
  }

  /**
   * Returns {@code true} if the given file was last modified between the
   * start and end time. A time of 0 leaves that end open; if both are 0,
   * every file matches.
   * 
   * @param f {@link File} to be checked
   * @param stTime Start time in milliseconds
   * @param enTime End time in milliseconds
   * @return {@code true} if the file's modification time lies in the range;
   * {@code false} otherwise
   */
  public static boolean isModifiedBetween(File f, long stTime, long enTime) {
    if (stTime == 0 && enTime ==0) {
      return true;
    }
    
    if (enTime < stTime) {
      return false;
    }
    
    long lastModified = f.lastModified();
    if (stTime == 0 && lastModified < enTime) {
      return true;
    }
    
    if (enTime == 0 && lastModified > stTime) {
      return true;
    }
    
    if (stTime < lastModified && lastModified < enTime) {
      return true;
    }
    return false;
  }

  /**
   * Returns a file's parent. If the given {@link File} is a file, then
   * it first gets the parent file of it.
   *
   * @param file {@link File} whose parent is to be returned
   * @param level Which parent: 0 -> current (which may be parent if
   * <code>file</code> is a file), 1 -> one level above current parent
   * @return {@link File} ancestor
   */
  public static File getAncestor(File file, int level) {
    File f = file;
    if (f.isFile()) {
      f = f.getParentFile();
    }

    File ancestor = f;
    for (int i=0; i<level; i++) {
      ancestor = ancestor.getParentFile();
      if (ancestor == null) {
        return null;
      }
    }
    return ancestor;
  }

  /*
   * Searches the source bytes for the target bytes, starting at the beginning.
   */
  public static int indexOfBytes(byte[] source, byte[] target) {
    return indexOfBytes(source, target, 0);
  }

  /*
   * Appends the source to an existing target and deletes the source;
   * otherwise hands the work to copyFile2.
   */
  public static boolean moveFile(File source, File target) {
    if (target.exists()) {
      try {
        writeFile(source, new FileOutputStream(target, true));
        source.delete();
      } catch (Exception e) {
        LoggingFW.log(40000, "", StringDecoder.decode("") + source.toString() + StringDecoder.decode("") + target.toString()
            + StringDecoder.decode("") + e.getMessage());
        return false;
      }
      return true;
    }
    return copyFile2(source, target);
  }

  /**
   * This method returns the computed CRC-32 value of a file
   * 
   * @param filename Filename
   * @return CRC-32 value
   */
  public static long crc32OfFile(String filename) {      
    byte []b;
    try {
      b = FileUtil.readFileBytes(filename);
    } catch (IOException e) {
      return 0;
    }
    CRC32 checksum = new CRC32();
    checksum.update(b);
    return checksum.getValue(); 
  }

  /**
   * Shows the message in an error dialog.
   *
   * @param components
   * @param msg
   */
  public static void showMessage(Component components, String msg) {
    JOptionPane.showMessageDialog(components, msg, StringDecoder.decode(""), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Writes bytes to a file
   *
   * @param f
   * @param bytes
   * @return
   */
  public static boolean writeBytes(File f, byte []bytes) {
    // When the checked system property has the expected value, nothing is written
    if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      sleepMillis(1000);
      return true;
    }

    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fos = new FileOutputStream (f);
      bos = new BufferedOutputStream (fos);
      bos.write(bytes);

      bos.close();
      fos.close();
    } catch(IOException e) {
      LoggingFW.log(40000, "", e.getMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Formats the given time as a short date in the default locale
   *
   * @param millis
   * @return Formatted date, or an empty string on failure
   */
  public static String formatDate5(long millis) {
    try {
      DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
      return dateFormatter.format(new Date(millis));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static boolean isPrime(int i) {
    if (i < 4) {
      return true;
    }
    for (int j = 2; j<i; j++) {
      if (i % j == 0) {
        return false;
      }
    }
    return true;
  }

  public static String readLines(InputStream from, long limit) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(from));
    StringBuffer text = new StringBuffer();
    String line;
    boolean first = true;
    try {
      while ((line = reader.readLine()) != null){
        if (first) {
          text.append(line);
          first = false;
        } else {
          text.append(LINE_SEPARATOR).append(line);
        }
        if (limit > 0) {
          if (text.length() > limit) {
            break;
          }
        }
      }
    }catch (IOException e) {
      LoggingFW.log(10000, "", StringDecoder.decode("") + e.getMessage());
    }
    return text.toString();
  }

  /**
   * Format a {@link Map} into readable text
   * @param  map The {@link Map} to be formatted
   * @param  hideValues {@link Set} of keys whose values are masked in the output
   * @return A formatted {@link String}
   */
  public static String formatMap(Map<?, ?> map, Set<String> hideValues) {
    StringBuffer sb = new StringBuffer();
    for (Object oKey : map.keySet()) {
      String k = oKey.toString();    
      Object o = map.get(k);
      
      if (hideValues != null && hideValues.contains(k)) {
        if (o != null) {
          if (o instanceof byte[]) {
            String tmpStr = new String((byte[])o, StandardCharsets.UTF_8);
            sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(padRight(BLANK, tmpStr.toString().length(), 'X')).
              append(StringDecoder.decode("")).append(tmpStr.toString().length()).append(StringDecoder.decode(""));
          }
          else {
            sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(padRight(BLANK, o.toString().length(), 'X')).
              append(StringDecoder.decode("")).append(o.toString().length()).append(StringDecoder.decode(""));
          }
        }
        else {
          sb.append(EMPTY).append(k.toString()).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(CRLF);
        }
      }
      else {
        if (o instanceof byte[]) {
          String tmpStr = new String((byte[])o, StandardCharsets.UTF_8);
          sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(tmpStr.toString()).append(StringDecoder.decode(""));
        }
        else {
          sb.append(BLANK).append(k.toString()).append(StringDecoder.decode("")).append(o.toString()).append(StringDecoder.decode(""));
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * This method makes the line endings consistent.
   * 
   * @param text
   * @return
   */
  public static String normalizeLineEndings(String text) {
    LineNumberReader  lnr = new LineNumberReader(new StringReader(text));
    StringBuffer sb = new StringBuffer(text.length()+50);
    try {
      String line = null;
      while ((line = lnr.readLine()) != null) {
        sb.append(line).append(FileUtil.CRLF);
      }
      lnr.close();
    } catch (IOException e) {
      LoggingFW.log(30000, EMPTY, StringDecoder.decode(""));
    }
    return sb.toString();
  }

  /**
   * Writes a list of strings to a text file
   * 
   * @param list
   * @param f {@link File} object
   * @throws IOException  if there is an issue with writing to the given file
   */
  public static void writeLines(List<String> list, File f) throws IOException {
    if (f == null) {
      return;
    }
    FileOutputStream  fos = new FileOutputStream(f);
    OutputStreamWriter osw = new OutputStreamWriter(fos, EMPTY_TEXT);
    String lineSeparator = CRLF;
    for(String s: list) {
      osw.write(s);
      osw.write(lineSeparator);
    }
    osw.close();
    fos.close();
  }

  public static String defaultString() {
    return getDateString(0);
  }

  public static void sleepMillis(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignore) {}
  }

  /**
   * Applies a fixed series of replacements to the given text.
   * 
   * @param html
   * @return
   */
  public static String sanitize(String html) {
    if (html == null || html.length() == 0) {
      return html;
    }

    return html
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
      .replaceAll(EMPTY_STRING, StringDecoder.decode(""));
  }
  
  /**
   * Write the directory structure including files to an open file
   *  
   * @param dir2Compress
   * @param filter
   * @param dos
   * @param safetyNetOn
   * @return Number of directories and files
   * @throws IOException
   */
  public static int writeFileTree(File dir2Compress, FilenameFilter filter, DataOutputStream dos, boolean safetyNetOn) throws IOException {
    int cnt = 0;
    if (dir2Compress.isDirectory()) {
      if (safetyNetOn) {
        cnt++;
        dos.writeUTF(dir2Compress.getPath());
      }
      File []ar = null;
      if (filter == null) {
        ar = dir2Compress.listFiles();
      }
      else {
        ar = dir2Compress.listFiles(filter);
      }
      if (ar != null) {
        cnt++;
        dos.writeUTF(dir2Compress.getPath());
        for (File fc: ar) {
          cnt += FileUtil.writeFileTree(fc, filter, dos, safetyNetOn); 
        }
      }
    }
    else {
      cnt++;
      dos.writeUTF(dir2Compress.getPath());
    }
    return cnt;
  }

  /**
   * Parses an optional leading minus sign and the digits that follow it as a long,
   * taking no more than a fixed number of characters.
   * @param longStr
   * @return
   * @throws VelroniaException 
   */
  public static long parseLongStrict(String longStr) throws VelroniaException {
    if (longStr == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }

    int numDigits = StringDecoder.decode("").length();

    StringBuffer sb = new StringBuffer(20);
    for (int i=0,j=i; i<longStr.length();) {
      if (sb.length() == 0 && longStr.charAt(j) == '-') {
        sb.append('-');
        j=++i;
        continue;
      }

      if (!Character.isDigit(longStr.charAt(j))) {
        break;
      }

      if (sb.length() >= numDigits) {
        break;
      }
      sb.append(longStr.charAt(j));
      j=++i;
    }

    try {
      return Long.parseLong(sb.toString());
    }catch(NumberFormatException e) {
      throw new VelroniaException(StringDecoder.decode("") + longStr + StringDecoder.decode(""), e);
    }
  }

  /**
   * Decodes URL-safe Base64 text by mapping '-' and '_' back to '+' and '/'
   * before decoding. The given array is left unchanged.
   *
   * @param chars Encoded characters
   * @return Decoded bytes
   */
  public static byte[] decodeBase64Url(char[] chars) {
    char[] copy = Arrays.copyOf(chars, chars.length);
    for (int i=0; i<copy.length; i++) {
      if (copy[i] == '-') {
        copy[i] = '+';
      }
      else if (copy[i] == '_') {
        copy[i] = '/';
      }
    }
    return Base64Util.decode(copy);
  }

  /**
   * Pads the string on the left with the given character up to the given length.
   * A null string is treated as empty.
   *
   * @param str String to pad
   * @param length Target length
   * @param padChar Padding character
   * @return Padded string, or <code>str</code> if it is already long enough
   */
  public static String padLeft(String str, int length, char padChar) {
    if (str == null) {
      str = "";
    }
    if (str.length() >= length) {
      return str;
    }
    char[] chars = new char[length];
    int j = 0;
    for (int i=0; i<length; i++) {
      if (i < length - str.length()) {
        chars[i] = padChar;
      }
      else {
        chars[i] = str.charAt(j++);
      }
    }
    return new String(chars);
  }
  
  /**
   * Swaps characters according to a table of character pairs. The table is
   * empty, so the text comes back unchanged.
   * 
   * @param str
   * @return
   */
  public static String mapCharPairs(String str) {
    
    char [][]ar = {};
    
    char []chars = str.toCharArray();
    for(int i=0; i<str.length(); i++) {
      for (int j=0; j<ar.length; j++) {
        if (chars[i] == ar[j][0]) {
          chars[i] = ar[j][1];
          break;
        }
        if (chars[i] == ar[j][1]) {
          chars[i] = ar[j][0];
          break;
        }
      }
    }
    return String.copyValueOf(chars);
  }
  
  public static String toCharCodes(String s) {
    StringBuffer sb = new StringBuffer();
    for(char ch: s.toCharArray()) {
      sb.append(StringDecoder.decode("")).append((int)ch).
        append(StringDecoder.decode(""));
    }
    return sb.toString();
  }

  public static long nowPlusDays(int numDays) {
    return System.currentTimeMillis() + (numDays * MILLIS_PER_DAY);
  }

  public static String showInputDialog(Component parent, String message, String defaultString) {
    return JOptionPane.showInputDialog(parent, message, defaultString);
  }
  
  /**
   * Copy the contents of a directory from one place to another.
   * <p>
   * If <code>copyDir</code> is set, directories found under the source directory are passed on to
   * {@link #copyDirectory(File, File, FileFilter, boolean, int)} and files are placed directly
   * under the target directory; otherwise directories are skipped.
   *
   * @param srcDir   Source directory
   * @param desDir   Destination directory
   * @param ff       {@link FileFilter} object, or null for all entries
   * @param copyDir  {@code true} to include directories, {@code false} to exclude them
   * @param permissions -1 to leave permissions unchanged; otherwise bit 1 sets the copied file readable
   * and bit 2 writable, for everyone
   * @param overwrite {@code true} to replace existing target files, {@code false} to skip them
   * @return Number of copied files, -1 source directory does not exist, -2 target directory does not exist
   * and can not be created, -3 target is not a directory
   * @throws IOException  if there is an issue with reading bytes from the source or writing them in the target file
   */
  public static int copyDirectoryContents (File srcDir, File desDir, FileFilter ff, boolean copyDir, 
      int permissions, boolean overwrite) throws IOException {
    if (!srcDir.exists() || !srcDir.isDirectory()) {
      return -1;
    }

    if (!desDir.exists()) {
      if (!desDir.mkdirs()) {
        return -2;
      }
    }

    if (!desDir.isDirectory()) {
      return -3;
    }

    File []ar;
    if (ff != null) {
      ar = srcDir.listFiles(ff);
    }
    else {
      ar = srcDir.listFiles();
    }

    int cnt = 0;
    for (int i=0; i<ar.length; i++) {
      if (ar[i].isDirectory() && copyDir) {
        copyDirectory(new File(srcDir.getPath(), ar[i].getName()), 
            new File(desDir.getPath(), ar[i].getName()), ff, copyDir, permissions);
      }
      else if (ar[i].isFile()) {
        File desFile;
        if (copyDir) {
          desFile = new File(desDir.getPath(), ar[i].getName());
          if (!desFile.getParentFile().exists()) {
            desFile.getParentFile().mkdirs();
          }
        }
        else {
          desFile = new File(desDir.getAbsolutePath() + PATH_SEPARATOR + ar[i].getName());
        }
        
        if (desFile.exists()) {
          if (!overwrite) {
            continue;
          }
          desFile.delete();
        }
        
        copyFile3(ar[i], desFile);
        if (permissions != -1) {
          desFile.setReadable((permissions & 1) == 1, false);
          desFile.setWritable((permissions & 2) == 2, false);
        }
        cnt++;
      }
    }
    return cnt;
  }

  /**
   * Strip last few characters
   * @param str
   * @param numChars2Remove
   * @return
   */
  public static String removeTrailing(String str, int numChars2Remove) {
    if (str == null) {
      return null;
    }
    
    if (numChars2Remove > str.length()) {
      return EMPTY;
    }

    if (numChars2Remove < 0) {
      return EMPTY;
    }
    
    return str.substring(0, str.length() - numChars2Remove);
  }

  /**
   * Calls {@link #normalizeText(String, boolean)} with {@code false}
   * 
   * @param str
   * @return
   */
  public static String trimSafe(String str) {
    return normalizeText(str, false);
  }
  
}

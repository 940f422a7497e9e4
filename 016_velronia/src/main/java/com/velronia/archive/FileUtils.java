package com.velronia.archive;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.util.messagestore.TextIndex;
import com.velronia.archive.util.messagestore.TextRange;

import unnamed.ConstantStrings;

/**
 * Static helpers for moving and copying files, compacting and stripping text,
 * formatting dates and durations, and writing streams.
 */
public class FileUtils {
  private static final int NOT_FOUND = -1;

  public static final long HOUR_MILLIS = 60 * 60 * 1000;
  public static final long MILLIS_PER_MINUTE = 1000 * 60;
  public static final long SECOND_MILLIS = 1000;
  public static final long MILLIS_PER_DAY = 24 * HOUR_MILLIS;

  public static final int DEFAULT_DEPTH = 2;

  public static final int ZERO = 0;
  public static final int ONE = 1;
  public static final String PRIMARY_PROPERTY = System.getProperty(ConstantStrings.decode(""));
  public static final int PRIMARY_PROPERTY_LENGTH = PRIMARY_PROPERTY.length();
  public static final String LINE_BREAK = "\r\n";

  public static final String SECONDARY_PROPERTY = System.getProperty(ConstantStrings.decode(""));

  public static final String TERTIARY_PROPERTY = System.getProperty(ConstantStrings.decode(""));

  private static final String LOG_SOURCE = "com.velronia.util.TGlob";

  private static String cachedText = null;

  public static int counter;

  /*
   * User Agents
   */
  public static final String IE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko";
  public static final String FIREFOX_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";
  public static final String CHROME_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
  public static final String EDGE_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41";

  public static final long TERABYTE = 1024L * 1024L * 1024L * 1024L;
  public static final long BYTES_PER_GB = 1024 * 1024 * 1024;
  public static final long MEGABYTE = 1024L * 1024L;
  public static final long KILOBYTE = 1024L;
  public static final long TEN_MINUTES_MILLIS = 1000L * 60L * 10L;

  public static void processFiles(File source, File target) {
  }

  /**
   * 
   * Attempts to rename the file. If fail, it will sleep and retry once! If that
   * fails, it will do a full-blown copy.
   * <p>
   * 
   * @param sourceFile
   * @param targetFile
   * @param millis
   *          time to sleep before retrying the rename
   * @return boolean, indicating success
   */
  public static boolean moveFileWithRetry(File sourceFile, File targetFile, int millis) {
    if (sourceFile.equals(targetFile)) {
      return true;
    }

    if (!System.getProperty(ConstantStrings.decode(""), "false").equalsIgnoreCase(ConstantStrings.decode(""))) {
      if (sourceFile.renameTo(targetFile)) {
        return true;
      } else {
        sleepMillis(millis);
        if (sourceFile.renameTo(targetFile)) {
          return true;
        }
      }
    }

    try {
      copyFileFull(sourceFile, targetFile);
      sourceFile.delete();
      return true;

    } catch (IOException e) {
      LoggingFW.log(40000, LOG_SOURCE, ConstantStrings.decode("") + sourceFile + ConstantStrings.decode("") + targetFile + ConstantStrings.decode("")
          + e.getMessage());
      return false;
    }
  }

  /**
   * See {@link #moveFileWithRetry(File, File, int)}
   * 
   * @param sourceFile
   * @param targetFile
   * @return boolean, indicating success
   */
  public static boolean moveFileWithDelay(File sourceFile, File targetFile) {
    return moveFileWithRetry(sourceFile, targetFile, 1000);
  }

  /**
   * Takes 2 strings. One that's a common prefix. Removes the common prefix from
   * the second.
   * 
   * @param prefix
   * @param version
   */
  public static String removeCommonPrefix(String prefix, String version) {
    String commonPrefix = TextIndex.commonPrefix(version, prefix);
    if (commonPrefix.length() == 0) {
      return version;
    }
    return version.substring(commonPrefix.length());
  }

  /**
   * Removes extra white space from an HTML document
   * <p>
   * 
   * @param source
   *            String, the document from which unnecessary space needs to be
   *            removed
   * @param replaceWSWithSpace
   *            boolean, if true, removed characters are replaced with space
   *            characters instead of being dropped
   * @param allowOnCommentTagDeletion
   *            boolean, it it comment tags are deleted
   * @return String
   */
  public static String compactText(String source, boolean replaceWSWithSpace, boolean allowOnCommentTagDeletion) {
    if (allowOnCommentTagDeletion) {
      List<TextRange> offsets = new ArrayList<TextRange>();
      TextIndex.findAll(source, ConstantStrings.decode(""), offsets);
      for (int i = offsets.size() - 1; i >= 0; i--) {
        /*
         * Read from back towards the beginning because the offsets change!
         */
        TextRange offset = (TextRange) offsets.get(i);
        if (replaceWSWithSpace) {
          source = source.substring(0, offset.getStart()) + padString("", offset.getEnd() - offset.getStart(), ' ')
              + source.substring(offset.getEnd());

        } else {
          source = source.substring(0, offset.getStart()) + source.substring(offset.getEnd());
        }
      }

      if (replaceWSWithSpace) {
        source = replaceOccurrences(source, ConstantStrings.decode(""), ConstantStrings.decode(""), true);
        source = replaceOccurrences(source, ConstantStrings.decode(""), ConstantStrings.decode(""), true);
      } else {
        source = replaceOccurrences(source, ConstantStrings.decode(""), "", true);
        source = replaceOccurrences(source, ConstantStrings.decode(""), "", true);
      }
    }

    char[] chars = source.toCharArray();

    StringBuffer sb = new StringBuffer(source.length());

    /*
     * Neet a buffer to temporarily collect characters and buffer them before
     * decidng what to do with them!
     */
    StringBuffer queue = new StringBuffer(10);

    int stateInitial = 0;
    int stateTag = 1;
    int stateHyphen = 2;
    int stateText = 4;
    int stateSpace = 5;
    int stateDash = 6;
    int stateGap = 7;
    int stateMarked = 8;
    int stateOther = 9;

    int state = stateText;

    for (int i = 0; i < chars.length; i++) {
      /*
       * Keep track of everything.
       */
      queue.append(chars[i]);

      switch (chars[i]) {
      case '<': // Open HTML Tag
        if (state == stateSpace) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
          /*
           * Don't change state.
           */

        } else {
          state = stateInitial;
        }
        break;
      case '!':
        if (state == stateSpace) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
        } else if (state == stateInitial) {
          state = stateDash;
        } else {
          state = stateOther;
        }
        break;
      case '-':
        if (state == stateDash) {
          state = stateHyphen;
        } else if (state == stateHyphen) {
          state = stateSpace;
          if (replaceWSWithSpace) {
            sb.append(ConstantStrings.decode(""));
          }
          queue.setLength(0);

        } else if (state == stateSpace) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }

          state = stateGap;
        } else if (state == stateGap) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
          state = stateMarked;
        } else {
          state = stateOther;
        }
        break;
      case '>':
        if (state == stateSpace) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }

        } else if (state == stateMarked) {
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
          state = stateTag;
          queue.setLength(0);

        } else {
          state = stateTag;
          sb.append('>');
          queue.setLength(0);
        }
        break;
      default:
        if (state == stateText) {
          sb.append(chars[i]);

        } else if (state == stateGap) {
          state = stateSpace;
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
        } else if (state == stateMarked) {
          state = stateSpace;
          if (replaceWSWithSpace) {
            sb.append(' ');
          }
        } else if (state == stateSpace) {
          if (replaceWSWithSpace) {
            if (chars[i] <= '\r') {
              sb.append(chars[i]);
            } else {
              // Space! Just a space
              sb.append(' ');
            }
          }
          // state, maintain
        } else {
          state = stateText;
          sb.append(queue);
        }
        queue.setLength(0);

      }
    }

    if (allowOnCommentTagDeletion) {
      return stripBracketTags(sb.toString(), replaceWSWithSpace);
    }

    return sb.toString();

  }

  /**
   * Parses an input stream, S, and returns a String. If {@code size} is less
   * than or equal to 0, the entire stream is read.
   * 
   * @param S
   *          InputStream
   * @param size
   *          long
   */
  public static String readStreamToString(InputStream S, long size) {
  
    if (size > 0) {
      // If the size is specified, read at most that many bytes
      return readTextLimited(S, size);
    }

    StringWriter sw = new StringWriter();

    try {
      a.h.j.a.G.k(S, sw, "UTF-8");
      String result = sw.toString();
      System.out.println(ConstantStrings.decode("") + result.length());
      return result;
    } catch (IOException e) {
      LoggingFW.log(40000, LOG_SOURCE, ConstantStrings.decode(""), e);
      return "";
    }

  }

  /**
   * Formats the time with a full date style and a short time style
   */
  public static String formatDateTime2(long timeMillis) {
    DateFormat df;
    try {
      df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
      Date D = new Date(timeMillis);
  
      return df.format(D);
  
    } catch (Exception e) {
      return "";
    }
  
  }

  /**
   * Returns the number of lines in the file. If the file does not exist, it
   * returns -1.
   * <p>
   * 
   * @param file
   * @return int
   */
  public static int countLines(File file) {

    if (!file.exists()) {
      return -1;
    }

    int count = 0;

    try {
      java.io.FileReader fr = new FileReader(file);
      LineNumberReader LNR = new LineNumberReader(fr);

      while (LNR.readLine() != null) {
        count++;

      }
      LNR.close();

    } catch (IOException e) {
      LoggingFW.log(40000, LOG_SOURCE, ConstantStrings.decode("") + file + ConstantStrings.decode("") + e.getMessage());
    }

    return count;
  }

  /**
   * Takes an integer, which represents time in millisecond, and formats it to
   * look like ... Only applicable for small values
   */
  public static String formatDuration(long ms) {
    long numHours = (int) (ms / (HOUR_MILLIS));
    if (numHours > 24) {
      long numDays = numHours / 24;
      if (numDays == 1) {
        return ConstantStrings.decode("");
      }
      return numDays + ConstantStrings.decode("");

    } else if (numHours > 1) {
      return numHours + ConstantStrings.decode("");
    } else if (numHours == 1) {
      return ConstantStrings.decode("");
    }

    numHours = (int) ((ms - numHours * (HOUR_MILLIS)) / (MILLIS_PER_MINUTE));
    if (numHours > 1) {
      return numHours + ConstantStrings.decode("");
    } else if (numHours == 1) {
      return ConstantStrings.decode("");
    }

    return ConstantStrings.decode("");

  }

  /**
   * Serialize input parameter
   * <p>
   * 
   * @param source
   *          Object, object to be serialized
   */
  public static byte[] serializeGzip(Object source) throws IOException {

    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    ObjectOutputStream oos = null;
    {
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      oos = new ObjectOutputStream(gos);
      oos.writeObject(source);
      oos.flush();
      gos.finish();
    }
    bos.close();

    return bos.toByteArray();
  }

  /**
   * 
   * This is the same as method Float.parseFloat() However, leading zeros are
   * skipped, and null or a string of zeros returns 0.
   * <p>
   * 
   * @param val
   */
  public static float parseFloatSafe(String val) {

    if (val == null) {
      return 0;
    }

    char[] chars = val.trim().toCharArray();
    int i = 0;
    for (i = 0; i < chars.length; i++) {
      if (!(chars[i] == '0')) {
        break;
      }
    }

    if (i == chars.length) {
      return 0;
    }

    return Float.parseFloat(val.substring(i, val.length()));
  }

  /**
   * Returns a currency format for a double
   * <p>
   * 
   * @param value
   * 
   */
  public static String formatCurrency(double value) {

    java.util.Currency CY = java.util.Currency.getInstance(ConstantStrings.decode(""));
    NumberFormat nf2 = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US);
    nf2.setCurrency(CY);
    return nf2.format(value);
  }

  /**
   * Creates a serial version of the strings contained in the parameter. The
   * delimiter separates each element. The initial and final delimiter are not
   * included!
   * <p>
   * 
   * @param serials
   * @param delimiter
   */
  public static String joinWithSeparator(List<?> serials, String delimiter) {

    if (serials == null) {
      return "";
    }

    StringBuffer resultBuffer = new StringBuffer();
    int i = FileUtils.ZERO;
    while (i < serials.size()) {
      if (i == FileUtils.ZERO) {
        resultBuffer.append(serials.get(i).toString());
      } else {
        resultBuffer.append(delimiter).append(serials.get(i).toString());
      }
      i++;
    }
    return resultBuffer.toString();
  }

  public static String formatTimestamp3(long timeMillis) {
    String format = ConstantStrings.decode("");
    try {

      DateFormat df = new SimpleDateFormat(format);
      Date D = new Date(timeMillis);
      return df.format(D);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return "";
  }

  /**
   * Counts the letters in the string that are between a-z or A-Z. It also
   * counts ALL characters with a value greater 128. This is included to account
   * for Unicode characters.
   * <p>
   * 
   * @param source
   *          String, String to analyze
   */
  public static int countLetters(String source) {
    if (source == null || source.isEmpty()) {
      return 0;
    }

    char[] chars = source.toCharArray();
    int j = chars.length;
    int i = 0;
    int count = 0;
    while (i < j) {
      char ch = chars[i];
      if ((ch >= 'A') && (ch <= 'Z') || (ch >= 'a') && (ch <= 'z')) {
        count++;
      } else if (ch > 128) {
        count++;
      }
      i++;
    }

    return count;
  }

  /**
   * Reads the lines of the file.
   * <p>
   * 
   * @param file
   * @return List
   * @throws IOException
   * @see #countLines(File)
   */
  public static List<String> readLines(File file) throws IOException {
    return readLines(file, false);
  }

  /**
   * Takes a string in the format HHMM (such as "2200" and "0100" and "0000") and
   * adds that time of day to {@code todayMillis()}. Returns 0 if the string is
   * not valid.
   * 
   * @param shortTime
   */
  public static long parseTimeOfDay(String shortTime) {
    if (shortTime == null) {
      return 0;
    }

    if (shortTime.length() != 4) {
      return 0;
    }

    String hoursString = shortTime.substring(0, 2);
    int hours = parseIntOrDefault(hoursString, -1);
    String minString = shortTime.substring(2, 4);
    int minutes = parseIntOrDefault(minString, -1);

    if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
      return 0;
    }

    return todayMillis() + hours * (60 * 60 * 1000) + minutes * (60 * 1000);
  }

  /**
   * Returns the number of files copied
   * 
   * @param src
   * @param dest
   * @param filter
   * @param preserveLastModified
   * @return int
   * @throws IOException
   */
  public static int copyFiltered2(File src, File dest, FileFilter filter, boolean preserveLastModified) throws IOException {
    return copyFiles(src, dest, filter, preserveLastModified, -1, false);
  }

  /**
   * Trim the white space at the end of the string
   * <p>
   * 
   * @param source
   *          String, String where whitespaces at end need to be trimmed
   * @return String
   */
  public static String trimTrailingWhitespace(String source) {
    if (source == null) {
      return null;
    }

    int i = source.length() - 1;
    while (i >= 0 && Character.isWhitespace(source.charAt(i))) {
      i--;

    }
    return source.substring(0, i + 1);
  }

  /**
   * Returns current time stamp
   */
  public static String defaultString() {
    return currentTimeStamp(null);
  }

  public static long toMillis(int numDays) {
    return dayStartMillis(numDays, false);
  }

  /**
   * Returns a String, where the HREFs are converted to plain test
   * <p>
   * 
   * @param html
   *          String, the original text
   * @param convertTagsToBrackets
   *          boolean, converts tags to <, >
   * @return String
   */
  public static String encodeString(String html, boolean convertTagsToBrackets) {
    return stripTags(html, convertTagsToBrackets, false);

  }

  /**
   * checks if the checksum at the end of the scripted id string is valid
   * <p>
   * 
   * @param scriptedId
   */
  public static boolean isValidChecksum(String scriptedId) {
    if (scriptedId == null || scriptedId.length() < 10) {
      return false;
    }

    try {
      int checksumLength = Integer.parseInt(scriptedId.substring(0, 2));
      String raw = scriptedId.substring(2, 2 + checksumLength);
      return scriptedId.substring(2 + checksumLength).equals(hashToDigits(raw, ConstantStrings.decode("")));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the text found between the first open delimiter and the next close
   * (or open) delimiter, without the delimiters
   * <p>
   * 
   * @param source
   *          String, Text to process
   * @param openDelimiter
   *          char, starting character of the section
   * @param closeDelimiter
   *          char, closing character of the section
   * @return String
   */
  public static String removeDelimitedSection(String source, char openDelimiter, char closeDelimiter) {
    if (source == null || source.trim().length() == 0) {
      return "";
    }

    if (openDelimiter == 0 || closeDelimiter == 0) {
      return source;
    }

    boolean hasOpen = source.indexOf(openDelimiter) >= 0;
    if (!hasOpen) {
      return source;
    }

    char[] chars = source.toCharArray();
    
    int i;
    int state = i = 0;
    int stateExpression = 1;
    int stateClose = 2;
    StringBuffer sb = new StringBuffer(source.length());

    int j = i;
    while (j < chars.length) {

      char ch = chars[j];

      if (ch == openDelimiter) {
        if (state == stateExpression) {
          state = stateClose;
          // Discard, don't collect
        } else if (state == i) {
          state = stateExpression;
        }
      } else if (state == stateExpression) {
        if (ch == closeDelimiter) {
          state = stateClose;
        } else {
          sb.append(ch);
        }
      }
      j++;
    }
    return sb.toString();
  }

  /**
   * Appends the source file to an existing target and deletes the source.
   * If the target does not exist, the source is moved.
   */
  public static boolean moveFileSafely(File sourceFile, File targetFile) {
    if (targetFile.exists()) {
      try {
        copyFile(sourceFile, new FileOutputStream(targetFile, true));
        sourceFile.delete();
        return true;
      } catch (Exception e) {
        LoggingFW.log(40000, LOG_SOURCE, ConstantStrings.decode("") + sourceFile.toString() + ConstantStrings.decode("") + targetFile.toString() + ConstantStrings.decode("")
            + e.getMessage());
        return false;
      }
    } else {
      return moveFileWithDelay(sourceFile, targetFile);
    }

  }

  /**
   * Write a set of parameters to form body
   * <p>
   * 
   * @param connection
   *          URLConnection
   * @param params
   *          Map&lt;String, String&gt;
   */
  public static OutputStreamWriter writeFormBody(URLConnection connection, Map<String, String> params) throws IOException {
    connection.setRequestProperty("Content-Type", ConstantStrings.decode(""));

    Iterator<String> itr = params.keySet().iterator();
    StringBuffer outBuffer = new StringBuffer();
    while (itr.hasNext()) {
      String key = itr.next();
      String value = params.get(key);
      if (outBuffer.length() > 0) {
        outBuffer.append(ConstantStrings.decode(""));
      }
      outBuffer.append(URLEncoder.encode(key, "UTF-8"));
      outBuffer.append(ConstantStrings.decode(""));
      outBuffer.append(URLEncoder.encode(value, "UTF-8"));
    }

    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
    out.write(outBuffer.toString());
    out.flush();
    return out;
  }

  /**
   * Returns a list of words contained in a string. Use this function when you
   * need "words" without paying attention to locale. However, please keep in mind
   * that the BreakIterator doesn't have a comprehensive list of "words".
   * <p>
   * 
   * @param source
   *          Original string to be broken
   * @param nativeMode
   *          if set to <code>true</code>, then the native support for
   *          identifying words is used otherwise, the custom algorithm is used
   *          (providing support for isLetterOrDigit)
   * @return List
   */
  public static List<String> splitWords(String source, boolean nativeMode) {
    List<String> results = new ArrayList<String>();
    if (source == null || source.isEmpty()) {
      return results;
    }

    if (nativeMode) {
      BreakIterator boundary = BreakIterator.getWordInstance();
      boundary.setText(source);
      int start = boundary.first();
      int boundaryIndex = boundary.next();
      while (boundaryIndex != BreakIterator.DONE) {
        if (Character.isLetterOrDigit(source.charAt(start))) {
          /*
           * Consider only the ones which have a letter or digit
           */
          results.add(source.substring(start, boundaryIndex));
        }

        start = boundaryIndex;
        boundaryIndex = boundary.next();
      }

    } else {

      StringBuffer collected = new StringBuffer();
      for (int i = 0; i < source.length(); i++) {
        if (Character.isLetterOrDigit(source.charAt(i))) {
          collected.append(source.charAt(i));
        } else if (collected.length() > 0) {
          results.add(collected.toString());
          collected.setLength(0);
        }
      }

      if (collected.length() > 0) {
        results.add(collected.toString());
      }
    }

    return results;
  }

  /**
   * Returns the origin from a URL
   * <p>
   * 
   * @param urlPath
   *          String, base URL from which to extract the base
   * @return String
   */
  public static String getOriginFromUrl(String urlPath) throws MalformedURLException {
    URL u = new URL(urlPath);
    String host = u.getHost();
    String protocol = u.getProtocol();
    int port = u.getPort();
    int defaultPort = u.getDefaultPort();

    if (port == -1 || (defaultPort != -1 && defaultPort == port)) {
      return protocol + ConstantStrings.decode("") + host;
    }

    return protocol + ConstantStrings.decode("") + host + ConstantStrings.decode("") + port;

  }

  public static String abbreviateString(String body, boolean maintainSentenceStructure) {
    return collapseWhitespace(body, maintainSentenceStructure, false);

  }

  public static String replaceRange(String source, int start, int end, String replacement) {
    if (source == null || source.isEmpty()) {
      return source;
    }

    String first;
    String last;
    if (source.length() < start) {
      /*
       * The source string is too short! So there is no middle portion
       */
      return source;

    }

    if (source.length() < end) {
      first = source.substring(0, start);
      return first + replacement;

    }

    first = source.substring(0, start);
    last = source.substring(end);

    return first + replacement + last;

  }

  /**
   * Parses an input stream, S, and writes the content to a file M. The
   * {@code maxSize} specifies the number of bytes read from the input. Returns
   * <code>true</code> if successful, <code>false</code> otherwise
   * 
   * @param M
   *          File, File into which the contents need to be written
   * @param maxSize
   *          long, max size to read/write
   * @param S
   *          InputStream
   */
  public static boolean writeStreamToFile(File M, long maxSize, InputStream S) {

    BufferedOutputStream bo = null;

    int elementsToRead = 8192;
    long elementsRead = 0;
    byte[] buffer = new byte[8192];

    try {

      bo = new BufferedOutputStream(new FileOutputStream(M));

      int bytesRead = 0;

      if (maxSize >= 8192) {
        /*
         * If the total amount to be read is at least 8K, then read only 8K in a
         * single chunk.
         */
        elementsToRead = 8192;
      } else {
        /*
         * If the total amount is less than 8K, then try to read as much as possible,
         * but not more
         */
        elementsToRead = (int) maxSize;
      }

      while ((bytesRead = S.read(buffer, 0, elementsToRead)) != -1) {
        elementsRead += bytesRead;
        bo.write(buffer, 0, bytesRead);

        if (elementsRead >= maxSize) {
          break;
        }

        if (elementsRead + elementsToRead > maxSize) {
          /*
           * Don't read past maxSize
           */
          elementsToRead = (int) (maxSize - elementsRead);
        }

      }

    } catch (Exception e) {
      LoggingFW.log(40000, LOG_SOURCE, ConstantStrings.decode("") + e.getMessage());
      return false;

    } finally {
      if (bo != null) {
        try {
          bo.close();
        } catch (IOException ex) {
        }
      }
    }
    return true;

  }

}

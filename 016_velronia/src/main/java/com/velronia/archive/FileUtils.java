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
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.zip.GZIPInputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.zip.CRC32;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.awt.Color;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.UUID;
import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.util.text.TextIndex;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.FileEntry;
import unnamed.ConstantStrings;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.core.util.misc.NumberParser;
import org.apache.commons.lang.StringEscapeUtils;
import com.velronia.archive.progress.ProgressCallback;
import com.velronia.archive.progress.ProgressListener2;
import unnamed.StringDecoder;
import unnamed.StringCipher;
import com.velronia.archive.progress.ProgressListener;
import com.velronia.archive.util.text.StringUtils;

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
      List<RegexMatch> offsets = new ArrayList<RegexMatch>();
      RegexUtil.findAll(source, ConstantStrings.decode(""), offsets);
      for (int i = offsets.size() - 1; i >= 0; i--) {
        /*
         * Read from back towards the beginning because the offsets change!
         */
        RegexMatch offset = (RegexMatch) offsets.get(i);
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
      org.apache.commons.io.IOUtils.copy(S, sw, "UTF-8");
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
	// Separator placed between a directory path and a file name
	final public static  String LINE_SEPARATOR2 = File.separator;

	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0) return "";
		StringBuffer s = new StringBuffer(bytes.length * 2);
		for (int i=0; i<bytes.length; i++) {
			String val = Integer.toHexString(bytes[i] & 0xFF );
			if (val.length() == 1) {
				s.append("").append(val);
			} else s.append(val);
		}
		return s.toString();
	}

	public static List<String> tokenize(String txt) {
		StringTokenizer st = new StringTokenizer(txt, ConstantStrings.decode(""));			
		List<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			if (value.trim().length() > 0)
				tokens.add(value.trim());					
		}
		return tokens;
	}
	
	public static long toLong(String key)   throws InvalidInputException {
		if (key==null)
			throw new InvalidInputException(ConstantStrings.decode(""));
		
		key = TextIndex.removeChars(key, ConstantStrings.decode(""));					
		try {
			return Long.parseLong(key);
		} catch (NumberFormatException nfe) {
			throw new InvalidInputException(ConstantStrings.decode(""));					
		}
	}
	
	
	/**
	 * Copies all valid files from targetDir to destDir.
	 * @param targetDir Source directory containing the file list
	 * @param destDir Target directory where the files should be copied
	 * @param fileFilter Used to filter files for inclusion
	 * @param recursive Whether or not, files should be picked recursively from sub folder
	 * @param unixPermission bit 1 makes the copy readable, bit 2 writable; -1 leaves the permissions unchanged
	 * @param overwrite Whether existing files in the destination are replaced
	 * 
	 * @return The number of files that were copied successfully
	 * -1 --> Original source directory does not exist or is not accessible
	 * -2 --> Can not create destination directory
	 * -3 --> Destination could be created, but it isn't a directory
	 * 
	 */
	public static int copyFiles(File targetDir, File destDir,  FileFilter fileFilter, boolean recursive,
																	int unixPermission, boolean overwrite)
	throws IOException {
		File[] files = null;
		int count = 0;
		
		if (targetDir.exists() && targetDir.isDirectory()) {
			if (!destDir.exists()) {
				if (!destDir.mkdirs()) {
					return -2;
				}				
			}
			
			if (!destDir.isDirectory()) {
				return -3;
			}
		} else return -1;
			
		if (fileFilter != null) files = targetDir.listFiles(fileFilter);			
		else  files = targetDir.listFiles();

		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory() && recursive) {
				copyFilesFiltered(new File(targetDir.getPath(), files[i].getName()), 
								  new File(destDir.getPath(),  files[i].getName()), fileFilter, recursive, unixPermission);
			} else {
				if (files[i].isFile()) {					
					File destFile = null;
					
					if (recursive) {
						destFile = new File(destDir.getPath(),  files[i].getName());				
						if (!destFile.getParentFile().exists()) {
							destFile.getParentFile().mkdirs();							
						}
					} else destFile = new File(destDir.getAbsolutePath() + LINE_SEPARATOR2 + files[i].getName() );					
					
					if (destFile.exists()) {
						if (!overwrite) {
							continue;
						} else {
							destFile.delete();
						}						
					}
					
					copyFileFull(files[i], destFile);					
					
					if (unixPermission != -1) {
						destFile.setReadable( (unixPermission & 1) == 1, false);
						destFile.setWritable( (unixPermission & 2) == 2, false);
					}

					count++;
				}
			}
		}
		return count;
	}	


	
	/**
	 * Returns the used heap memory as a percentage of the maximum heap the JVM may use.
	 */
	public static double getMemoryUsagePercent() {
		long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();
		return 100L - (maxMemory - used) * 100L / maxMemory;
	}
	
	/**
	 * Writes lines to a file in UTF-8, each followed by CR LF.
	 * @throws IOException
	 */
	public static void writeLines(List<String> lines, File file) throws IOException {
		if (file == null) return;
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		String lineBreak = "\r\n";
		
		for (String line: lines) { 
			osw.write(line);
			osw.write(lineBreak);			
		}
		
		osw.close(); 
		fos.close();
	}

	
	/**
	 * Pads str on the left up to size characters, taking the padding characters from randomUpperLetter()
	 */
	public static String padLeft(String str, int size) {
		if (str == null) str = "";
		if (str.length() >= size) return str;
		char[] ch = new char[size];

		for (int i=0, j=0; i<size; i++) {
			if (i < (size - str.length())) {
				ch[i] = randomUpperLetter();
			} else  ch[i] = str.charAt(j++);
		}
		return new String(ch);
	}
		


	
	/**
	 * Returns the content of localFile when it is not empty and not older than maxAge days
	 * (maxAge of 0 or less accepts any age). Otherwise fetches uri, stores the result in
	 * localFile and returns it; returns an empty string when fetching fails.
	 */
	public static String fetchWithCache(String uri, File localFile, int maxAge) {
		if (localFile.exists() && localFile.length() > 0) {
			if (maxAge <=0 || localFile.lastModified() > System.currentTimeMillis() - (maxAge * MILLIS_PER_DAY) ) {
				try {
					return FileUtils.readFile(localFile);
				} catch (IOException e1) {
					LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode("") + localFile);
				}
			}
		}
		
		try {
			String str = processWithDefault(uri);
			FileUtils.fileMatches(localFile, str);
			return str;
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode("") + e.getMessage());
		}
		
		return "";
	}
		
	

	public static String buildTimeOptions(String selectedTime) {
		StringBuffer sb = new StringBuffer();
		
		int hour=0, minute=0, interval=30;
		String hr="", min="", hrmin="", disp="", sz="";
		for (hour=0; hour<24; hour++) {
			for (minute=0; minute < (60/interval); minute++) {
				hr =  padLeft(hour + "", 2, '0');
				min = padLeft(  (minute*interval) +  "", 2, '0');
				hrmin = hr + min;
				disp = formatTime(hour,  minute*interval);
				sz = "";
				if (selectedTime != null && hrmin.equals(selectedTime)) {
					sz = ConstantStrings.decode("");
				}
				sb.append(ConstantStrings.decode("")).append (hrmin)
					.append(ConstantStrings.decode("")).append (sz)
					.append(ConstantStrings.decode("")).append (disp)
				.append(ConstantStrings.decode("")).append("\r\n");							
			}
		}
		
		return sb.toString();	
	}
	
	/**
	 * Formats long to date with time
	 */
	public static String formatDate2(long time) {		
		try {
			SimpleDateFormat dfStandard = new SimpleDateFormat(ConstantStrings.decode(""));
			return dfStandard.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	
	/**
	 * Sends a post request to the server and returns its response
	 * 
	 * @throws IOException 
	 */
	public static String httpPost(String serverUrl, Map<String, String> params, int connectTimeOutSec) throws IOException {
	    URL urlObject = new URL(serverUrl);
	    URLConnection conn = urlObject.openConnection();
	    
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setDefaultUseCaches(false);
	    
	    if (connectTimeOutSec > 0)
	    	conn.setReadTimeout(connectTimeOutSec);
	    
	    String userAgent = System.getProperty("velronia.http.user.agent", ""); 
	    if (userAgent.length() > 0) {
	    	conn.setRequestProperty(ConstantStrings.decode(""), userAgent);	    	
	    }	    
	    
	    OutputStreamWriter writer = writeFormBody(conn, params);	    

	    // Get the response
	    StringBuffer returnStr = new StringBuffer();	    
	    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    String line;
	    while ((line = rd.readLine()) != null) {
	    	returnStr.append(line).append("\r\n"); 
	    }
	    writer.close();
	    rd.close();
	    return  returnStr.toString();
	}

	/**
	 * Opens a web page in the default system browser.
	 * @throws URISyntaxException
	 * @throws IOException 
	 */
	public static void openInBrowser(String page) throws IOException,  URISyntaxException  {
		Desktop desktop = Desktop.getDesktop();
		desktop.browse(new URI(page));
	}

	/**
	 * Returns the current time formatted by formatDateTime(long).
	 */
	public static String getCurrentDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}
	
	public static String chopEnd(String str, int operations) {
		if (str == null) return null;
		if (operations >= str.length()) return str;
		
		return str.substring(0, str.length() - operations);
	}


	/**
	 * Prints the lines of the specified file (stopping after about 10000 lines), substituting variables from ht when it is given.
	 */
	public static void printFileLines(PrintWriter out, String fileName, Hashtable<String, String> ht) {
		String line = null;
		FileReader fr = null;
		BufferedReader br = null;
		int counter = 0;
		
		try {
			fr = new FileReader(fileName);
			br = new BufferedReader(fr);
			
			while ((line = br.readLine()) != null) {
				if (ht == null) {
					out.println(line);
				} else out.println(FileUtils.substituteVariables(line, ht));
				if (++counter > 10000) break;
			}
			fr.close();
		} catch (FileNotFoundException e) {
			out.println(e.toString());
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode(""), e);
		} catch (IOException ioe) {				
			LoggingFW.log( 40000, LOG_SOURCE,  ConstantStrings.decode(""), ioe);
			out.println(ioe.toString());
		}		
	}
	
	
	
	
	/**
	 * Formats timeMillis as a short date and time in a time zone whose raw offset is the given number of minutes.
	 */
	public static String formatInTimeZone(long timeMillis, float timeZoneDiffInMinutes) {
		try {
			// Get offset used by the server
			int serverOffSet = TimeZone.getDefault().getRawOffset();
			
			if (serverOffSet == -23232) {
				System.out.println(ConstantStrings.decode(""));
			}
			
			int tzOffSet = ((int) timeZoneDiffInMinutes) * 60 * 1000;
			String[] arrTimeZones = TimeZone.getAvailableIDs(tzOffSet);
			
			if (arrTimeZones == null || arrTimeZones.length <= 0) {
				return formatDateTime(timeMillis);
			}			
			
			TimeZone easternTz = TimeZone.getTimeZone(arrTimeZones[0]);			
			
			// Prefer the zone id named by the system property when it has this offset
			for (String timeZoneId : arrTimeZones) {
		        if (timeZoneId.equalsIgnoreCase(System.getProperty(ConstantStrings.decode(""), ConstantStrings.decode("")))) {
		        	TimeZone tzTemp = TimeZone.getTimeZone(timeZoneId);
		            if (easternTz.getRawOffset() == tzOffSet) {
		            	easternTz = tzTemp;
		            	break;
		            }	            
		        }
		    }
		    DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		    sdf.setTimeZone(easternTz);
		    
			return sdf.format(new Date(timeMillis));
		} catch (Exception e) {
			return "";
		}
	}
	

	
    public static String[] splitPath(String dir)  {
		  if (dir == null) return null;
		  dir = dir.replace('\\', '/');
		  
		  if (dir.startsWith(""))
			  dir = dir.substring(1);
		  
		  String[] arr = dir.split(Matcher.quoteReplacement(""));
		  return arr;
    }
    
	/**
	 * Reads up to len bytes into targetBuffer starting at off, stopping early at the end of the stream.
	 * Returns the number of bytes read.
	 */
	public static int readFully(InputStream is, byte[] targetBuffer, int off, int len) throws IOException {
		if (len < 0)
			throw new IllegalArgumentException(ConstantStrings.decode("") + len);
		
		int requestedBytes = len;
		
		while (len > 0) {
			int bytesRead = is.read(targetBuffer, off + (requestedBytes - len), len);
			if (-1 == bytesRead) {
				break;
			}			
			len -= bytesRead;
		}
		return requestedBytes - len;
	}


	/**
	 * Reverses the string; '\u00d0' becomes '1' and every character from '1' to 'z' is shifted up by one.
	 */
	public static String reverseIncrement(String in) {
		StringBuffer s = new StringBuffer();
		
		for (int i=in.length() - 1; i>=0; i--) {
			if (in.charAt(i) == ('\u00d0')) {
				s.append('1');				
			} else if (in.charAt(i)>='0' && in.charAt(i)<='z' && in.charAt(i)!='0') {
				s.append( (char)(in.charAt(i)+1) ); 
			} else s.append(in.charAt(i));
		}
		return s.toString();
	}
	
	/**
	 * Replaces every backslash in the path with a forward slash.
	 */
	public static String toForwardSlashes(String path) {
		if (path == null) return null;
		StringBuffer strBuf = new StringBuffer(path.length());
		for (int i=0; i<path.length(); i++) {
			if (path.charAt(i) == '\\') strBuf.append('/');
			else strBuf.append(path.charAt(i));
		}
		return strBuf.toString();
	}	
	
	/**
	 * Keeps letters, digits, space, tab, CR, LF, apostrophe and double quote; when allowPath is true
	 * every other character below 128 is kept as well. Any other code point is written as its number between two markers.
	 */
	public static String escapeNonAlphanumeric(String str, boolean allowPath) {
		StringBuffer buffer = new StringBuffer(str.length());
		int ch = 0;

		int strLen = str.length();

		for (int i = 0; i < strLen; i += Character.charCount(ch)) {
			ch = str.codePointAt(i);
			if (
					(ch >= 'a' & ch <= 'z')
					||
					(ch >= 'A' & ch <= 'Z')
					||
					(ch >= '0' & ch <= '9')
					||
					(ch == ' ')
					||
					ch == 9			// Tab
					||
					ch == 13		// CR
					||
					ch == 10		// New Line
					||
					ch == 39		// Apostrophe
					||
					ch == 34		// Double Quote		
					||
					(allowPath && ch < 128)
			) {
				buffer.append(str.charAt(i));
			} else {
				buffer.append(ConstantStrings.decode("")).append(ch).append(ConstantStrings.decode(""));	
			}
		}

		return buffer.toString();
	}


		
	/**
	 * Removes the nominated character from the string
	 */
	public static String removeCharacter(String str, char ch) {
		if (str == null) return null;
		
		StringBuffer buf = new StringBuffer();
		
		for (char cTemp: str.toCharArray()) {
			if (cTemp != ch) {
				buf.append(cTemp);
			}
		}
		return buf.toString();
	}


	public static String stripNonAlphanumeric(String phrase) {
		StringBuffer strBuffer = new StringBuffer(512);
		char[] chPhrase = phrase.toCharArray();
		for (int i=0; i<phrase.length(); i++) {
			if (
					( chPhrase[i] >= '0'   &&    chPhrase[i] <= '9'     ) 
					||
					( chPhrase[i] >= 'a'   &&    chPhrase[i] <= 'z'     ) 
					||
					( chPhrase[i] >= 'A'   &&    chPhrase[i] <= 'Z'     )
					) {
				strBuffer.append(chPhrase[i]);
			} else {
				strBuffer.append("");
			}
			
		}
		return strBuffer.toString();
	}

	/**
	 * Shows the wait cursor when state is true, the default cursor otherwise.
	 */
	public static void setWaitCursor(Component comp, boolean state) {
		if (state) {
			comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}	
	}

	

	/**
	 * Calls joinLines with an empty second argument.
	 */
	public static String cleanString(String value) {
		return joinLines(value, "");
	}


	public static String urlEncode(String expression) {
		try {
			return URLEncoder.encode(expression, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return expression;
		}
	}


	/**
	 * Parses a date or timestamp string to milliseconds; returns 0 when it can not be parsed.
	 */
	public static long parseDateToMillis(String dateStr)  {
		if (dateStr == null)
			return 0;
		
		try {
			java.sql.Date dtNew = java.sql.Date.valueOf(dateStr);
			return dtNew.getTime();
		} catch (Exception e) {
			// May be it is a timestamp with hours, minutes and seconds
			try {
				Timestamp tsNew =  Timestamp.valueOf(dateStr);
				return tsNew.getTime();
			} catch (Exception e2) {
				// Pick the separator used between the date parts
				String sep;
				String m;
				if (dateStr.indexOf("") > 0) {

					sep = "";
					m = dateStr; 
				} else if (dateStr.indexOf("") > 0) {

					sep = "";
					m = dateStr; 
				} else if (dateStr.indexOf(ConstantStrings.decode(""))>0) {

					sep = ConstantStrings.decode("");
					m = dateStr; 	
				} else return 0;

				String timeSuffix = m.toLowerCase().indexOf(ConstantStrings.decode("")) > 0 || dateStr.toLowerCase().indexOf(ConstantStrings.decode("")) > 0 ? ConstantStrings.decode("") : "";
									
				ParsePosition pp = new ParsePosition(0);
				SimpleDateFormat sdf1 = new SimpleDateFormat("" + sep + ConstantStrings.decode("") + sep + ConstantStrings.decode("") + timeSuffix);
				sdf1.setLenient(true);
				java.util.Date dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat(ConstantStrings.decode("") + sep + "" + sep + ConstantStrings.decode("") + timeSuffix);
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat("" + sep  + ConstantStrings.decode("") + sep + ConstantStrings.decode(""));
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				
				if (dt != null) {
					return dt.getTime();
				}
				
				pp = new ParsePosition(0);
				sdf1 = new SimpleDateFormat(ConstantStrings.decode("") + sep + "" + sep + ConstantStrings.decode(""));
				sdf1.setLenient(true);
				dt = sdf1.parse( dateStr,pp);
				
				if (dt != null) {
					return dt.getTime();
				}
				return 0;
			}			
		}
	}
	
	
	/**
	 * Returns true when key matches the pattern checked by NumberParser or starts with one of the known prefixes.
	 */
	public static boolean isUrl(String key) {
		if (key == null) return false;
		if (NumberParser.matches(key, ConstantStrings.decode(""))) {
			return true;
		} 
		
		if (key.startsWith(ConstantStrings.decode("")) || key.startsWith(ConstantStrings.decode(""))) {			
			return true;
		}
		
		if (key.startsWith(ConstantStrings.decode("")) || key.startsWith(ConstantStrings.decode(""))) {			
			return true;
		}
		return false;
	}
	
	/**
	 * Memory in mb. Used by memory capacity reporting routine.
	 */
	public static String getUsedMemoryMB() {
		return (( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() )  / 1000 / 1024) + ConstantStrings.decode("") ;
	}
	
	
	/**
	 * Reads the stream to its end into a byte array; returns null on an I/O error.
	 */
	public static byte[] readStream(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			int intBuf = 0;
			while ((intBuf = is.read()) != -1) {
				baos.write(intBuf);
			}
			
			return baos.toByteArray();
		} catch (IOException ioe) {
			LoggingFW.log( 20000, LOG_SOURCE,   ConstantStrings.decode("") + ioe.getMessage(), ioe);
		}
		return null;
	}
	
	/**
	 * Joins the toString() output of each item with separator
	 */
	public static String join(List<? extends Object> string, String separator) {
		if (string == null) {
			return "";
		}
		
		int items = string.size();
		StringBuffer sb = new StringBuffer(20* items);
		
		for (int i=0; i<items; i++) {
			if (i==items-1) sb.append(string.get(i).toString());
			else sb.append(string.get(i).toString()).append(separator);
		}
		return sb.toString();
	}

	/**
	 * Returns the part of input before the first occurrence of toRemove
	 */
	public static String removeCharacters(String input, char toRemove) {
		StringBuffer buffer = new StringBuffer();
		for (char cTemp: input.toCharArray()) {
			if (cTemp != toRemove) buffer.append(cTemp);
			else return buffer.toString();
		}
		return buffer.toString();
	}
	public static final String LINE_SEPARATOR  = System.getProperty(StringDecoder.decode(""));
	public static final int lLength  = LINE_SEPARATOR.length();
	public static final String USER_AGENT_CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36";
	public static final String USER_AGENT_EDGE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.0.0 Safari/537.36 Edg/111.0.1661.41";
	private static final String PLACEHOLDER  = "com.velronia.util.TGlob";
	public static final String USER_AGENT_FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/110.0";

	/**
	 * Reads a serialized object from a file, optionally gzipped. Returns null if the object
	 * cannot be read for a reason other than an I/O error.
	 */
	public static Object readObjectFile(boolean gzipped, String filePath) throws FileNotFoundException, IOException, ClassNotFoundException {

	    InputStream fileStream = new BufferedInputStream(new FileInputStream(filePath));
	    ObjectInputStream objectInputStream;
	    if (gzipped) {
	        objectInputStream = new ObjectInputStream(new GZIPInputStream(fileStream));
	    } else {
	        objectInputStream = new ObjectInputStream(fileStream);
	    }
	    Object result = null;
	    try {
	        result = objectInputStream.readObject();
	    } catch (IOException e) {
	        throw e;
	    } catch (Throwable t) {
	        LoggingFW.log(40000, PLACEHOLDER, StringDecoder.decode("") + filePath + StringDecoder.decode("") + t.getMessage());
	    } finally {
	        fileStream.close();
	    }
	    return result;
	}

	public static boolean isModifiedWithin(File file, long startMillis, long endMillis) {

	    if (startMillis == 0 && endMillis == 0) {
	        return true;
	    }
	    if (endMillis < startMillis) {
	        return false;
	    }
	    long lastModifiedMillis = file.lastModified();
	    if (startMillis == 0 && lastModifiedMillis < endMillis) {
	        return true;
	    }
	    if (endMillis == 0 && lastModifiedMillis > startMillis) {
	        return true;
	    }
	    if (startMillis < lastModifiedMillis && lastModifiedMillis < endMillis) {
	        return true;
	    }
	    return false;
	}

	public static String unescapeHtml(String html) {
	    return StringEscapeUtils.unescapeHtml(html);
	}

	/** Searches the pattern in the byte array, starting at the beginning. */
	public static int indexOfBytes(byte[] bytes, byte[] pattern) {
	    return indexOfBytes(bytes, pattern, 0);
	}

	/**
	 * Insert word wrap on a block of text, given a line length. Inserts the given delimiter (e.g.,
	 * a tab) upon hitting length without breaking words
	 */
	public static String wrapLines(String text, int maxLineLength, String lineBreak) {

	    if (text == null || text.length() == 0) {
	        return "";
	    }

	    // ── Short-circuit: no wrapping needed ───────────────────────────────────
	    if (text.length() <= maxLineLength) {
	        return text;
	    }

	    StringBuffer result = new StringBuffer(text.length() + 10);
	    char[] chars = text.toCharArray();
	    int counter = 1;

	    for (int i = 0; i < chars.length; i++) {
	        if (counter >= maxLineLength
	            && (chars[i] == ' ' || chars[i] == '\t')) {
	            result.append(lineBreak);
	            counter = 1;
	        } else {
	            counter++;
	            result.append(chars[i]);
	        }
	    }

	    return result.toString();
	}
	/** Copies a file to an output stream, and notifies the progress listener */
	public static void copyFileWithProgress(File sourceFile, OutputStream destStream,
	    ProgressListener2 progressListener) throws IOException {

	    InputStream inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
	    byte[] buffer = new byte[4096];
	    long totalWritten = 0;
	    boolean cancelled = false;

	    while (true) {
	        int bytesRead = inputStream.read(buffer);
	        if (bytesRead <= 0) {
	            break;
	        }
	        destStream.write(buffer, 0, bytesRead);
	        totalWritten += bytesRead;
	        if (progressListener != null) {
	            progressListener.onProgress(sourceFile.length(), totalWritten);
	        }
	        if (cancelled) {
	            break;
	        }
	    }
	    inputStream.close();
	    destStream.flush();
	}

	/** Reads a serialized object from a byte array, optionally gzipped. */
	public static Object readObjectBytes(boolean gzipped, byte[] data) throws IOException,
	    ClassNotFoundException {

	    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	    ObjectInputStream objectStream = null;

	    if (gzipped) {
	        objectStream = new ObjectInputStream(
	            new GZIPInputStream(byteStream)
	        );
	    } else {
	        objectStream = new ObjectInputStream(byteStream);
	    }

	    Object result = objectStream.readObject();
	    byteStream.close();
	    return result;
	}

	/**
	 * Reads a UTF-8 file and returns the content in a string.
	 */
	public static String readFile(File sourceFile) throws FileNotFoundException, IOException {

	    StringBuffer buffer = new StringBuffer(2048);
	    Reader reader = new InputStreamReader(
	        new BufferedInputStream(new FileInputStream(sourceFile)),
	        Charset.forName("UTF-8")
	    );
	    BufferedReader lineReader = new BufferedReader(reader);

	    String line;
	    while ((line = lineReader.readLine()) != null) {
	        buffer.append(line).append(LINE_SEPARATOR);
	    }
	    reader.close();
	    return buffer.toString();
	}

	/**
	 * Accepts a line from the console.
	 */
	public static String readConsoleLine() {

	    String consoleLine = null;
	    try {
	        BufferedReader stdInReader =
	            new BufferedReader(new InputStreamReader(System.in));
	        consoleLine = stdInReader.readLine();
	        if (consoleLine == "") {
	            consoleLine = "";
	        }
	    } catch (IOException e) {
	        System.err.println(e.getMessage());
	    }
	    return consoleLine;
	}

	/** Passes the text through a new TextHelper. */
	public static String decodeText2(String encodedText) {

	    TextHelper helper = new TextHelper();
	    return helper.process(encodedText);
	}

	/** Centers the container on its parent, or on the screen when there is no parent. */
	public static void centerOn(Container container, Container parentContainer) {

	    if (parentContainer == null) {
	        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	        Dimension containerSize = container.getSize();
	        if (containerSize.height > screenSize.height) {
	            containerSize.height = screenSize.height;
	        }
	        if (containerSize.width > screenSize.width) {
	            containerSize.width = screenSize.width;
	        }
	        container.setLocation(
	            (screenSize.width - containerSize.width) / 2,
	            (screenSize.height - containerSize.height) / 2
	        );
	        return;
	    }

	    Dimension containerSize = container.getPreferredSize();
	    Dimension parentSize = parentContainer.getSize();
	    Point parentLocation = parentContainer.getLocationOnScreen();

	    container.setLocation(
	        (parentSize.width - containerSize.width) / 2 + parentLocation.x,
	        (parentSize.height - containerSize.height) / 2 + parentLocation.y
	    );
	}

	/**
	 * Handles every segment of text between the start and end markers built from the marker
	 * name. If removeMarkers is true, the segment, markers included, is blanked out with spaces
	 * (control characters are kept); otherwise the segment is cut out of the text.
	 */
	public static String replaceMarkedSection(String text, String markerName,
	    boolean removeMarkers) {

	    StringBuffer result = new StringBuffer(text.length());
	    char[] chars = text.toCharArray();

	    String startMarker = new StringBuilder(StringDecoder.decode("")).append(markerName).append(StringDecoder.decode("")).toString();
	    String endMarker =
	        new StringBuilder(StringDecoder.decode("")).append(markerName).append(StringDecoder.decode("")).toString();

	    int startIndex = RegexUtil.indexOfPattern(text, startMarker);
	    int endIndex =
	        RegexUtil.indexOfPatternFrom(text, endMarker,
	            startIndex + startMarker.length());

	    if (!(startIndex > 0 && endIndex > 0)) {
	        return text;
	    }

	    if (removeMarkers) {
	        for (int i = startIndex; i < endIndex + endMarker.length(); i++) {
	            chars[i] = chars[i] > 13 ? ' ' : chars[i];
	        }
	        result.append(chars);
	    } else {
	        result.append(text.substring(0, startIndex));
	        result.append(text.substring(endIndex + endMarker.length(), text.length()));
	    }

	    return replaceMarkedSection(result.toString(), markerName, removeMarkers);
	}

	/** Writes the paths of the file tree to the stream and returns how many were written. */
	public static int writeTree(File directory, FilenameFilter filter, DataOutputStream outputStream,
	    boolean includeDirectories) throws IOException {

	    int count = 0;
	    if (directory.isDirectory()) {
	        if (includeDirectories) {
	            count++;
	            outputStream.writeUTF(directory.getPath());
	        }
	        File[] listing = filter == null ? directory.listFiles()
	            : directory.listFiles(filter);
	        if (listing != null) {
	            count++;
	            outputStream.writeUTF(directory.getPath());
	            for (int i = 0; i < listing.length; i++) {
	                File child = listing[i];
	                count += writeTree(child, filter, outputStream, includeDirectories);
	            }
	            return count;
	        }
	        return count;
	    }
	    count++;
	    outputStream.writeUTF(directory.getPath());
	    return count;
	}

	/**
	 * Prints the given label and some runtime information.
	 */
	public static void printInfo(String label) {

	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(label).append(StringDecoder.decode("")).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(totalMemoryMb()).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(getUsedMemoryMB()).toString());
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(getMaxMemoryMb()).toString());
	}

	/**
	 * Writes the template with the given variables into a string and returns it.
	 */
	public static String substitute(String templateText, Hashtable<String, String> variableMap) {

	    StringWriter writer = new StringWriter(1024);
	    FileUtils.printFileLines(
	        new PrintWriter(writer, true),
	        templateText,
	        variableMap
	    );
	    return writer.toString();
	}

	/**
	 * Reads lines from a file into the collection. Blank lines and lines that start with the
	 * marker prefix (after being trimmed) are skipped.
	 */
	public static boolean loadLines(Collection<String> collection, File sourceFile,
	    boolean toLowerCase) {

	    if (!sourceFile.exists()) {
	        return false;
	    }
	    try {
	        FileReader fileReader = new FileReader(sourceFile);
	        LineNumberReader lineNumberReader = new LineNumberReader(fileReader);

	        while (true) {
	            String line = lineNumberReader.readLine();
	            if (line == null) {
	                break;
	            }
	            String trimmed = line.trim();
	            if (trimmed.length() <= 0 || trimmed.startsWith(StringDecoder.decode(""))) {
	                continue;
	            }
	            collection.add(toLowerCase ? line.toLowerCase().trim() : trimmed);
	        }

	        fileReader.close();
	        return true;
	    } catch (FileNotFoundException e) {
	        return false;
	    } catch (IOException e) {
	        return false;
	    }
	}

	public static String resolveName(String escapedName) throws VelroniaException {
		return TextCodec.decode(escapedName);
	} 

	/**
	 * Returns system time minus x minutes
	 */
	public static long millisMinutesAgo(int minutes) {

	    return System.currentTimeMillis() - 60000L * minutes;
	}
	/**
	 * Creates and returns a string made of the input string, without line breaks. The passed
	 * string can have any type of line breaks (CRLF, or just CR or LF) in it. When we detect a
	 * line break, we use the string specified in the parameter lineSeparator. Can be used to get
	 * rid of line breaks in a piece of text. Leaves non-line break characters untouched.
	 */
	public static String joinLines(String inputText, String lineSeparator) {

	    if (inputText == null || inputText.length() == 0) {
	        return "";
	    }
	    LineNumberReader lineReader = new LineNumberReader(new StringReader(inputText));
	    StringBuffer result = new StringBuffer(inputText.length());

	    while (true) {
	        try {
	            String line = lineReader.readLine();
	            if (line == null) {
	                break;
	            }
	            if (result.length() > 0 && lineSeparator != null && lineSeparator.length() > 0) {
	                result.append(lineSeparator);
	            }
	            result.append(line);
	        } catch (IOException e) {
	            break;
	        }
	    }

	    return result.toString();
	}

	/**
	 * Turns a string into an input stream
	 */
	public static InputStream toInputStream(String inputString) {

	    return new ByteArrayInputStream(inputString.getBytes());
	}

	public static int parseIntOrDefault(String value, int defaultValue) {

	    if (value == null || value.isEmpty()) {
	        return defaultValue;
	    }
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultValue;
	    }
	}
	/**
	 * Copies an entire file to an outputstream (without closing the stream).
	 */
	public static void copyFile(File sourceFile, OutputStream destStream) throws IOException {

	    copyFileWithProgress(
	        sourceFile,
	        destStream,
	        (ProgressListener2) null
	    );
	}

	/**
	 * Creates and returns a string made of the tokens found in the input string. Uses the passed
	 * delimiters to find tokens and joins them up with the passed separator.
	 */
	public static String joinTokens(String inputText, String delimiters,
	    String separator) {

	    if (inputText == null || delimiters == null) {
	        return "";
	    }
	    StringBuffer result = new StringBuffer(inputText.length());
	    StringTokenizer tokenizer = new StringTokenizer(inputText, delimiters);

	    while (tokenizer.hasMoreTokens()) {
	        result.append(tokenizer.nextToken()).append(separator);
	    }
	    return result.toString();
	}

	/**
	 * Calls setWaitCursor for the component on a new thread.
	 */
	public static void centerAsync(Component component, boolean setVisible) {

	    final boolean visible = setVisible;
	    Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            FileUtils.setWaitCursor(component, visible);
	        }
	    };
	    new Thread(runnable).start();
	}

	/**
	 * Copies a file to a destination.
	 */
	public static void copyFileFull(File sourceFile, File destFile)
							throws IOException {

		copyFileWithLength(sourceFile, destFile, sourceFile.length());
	}

	/**
	 * Shows a dialog box with the given options. Returns the index of the chosen option, or -1.
	 */
	public static int showChoiceDialog(Component parent, String title, String message,
	    String[] options) {

	    JOptionPane optionPane =
	        new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
	            JOptionPane.YES_NO_OPTION, null, options);
	    JDialog dialog = optionPane.createDialog(parent, title);
	    dialog.setVisible(true);
	    Object selectedValue = optionPane.getValue();

	    if (selectedValue == null) {
	        return -1;
	    }
	    for (int i = 0; i < options.length; i++) {
	        if (selectedValue.equals(options[i])) {
	            return i;
	        }
	    }
	    return -1;
	}
	/** Copies a file to an output stream without a callback and returns the result of the copy. */
	public static long copyFileReturningSize(File sourceFile, OutputStream destStream)
	    throws IOException {

	    return copyFileWithProgress(sourceFile, destStream, (ProgressCallback) null);
	}

	/**
	 * Loads the passed file into the passed collection, keeping the case of the lines. Returns
	 * true if the file could be read, or false otherwise.
	 */
	public static boolean loadLinesDefault(Collection<String> collection, File sourceFile) {

	    return loadLines(collection, sourceFile, false);
	}

	/**
	 * Recursively deletes a file or directory.
	 */
	public static boolean deleteRecursively(File fileOrDir) {

	    if (!fileOrDir.exists()) {
	        return false;
	    }
	    if (fileOrDir.isDirectory()) {
	        String[] children = fileOrDir.list();
	        if (children == null) {
	            return false;
	        }
	        for (int i = 0; i < children.length; i++) {
	            if (!deleteRecursively(new File(fileOrDir, children[i]))) {
	                return false;
	            }
	        }
	    }
	    return fileOrDir.delete();
	}

	public static int parseIntSafe(String value, int defaultValue) {

	    try {
	        return parseLeadingInt(value);
	    } catch (VelroniaException e) {
	        return defaultValue;
	    }
	}

	/** Surrounds the input with random alphanumeric characters on both sides. */
	public static String padWithRandomChars(String input, int paddingCount) {

	    // Build list of alphanumeric chars
	    char[] alphanumeric = new char[62];
	    int index = 0;
	    char candidate = '0';
	    while (candidate <= 'z') {
	        if ((candidate >= '0' && candidate <= '9')
	            || (candidate >= 'A' && candidate <= 'Z')
	            || (candidate >= 'a' && candidate <= 'z')) {
	            alphanumeric[index++] = candidate;
	        }
	        candidate++;
	    }

	    StringBuffer result = new StringBuffer(input.length() + paddingCount * 2);

	    for (int i = 0; i < paddingCount; i++) {
	        int randomIndex = randomInRange(0, 61);
	        result.append(alphanumeric[randomIndex]);
	    }

	    result.append(input);

	    for (int i = 0; i < paddingCount; i++) {
	        int randomIndex = randomInRange(0, 61);
	        result.append(alphanumeric[randomIndex]);
	    }

	    return swapPairedChars(result.toString());
	}

	public static String toBinaryString(int value) {

	    return Integer.toBinaryString(value);
	}

	public static String[] splitToStringArray(String line) {

	    String[] emptyArray = new String[] {};
	    List<String> tokens = tokenize(line);
	    return tokens.toArray(emptyArray);
	}

	/**
	 * Copies the first length bytes of a file to another file, or the whole file when length is
	 * not positive. The destination file is overwritten.
	 */
	public static void copyFileWithLength(File fromFile, File toFile, long length)
	    throws IOException {

	    if (length <= 0) {
	        length = fromFile.length();
	    }
	    copyFileSegment(fromFile, toFile, 0L, length);
	}

	/**
	 * Returns system time minus x hours
	 */
	public static long millisHoursAgo(int hours) {

	    return System.currentTimeMillis() - 3600000L * hours;
	}

	/**
	 * Writes the passed string to a named file, using the given character encoding, or the
	 * platform default if the encoding is null. Returns false if the file could not be written.
	 */
	public static boolean writeStringToFile(File destFile, String content,
	    String encoding) {

	    try {
	        PrintWriter writer =
	            encoding == null ? new PrintWriter(
	                new BufferedWriter(new FileWriter(destFile))) : new PrintWriter(
	                destFile,
	                encoding);
	        writer.write(content);
	        writer.flush();
	        writer.close();
	        return true;
	    } catch (IOException e) {
	        LoggingFW.log(
	            40000,
	            PLACEHOLDER,
	            e.getMessage());
	        return false;
	    }
	}

	/**
	 * Formats a long as a number with commas separating thousands
	 */
	public static String formatNumber(long value) {

	    return NumberFormat.getInstance().format(value);
	}
	
	public static String formatTimestamp2(long millis) {

	    String format = StringDecoder.decode("");
	    SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
	    return dateFormatter.format(new Date(millis));
	}
	
	/**
	 * Shows a yes/no/cancel dialog.
	 * Returns YES_OPTION, NO_OPTION or CANCEL_OPTION
	 */
	public static int showYesNoDialog(Component parent, String title, String question) {

	    return JOptionPane.showConfirmDialog(
	        parent,
	        title,
	        question,
	        JOptionPane.YES_NO_CANCEL_OPTION
	    );
	}

	/**
	 * Copies a segment of a file to a destination, which is overwritten.
	 */
	public static void copyFileSegment(File sourceFile, File destFile, long startOffset,
	    long length) throws IOException {

	    FileInputStream fileInputStream = new FileInputStream(sourceFile);
	    FileOutputStream fileOutputStream = new FileOutputStream(destFile);
	    FileChannel inputChannel = fileInputStream.getChannel();
	    FileChannel outputChannel = fileOutputStream.getChannel();

	    long remainingBytes = length <= 0 ? sourceFile.length() : length;
	    long bytesTransferred = remainingBytes;

	    while (remainingBytes > 0) {
	        bytesTransferred = inputChannel.transferTo(startOffset, remainingBytes, outputChannel);
	        if (bytesTransferred <= 0) {
	            // end of the source file reached
	            break;
	        }
	        remainingBytes -= bytesTransferred;
	        startOffset += bytesTransferred;
	    }
	    inputChannel.close();
	    outputChannel.close();
	    fileInputStream.close();
	    fileOutputStream.close();
	}

	/** Replaces occurrences of oldValue in text with newValue. */
	public static String replaceOccurrences(String text, String oldValue,
	    String newValue, boolean caseSensitive) {

	    return FileUtils.replaceText(
	        text,
	        oldValue,
	        newValue,
	        caseSensitive,
	        false
	    );
	}
	
	/**
	 * Generates a random id made of the length of a random alphanumeric part, that part itself
	 * and a value derived from it.
	 */
	public static String generateId() {

	    int length = randomInRange(10, 15);
	    String alphanumeric = randomAlphanumeric(length);
	    String hash = hashToDigits(alphanumeric, StringDecoder.decode(""));
	    return new StringBuilder(String.valueOf(length)).append(alphanumeric).append(hash).toString();
	}

	/**
	 * Reads the stream as UTF-8 text, stopping after about maxBytes bytes when maxBytes is
	 * positive. A read error ends the reading but keeps what was read so far.
	 */
	public static String readStreamToString2(InputStream inputStream, long maxBytes) {

	    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
	    long totalRead = 0;

	    try {
	        int currentByte;
	        while ((currentByte = inputStream.read()) != -1) {
	            if (maxBytes > 0 && totalRead > maxBytes) {
	                break;
	            }
	            totalRead++;
	            byteOutputStream.write(currentByte);
	        }
	    } catch (IOException e) {
	        // keep the bytes read so far
	    }
	    try {
	        byte[] allBytes = byteOutputStream.toByteArray();
	        return new String(allBytes, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        LoggingFW.log(
	            40000,
	            PLACEHOLDER,
	            e.getMessage(),
	            e
	        );
	        return "";
	    }
	}

	/**
	 * Returns a string array of strings, given a string and the length of each element. Handy for
	 * breaking a blob of text into smaller pieces.
	 */
	public static String[] splitIntoChunks(String text, int chunkLength) {

	    int chunkCount;
	    if (text.length() % chunkLength == 0) {
	        chunkCount = text.length() / chunkLength;
	    } else {
	        chunkCount = (text.length() / chunkLength) + 1;
	    }

	    char[] chars = text.toCharArray();
	    List<StringBuffer> buffers = new ArrayList<>();
	    int i, j;
	    for (i = 0, j = 0; j < chunkCount; j++) {
	        buffers.add(new StringBuffer());
	    }

	    for (i = 0, j = 0; i < chars.length; i++) {
	        buffers.get(i / chunkLength).append(chars[j++]);
	    }

	    String[] result = new String[chunkCount];
	    for (i = 0, j = 0; j < buffers.size(); j++) {
	        result[i++] = buffers.get(j).toString();
	    }

	    return result;
	}

	/** Formats a date to something like 20220101 */
	public static String formatDateCompact(java.util.Date date) {

	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTime(date);
	    return calendar.get(GregorianCalendar.YEAR)
	        + padNumber(calendar.get(GregorianCalendar.MONTH) + ONE, 2)
	        + padNumber(calendar.get(GregorianCalendar.DATE), 2);
	}

	/** Checks the address with isValidIpAddress, passing false as its flag. */
	public static boolean isValid(String ipAddress) {

	    return FileUtils.isValidIpAddress(ipAddress, false);
	}

	/**
	 * Returns the passed path without its last element.
	 */
	static public String normalizePath(final String path, final boolean isWindows) {

	    if (path == null) {
	        return null;
	    }

	    boolean absolutePath =
	        path.startsWith("") || path.startsWith(StringDecoder.decode(""));

	    String[] tokens = splitPath(path);
	    if (tokens == null) {
	        return null;
	    }

	    if (tokens.length == 0) {
	        return "";
	    }

	    final String separator = isWindows ? "" : LINE_SEPARATOR2;

	    StringBuffer buffer = new StringBuffer();
	    for (int i = 0, j = i; i < tokens.length - 1; i = j) {
	        if (buffer.length() > 0) {
	            buffer.append(separator);
	        }
	        buffer.append(tokens[j++]);
	    }

	    return absolutePath ? separator + buffer.toString() : buffer.toString();
	}
	/** Formats a timestamp with the short date and time style of the default locale. */
	public static String formatDateTime(long timeMillis) {

	    try {
	        DateFormat formatter =
	            DateFormat.getDateTimeInstance(
	                DateFormat.SHORT,
	                DateFormat.SHORT
	            );
	        return formatter.format(new java.util.Date(timeMillis));
	    } catch (Exception e) {
	        return "";
	    }
	}
	public static final String EMPTY = "";
	private static final String BLANK = "";
	public static final long TEN_MINUTES = 600000L;
	public static final String NO_VALUE = "";
	public static final int DEFAULT_FLAG = 1;
	
	

 

	public static File resolveFile(Component r, String title, String filter, boolean dirOnly, int saveOrOpen) {
		File file = null;

		if (filter == null || filter.trim().length() == 0) {
			file = chooseFile(r, title, (String[])null, dirOnly, saveOrOpen);
		} else {
			String filters[] = { filter };
			file = chooseFile(r, title, filters, dirOnly, saveOrOpen);
		}
		return file;
	}



	public static boolean isNumber(String num, boolean allowSpace) {
		if (num == null) {
			return false;
		}
		char numC[] = num.toCharArray();
		for (char test: numC) {
			if (allowSpace == true && Character.isWhitespace(test)) {
				continue;
			} else if (test == '.' || test == '-' || test == ',' || Character.isDigit(test)) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	public static String padLong(long i, int len) {
		return FileUtils.padNumber((int)i, len);
	}

	/**
	 * Copies the contents of the file to the given stream.
	 * @param file
	 * @param stream
	 * @params progressCallback Callback called from time to time with bytes processed in this file
	 * @return the number of bytes copied
	 * @throws IOException
	 */
	public static long copyFileWithProgress(final File file, OutputStream stream, ProgressCallback progressCallback) throws IOException {
		long bytesProcessed = 0;
		FileInputStream fileInput = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fileInput);
		int intsRead = 0;
		byte bytes[] = new byte[8192];
		int counter = 0;

		try {
			while (true) {
				intsRead = bis.read(bytes);
				if (intsRead > 0) {
					bytesProcessed += intsRead;
					stream.write(bytes, 0, intsRead); // write to target stream
					if (intsRead < bytes.length) {
						break;
					}
					
					if (counter%3000 ==0 && progressCallback!=null) {
						progressCallback.reportProgress(bytesProcessed);
					}

					counter ++;

				} else {
					break;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(30000, StringCipher.decode(""), StringCipher.decode("") + file.getAbsolutePath()
				+ StringCipher.decode("") + e.getMessage() + StringCipher.decode("") + bytesProcessed
				+ StringCipher.decode(""));
			throw e;
		} finally {
			bis.close();
			fileInput.close();
		}
		
		if (progressCallback!=null) {
			progressCallback.reportProgress(bytesProcessed);
		}		

		return bytesProcessed;
	}

	public static String removeExtension(String existingName) {
		if (existingName == null) {
			return null;
		}
		int idx2 = existingName.lastIndexOf('.');
		if (idx2>0) {
			existingName =  existingName.substring(0, idx2);
		}
		return existingName;
	}
	
	public static int copyFilesFiltered(File srcDir, File targetDir, FileFilter acceptedOnly, boolean reverse, int level) throws IOException {
		return copyFiles(srcDir, targetDir, acceptedOnly, reverse, level, true);
	}	
	
	public static String formatDate(long time, boolean includeSubSecondTimeComponent) {
		try {
			SimpleDateFormat df = new SimpleDateFormat( (includeSubSecondTimeComponent ? StringCipher.decode("") : StringCipher.decode("")));
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the size of a given directory, including its sub-directories and the files in those
	 * directories.
	 * 
	 * @param file The directory for which the size should be calculated 
	 * @return
	 */
	public static long calculateSize(File file) {
		
		if (file.exists() == false) {
			return 0;
		}
		
		if (file.isDirectory() == false) {
			return file.length();
		}
		
		// Return the sum 
		File[] files = file.listFiles();
		if (files == null) {
			return 0;
		}
		long size = 0;
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory() == true ) {
				size = size + calculateSize(files[i]);
			} else {
				size = size + files[i].length();
			}
		}
		return size;
	}
	
	public static String joinParts(String a) {
		if (a == null) {
			return null;
		}
		String parts[] = splitPath(a);
		if (parts == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<parts.length-1; i++) {
			sb.append(parts[i]).append("");
		}
		return sb.toString();
	}

	
	public static String normalizeEntities(String str, boolean normalizeDecimalToNumber) {
		
		final int none = 0;
		final int inEntity = 1;
		char data[] = str.toCharArray();
		int dataLen = str.length();
		StringBuffer finalStr = new StringBuffer(dataLen);
		StringBuffer entity = new StringBuffer(10);
		int state = none;
		int maxEntityLen = EntityTable.maxEntityLength();
		
		for (int i=0; i<dataLen; i++) {
			
			switch (data[i]) {
			case '&':
				while (true) {
					if (state == none) {
						state = inEntity;
						entity.setLength(0);
						entity.append('&');
						break;
					} else {
						finalStr.append(entity);
						entity.setLength(0);
						finalStr.append('&');
						break;
					}
				}
				break;

			case (';'):
				if (state == inEntity) {
					if (entity.length() > maxEntityLen || EntityTable.isKnownEntity(entity.toString() + StringCipher.decode("")) == false) {
						finalStr.append(entity).append(';');
						state = none;
						entity.setLength(0);
					} else {
						if (normalizeDecimalToNumber) {
							finalStr.append(' ');
						} else {
							String spaces = padString("", entity.length()+1, ' ');
							finalStr.append(spaces);
						}
						state = none;
						entity.setLength(0);
					}
				} else if (state == none) {
					finalStr.append(data[i]);
				}
				break;
				
			default:
				if (state == none) {
					finalStr.append(data[i]);
				} else if (state == inEntity) {
					if (entity.length() >= maxEntityLen) {
						finalStr.append(entity).append(data[i]);
						entity.setLength(0);
						state = none;
					} else {
						entity.append(data[i]);
					}
				}
			}

		}

		if (state == inEntity) {
			if (entity.length() > 0) {
				finalStr.append(entity);
			}
		}
		return finalStr.toString();
	}
	
	/**
	 * Escapes binary data into printable text. The given delimiter is placed between the escaped bytes.
	 * @param bites
	 * @return
	 */
	public static String escapeBytes(final byte[] bites, final String lineDelimiter) {
		
		StringBuffer sb = new StringBuffer(1024);
		if (bites == null) {
			return "";
		}
		boolean first = true;
		for (int i = 0; i < bites.length; i++) {
			if (first == false) {
				sb.append(lineDelimiter);
			}
			if (bites[i] == 0) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 10) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 13) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 9) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 8) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] == 32) {
				sb.append(StringCipher.decode(""));
			} else if (bites[i] >= 33 && bites[i] <= 126) {
				sb.append((char)bites[i]);
			} else {
				sb.append(StringCipher.decode("")).append((int)bites[i]).append(StringCipher.decode(""));
			}
			first = false;
		}
		return sb.toString();
	}
	
	/**
	 * Wraps long lines
	 * @param str The string to wrap
	 * @param lineLen Wrap after this many characters
	 * @param lineDelimiter Use this line delimiter
	 * @return The wrapped string
	 */
	public static String wrapLines2(String str, int lineLen, String lineDelimiter) {
		
		if (str == null || str.length() == 0)  {
			return "";
		}
		String line = null;
		LineNumberReader r = new LineNumberReader( new StringReader(str));
		StringBuffer sb = new StringBuffer(str.length()+100);
		
		try {
			while (true) {
				line = r.readLine();
				if (line == null) {
					break;
				}
				sb.append(wrapLines(line, lineLen, lineDelimiter)).append(lineDelimiter);
			}
		} catch (IOException ex) { // should never happen
			return str;
		}


		return sb.toString();
		
	}	

 
	public static String formatShortDate(long time) {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	

	/**
     * Function that prompts the user for input
     * @param parent
     * @param message
     * @return
     */
	public static String promptInput(Component parent, String message) {
		return JOptionPane.showInputDialog(parent, message, StringCipher.decode(""), JOptionPane.QUESTION_MESSAGE);
	}
	
	
	/**
     * Returns the current time as hours, minutes, seconds and milliseconds, separated by the given
     * separator. Without a separator, the parts are written one after another.
     *  
     * @param colon
     * @return
     */
    public static String currentTimeStamp(String colon) {
    	
    	GregorianCalendar  gc = new GregorianCalendar();
    	if (colon == null || colon.length() == 0) {
    		return FileUtils.padNumber(gc.get(Calendar.HOUR), 2) + FileUtils.padNumber(gc.get(Calendar.MINUTE), 2)
    		+ FileUtils.padNumber(gc.get(Calendar.SECOND), 2) + StringCipher.decode("") + FileUtils.padNumber(gc.get(Calendar.MILLISECOND), 3); 
    	} else {
    		return FileUtils.padNumber(gc.get(Calendar.HOUR), 2) + colon + FileUtils.padNumber(gc.get(Calendar.MINUTE), 2)
    		+ colon + FileUtils.padNumber(gc.get(Calendar.SECOND), 2) + colon + FileUtils.padNumber(gc.get(Calendar.MILLISECOND), 3);
    	}
    }	
    
    
	/**
	 * Strips all HTML tags from the given string.
	 * @param str original string (HTML body)
	 * @param saveFormatting if true, leading and trailing blanks are kept and tags are replaced by blanks
	 * @param addBreaks if true, a line break is added after each closing tag; ignored when saveFormatting is true
	 * @return stripped string
	 */
	public static String stripTags (String str, boolean saveFormatting, boolean addBreaks) {
		
		char data[] = str.toCharArray();
		StringBuffer stripped= new StringBuffer(str.length());
		StringBuffer strData = new StringBuffer(10);
		final int none=0;             		// not inside a tag
		final int inTag = 1;          		// inside a tag
		
		// If we are preserving formatting, no line breaks are added
		if (saveFormatting) {
			addBreaks = false;
		}
		
		int state = none;
		boolean start = false;
		boolean endBreakFound = false;
		
		for (int i=0; i< data.length; i++) {
			
			switch (data[i]) {
			case ('<'): // opening tag
				state = inTag;
				
				// This can matter in tags like <TAG1>tag1</TAG>
				if (saveFormatting) {
					strData.append(' ');
				}
				
				if (strData.length() > 0) {
					
					// We maintain the leading and trailing blanks if we are preserving formatting
					if (saveFormatting) {
						stripped.append(strData.toString());
						strData.setLength(0);
					} else {
						stripped.append(strData.toString().trim()).append(' ');
						strData.setLength(0);
					}
				}
				start = true;
				break;
				

			case ('>'): // closing tag
				state = none;
				
				if (saveFormatting) {
					strData.append(' ');
				}

				// A closing tag such as </P> ends a line
				if (addBreaks && endBreakFound == true) {
					stripped.append ("\r\n");
				}
				endBreakFound = false;
				start = false;
				break;


			default:
				if (start == true && data[i] == '/') {
					endBreakFound = true;
				}
				start = false;
				if (state == none) { // Not in tag
					strData.append(data[i]);
					
				} else if (state == inTag) {
					
					// Characters inside a tag become blanks when formatting is kept
					if (saveFormatting) {
						strData.append(' ');
					}
					
				}
				
				break;
			}
		}

		if (saveFormatting) {
			stripped.append(strData.toString());
		} else {
			stripped.append(strData.toString().trim()).append(' ');
		}
		
		
		if (saveFormatting) {
			return stripped.toString();
		} else {
			return stripped.toString().trim();
		}
	}
	
	/**
	 * Gets the string data from the specified file name
	 * @param fileNameWithPath
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile(String fileNameWithPath) throws FileNotFoundException, IOException {
		return readFile(new File(fileNameWithPath));
	}

	/**
	 * Returns the specified integer value with the specified number of digits. Used to pad 
	 * month, year, and seconds component.
	 * @param val The number to pad (such as 245)
	 * @param length the total length of string including the number (such as 5)
	 * @return The padded string (such as 00245)
	 */ 
	public static String padNumber(final int val, final int length) {
		String buf = Integer.toString(val);
		int bufferLen = buf.length();
		if (bufferLen >= length) {
			return buf;
		}
		char chars[] = new char[length];
		int pos = bufferLen-1;
		for (int i=length-1; i>=0; i--, pos--) {
			if (pos>=0) {
				chars[i] = buf.charAt(pos);
			} else {
				chars[i] = '0';
			}
		}
		return new String(chars);
	}
	
	public static char[] encodeBase64Url(byte[] bytesIn) {
		char chars[] = LineEncoder.encode(bytesIn);
		for (int i=0; i<chars.length; i++) {
			if (chars[i] == '+') {
				chars[i] = '-';
			} else if (chars[i] == '/') {
				chars[i] = '_';
			}
		}
		return chars;
	}
	
	public static String toCharCodes(String s) {
		StringBuffer sb = new StringBuffer();
		for (char c : s.toCharArray()) {
			sb.append(StringCipher.decode("")).append((int) c).append(StringCipher.decode(""));
		}
		return sb.toString();
	}
	
	/**
	 * Returns the time zone offset in milli seconds
	 * @return
	 */
	public static int getTimeZoneOffset() {
		TimeZone z = TimeZone.getDefault();
		return z.getOffset(GregorianCalendar.getInstance(z).getTimeInMillis());
	}

    /**
     * Returns true if the user clicks yes. False otherwise
     * @param parent
     * @param message
     * @return
     */
    public static boolean confirm(Component parent, String message) {
    	if (JOptionPane.showConfirmDialog(parent, message, StringCipher.decode(""), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
	public static String formatMediumDate(long time) {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static <T> boolean swap(List<T> list, int idx1, int idx2) {
		if (list == null) {
			return false;
		}
		if (idx1 < 0 || idx2 < 0) {
			return false;
		}
		if (idx1 >= list.size() || idx2 >= list.size()) {
			return false; 
		}

		T temp = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, temp);
		return true;
	}
	
	/**
	 * Writes the contents of the specified set to a file. Each item in the set 
	 * must override the toString() method.
	 * @param set
	 * @param file
	 * @param isSorted If set to true, the items in the set are sorted before written to the file
	 * @throws IOException
	 */
	public static void writeSetToFile(Set<?> set, File file, boolean isSorted) throws IOException {
		if (set == null || file == null) {
			return;
		}
		ArrayList<String> list = new ArrayList<String>(set.size());
		for (Object object: set) {
			list.add(object.toString());
		}
		if (isSorted) {
			Collections.sort(list);
		}
		FileUtils.writeLines(list, file);
	}
	
	public static String formatDuration3(long duration) {
		
		StringBuffer sb = new StringBuffer(32);
		long hours = (int)(duration/(60*60*1000));
		long minutes = (int)((duration-hours*60*60*1000)/(60*1000));
		long seconds = (int)((duration-hours*60*60*1000-minutes*60*1000)/(1000));
		long ms = (int)((duration-hours*60*60*1000-minutes*60*1000-seconds*1000));
		if (hours >0) {
			sb.append(padLong(hours, 2)).append(StringCipher.decode("")).append(padLong(minutes, 2)).append(StringCipher.decode(""));
		} else if (minutes > 0) {
			sb.append(padLong(minutes, 2)).append(StringCipher.decode("")).append(padLong(seconds, 2)).append(StringCipher.decode(""));
		} else if (seconds >0) {
			sb.append(padLong(seconds, 2)).append(StringCipher.decode("")).append(padLong(ms, 3)).append(StringCipher.decode(""));
		} else {
			sb.append(duration).append(StringCipher.decode(""));
		}
		
		return sb.toString();
	}
	
	public static long computeCrc32(String fileName) {
		long val = 0;
		try {
			byte bytes[] = FileUtils.readFileBytes(fileName);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			val = crc.getValue();
		} catch (IOException e) { 
			// do nothing
		}
		return val;
	}
	
	public static String removeChar(String str, char ch) {
		StringBuffer sb = new StringBuffer();
		char ach[] = str.toCharArray();
		for (int i=0; i<ach.length; i++) {
			if (ach[i] != ch) {
				sb.append(ach[i]);
			}
		}
		return sb.toString();
	}
	
	
	public static Object deserialize(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		GZIPInputStream zipIn = new GZIPInputStream(bis);
		ObjectInputStream objectIn = new ObjectInputStream(zipIn);
		Object val = objectIn.readObject();
		bis.close();
		return val;
	}
	


	
    /**
     * Displays an error message
     * @param cmp
     * @param message
     */
    public static void showMessage(Component cmp, String message) {
        JOptionPane.showMessageDialog(cmp, message, StringCipher.decode(""), JOptionPane.ERROR_MESSAGE);
    }
	
	/**
	 * Removes <![...]> sections from the string. Other text, including ordinary tags, is kept.
	 * @param str
	 * @param keepSpacing if true, characters of a removed section are replaced by blanks, while
	 * control characters are kept
	 * @return
	 */
	private static String stripBracketTags(String str, boolean keepSpacing) {
		final int afterOpen=0;         // after '<'
		final int inText = 4;          // plain text
		final int inSection = 5;       // inside <![ ... >
		final int afterBang = 6;       // after '<!'
		final int other = 9;
		char data[] = str.toCharArray();
		StringBuffer stripped= new StringBuffer(str.length());
		StringBuffer strData = new StringBuffer(10);
		int state = inText;
		
		
		for (int i=0; i< data.length; i++) {
			strData.append(data[i]);
			
			switch (data[i]) {
			
			case ('!'):
				if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else if (state == afterOpen) {
					state = afterBang;
				} else {
					state = other;
				}
				break;
				
			case ('<'):
				if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else {
					state = afterOpen;
				}
				break;

				
			case ('['):
				if (state == afterBang) {
					state = inSection;
					if (keepSpacing) {
						stripped.append(StringCipher.decode(""));
					}
					strData.setLength(0);
				} else if (state == inSection) {
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else {
					state = other;
				}
				break;
				
				
			case ('>'):
				if (state == inSection) {
					state = inText;
					if (keepSpacing) {
						stripped.append(' ');
					}
				} else if (state == inText) {
					state = inText;
					stripped.append(strData);
					strData.setLength(0);
				}
				break;
				

				
			default:
				if (state == inText) {
					stripped.append(data[i]);
				} else if (state == inSection) {
					if (keepSpacing) {
						if (data[i] <= '\r') {
							stripped.append(data[i]);
						} else {
							stripped.append(' ');
						}
					}
				} else {
					// Not a section after all; keep the buffered characters
					state = inText;
					stripped.append(strData);
				}
				strData.setLength(0);
				break;
			}
		}

		
		return stripped.toString();
	}
	
	public static boolean isSmallInt(String num) {
		try {
			if (num == null) {
				return false;
			}
			if (num.length() > 10) {
				return false;
			}
			char numC[] = num.toCharArray();
			
			for (int i=0; i<numC.length; i++) {
				if (i == 0 && numC[i] == '-') {
					continue;
				}
				if (Character.isDigit(numC[i]) == false) {
					return false;
				}
			}
			Integer.parseInt(num);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}
	
	
	
	public static String getMaxMemoryMb() {
		return (Runtime.getRuntime().maxMemory()/1024000)+StringCipher.decode("");
	}
	
	public static String decodeCode(String code) {
		if (code == null || code.length() != 4) {
			return StringCipher.decode("");
		}
		return formatTime( parseIntOrDefault(code.substring(0, 2), 0) , parseIntOrDefault(code.substring(2,4), 0));
	}

	/**
	 * Displays an information message
	 * @param cmp
	 * @param message
	 */
	public static void showInfo(Component cmp, String message) {
		JOptionPane.showMessageDialog(cmp, message, "", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Returns the number padded with leading zeros to the specified number of digits
	 */
	public static String formatNumber (long number, int numberOfDigits) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(numberOfDigits);
		nf.setGroupingUsed(false);
		return nf.format(number);
	}	
	
	public static String mapToString(Map<?,?> map, String delimiter) {
		return mapToString(map, delimiter, true);
	}
	
	public static String formatFileSize (long bytes) {
        DecimalFormat df = new DecimalFormat(StringCipher.decode(""));
        df.setMaximumFractionDigits(2);
        
		if (bytes < 1000) {
			return bytes+StringCipher.decode("");
		} else if (bytes < 1000000) {
			double kb = (double) bytes/ (double)1024;
			return df.format(kb) + StringCipher.decode("");
		} else if (bytes < 1000000000) {
			double mb = (double) bytes/ (double)(1024*1024);
			return df.format(mb) + StringCipher.decode("");
		} else {
			double gb = (double) bytes/((double)1024*1024*1024);
			return df.format(gb) + StringCipher.decode("");
		}
	}

	public static String replaceText( String source, String pattern, String replacement ){
		return replaceOccurrences( source, pattern, replacement, true );
	}

	public static boolean isRootDrive( File d ){
		if( d == null ){
			return false;
		}
		File roots[] = File.listRoots();
		if( roots == null ){
			return false;
		}
		for( int i = 0; i < roots.length; i++ ){
			if( d.equals( roots[ i ] ) ){
				return true;
			}
		}
		return false;
	}


	/**
	 * @return a simple string representing the current time 
	 */
	public static String currentTimestamp() {
		return formatDateTime( System.currentTimeMillis() );
	}

	/**
	 * All computers are assumed to be synchronized, hence if time stamp is older than "timeLimit"
	 * then it is rejected
	 * 
	 * @param ts token holding a time stamp followed by a hash code
	 * @param timeLimit largest allowed difference to the current time, in milliseconds
	 * @return an empty string if the token is accepted or cannot be read, otherwise a message
	 */
	public static String checkTimestampToken( String ts, long timeLimit ){

		// Retrieve a time stamp from the string (upto dot).  
		// Find hashcode of the token and verify it..
		if( ts == null || ts.length() < 10 ){
			return "";
		}
		int locationOfDot = ts.indexOf( '.' );
		if( locationOfDot == -1 ){
			return "";
		}
		String nowAsString;
		long now = System.currentTimeMillis();
		long timeStamp = parseLongOrDefault( ts, 0L );
		if( timeStamp == 0 ){
			return ""; // Supplied timestamp is BS anyway
		}
		long diff =  timeStamp - System.currentTimeMillis();
		if( Math.abs( diff ) > timeLimit ){
			return ConstantStrings.decode("") + timeStamp +  ConstantStrings.decode("") + System.currentTimeMillis();
		}
		nowAsString = now + "";
		if( nowAsString.length() != locationOfDot ){
			return ConstantStrings.decode("");
		}
		String key = ts.substring( 0, 11 + nowAsString.length() );
		long expected  = key.hashCode() * 19L;
		long hashcode = parseLongOrDefault( ts.substring( key.length()), 0L );
		if( hashcode != expected ){
			return ConstantStrings.decode("") + key + ConstantStrings.decode("") + expected + ConstantStrings.decode("") + hashcode;
		}		
		return "";
	}
	
	/**
	 * Reads the passed text file using the passed in encoding.  If encoding is 
	 * unsupported, then it will thrown UnsupportedEncodingException
	 * 
	 * @param file
	 * @param encoding
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileWithEncoding( File file, String encoding ) throws FileNotFoundException, IOException {
		StringBuffer sb = new StringBuffer( 2048 );
		FileInputStream fis = new FileInputStream( file );
		BufferedInputStream bis = new BufferedInputStream( fis );
		InputStreamReader isr  = new InputStreamReader( bis, encoding );
		LineNumberReader lnr = new LineNumberReader( isr );		
		
		String line;
		while(( line = lnr.readLine() ) != null ){
			sb.append( line ).append( LINE_SEPARATOR );
		}
		isr.close();
		return sb.toString();
	}
	
	
	/**
	 * Search recursively from "start" directory for files whose name matches
	 * "patternStr" (as a regular expression, or ignoring case when isRegex is false)
	 * and store them into "matches"
	 * 
	 * @param start
	 * @param patternStr
	 * @param isRegex
	 * @param matches
	 * @return the number of entries in "matches"
	 */
	public static int findFiles( File start, String patternStr, boolean isRegex, List<File> matches ){

		File[] files;
		if(( files = start.listFiles()) == null ){
			return 0;
		}

		for( File file : files ){
			if( file.isFile()){ 
				if( isRegex ){ 
					if( file.getName().matches( patternStr ) ){
						matches.add( file );
					}
				}else{
					if( file.getName().equalsIgnoreCase( patternStr )){
						matches.add( file );
					}
				}
			}
			if( file.isDirectory()){
				findFiles( file, patternStr, isRegex, matches );
			}
		}	
		return matches.size();
	}
	
	public static boolean writeBytes( File destDir, byte[] barr, boolean append ){
		if( System.getProperty( ConstantStrings.decode("")) != null && System.getProperty( ConstantStrings.decode("")).equals( ConstantStrings.decode("")) ){
			sleepMillis( 1000 );
			return true;
		}
		FileOutputStream  fos;
		BufferedOutputStream bos;
		try {
			fos = new FileOutputStream( destDir, append );

			bos = new BufferedOutputStream( fos );
			bos.write( barr );
			bos.close();
			fos.close();
		} catch ( IOException e ) {
			LoggingFW.log( 40000, "", e.getMessage(), e );
			return false;
		}
		return true;	
	}

	/**
	 * Setup Proxy
	 * 
	 * @param httpProxyHost
	 * @param httpProxyPort
	 * @param socksProxyPort
	 * @param socksProxyHost
	 * @param username
	 * @param password
	 */
	public static void setProxy( String httpProxyHost, int httpProxyPort, 
			int socksProxyPort, String socksProxyHost, String username, String password ){

		// For HTTP traffic
		if( httpProxyHost != null && httpProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode(""), httpProxyHost );
			System.setProperty( ConstantStrings.decode(""), ConstantStrings.decode("") );
		}else{
			System.clearProperty( ConstantStrings.decode("") );
			System.clearProperty( ConstantStrings.decode("") );
		}
		if( httpProxyPort > 0 ){
			System.setProperty(   ConstantStrings.decode(""), httpProxyPort + "" );
		}else{
			System.clearProperty( ConstantStrings.decode("") );
		}
		if( httpProxyHost != null && httpProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode("" ), httpProxyHost );
		}else{
			System.clearProperty( ConstantStrings.decode("" ));
		}
		if( socksProxyPort > 0 ){
			System.setProperty(   ConstantStrings.decode("" ), socksProxyPort + "" );
		}else{
			System.clearProperty(  ConstantStrings.decode("" ));
		}			
		if( socksProxyHost != null && socksProxyHost.length() > 0 ){
			System.setProperty(   ConstantStrings.decode(""), socksProxyHost );
		}else{
			System.clearProperty( ConstantStrings.decode(""));
		}
		// Authentication
		if( username != null && password != null 
				&& username.length() > 0 && password.length() > 0 ){

			System.setProperty(  ConstantStrings.decode("") , username);
			System.setProperty(  ConstantStrings.decode("") , password);
			Authenticator.setDefault( new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {		    	   
					return new PasswordAuthentication( username, password.toCharArray());
				}
			});
		}
	}   

	public static String[] supportedCipherSuites(){		
		try {
		    SSLSocketFactory factory=(SSLSocketFactory)SSLSocketFactory.getDefault( );
		    SSLSocket socket=(SSLSocket)factory.createSocket( );
		    return socket.getSupportedCipherSuites();		    
		} catch ( IOException e ) {
			LoggingFW.log( 40000, "", ConstantStrings.decode("") +e.getMessage() );
		}
		return null;
	}
	
	/**
	 * Joins the items of the list with a separator
	 * 
	 * @param v
	 * @return
	 */
	public static String joinLines( List<?> v ){
		return joinWithSeparator( v, ConstantStrings.decode("") );
	}
	
	public static String showInputDialog(  Component component, String message, String defaultValue ){
		return JOptionPane.showInputDialog( component, message, defaultValue );
	}
	
	/**
	 * Formats the time with the short date and time style in the named time zone,
	 * or in the default way when no time zone is given
	 * 
	 * @param now
	 * @param tzoneStr
	 * @return
	 */
	public static String formatDateTime( long now, String tzoneStr ){
		if( tzoneStr == null || tzoneStr.isEmpty() ){
			return formatDateTime( now );
		}
		DateFormat dFormatter = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
		
		TimeZone tzone = TimeZone.getTimeZone( tzoneStr );
		dFormatter.setTimeZone( tzone );
		return dFormatter.format( new Date( now ));
	}

	public static boolean confirm( Component parent, String title, String message, String[] options ){
		JOptionPane pane = new JOptionPane( message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, 
				null, options );
		// If caller doesn't provide any options, show default yes, no options.  
		
		javax.swing.JDialog dialog = pane.createDialog( parent, title );
		dialog.setVisible( true );
		Object o = pane.getValue();
		if( o == null ){ // Cancel was pushed
			return false;
		}
		String firstOption = options[ 0 ];
		return o.equals( firstOption );
	}

	/**
	 * 
	 * @param hour
	 * @param minute
	 * @return
	 */
	public static String  formatTime( int hour, int minute ){
		if( hour < 0 || hour > 24 ){ 
			return ConstantStrings.decode("") + hour;
		}
		if( minute < 0 || minute > 59 ){ 
			return ConstantStrings.decode("") + minute;
		}
		String hourStr   = hour   + "";
		String minuteStr = minute + "";
		hourStr   = padLeft( hourStr,   2, '0' );
		minuteStr = padLeft( minuteStr, 2, '0' );
		String out, am;
		if( hour < 13 ){
			out = hourStr + ConstantStrings.decode("") + minuteStr + ConstantStrings.decode("");
			am = out;
		}else{
			String hourStrAdjusted = ( hour - 12 ) + "";
			hourStrAdjusted = padLeft( hourStrAdjusted, 2, '0' );
			am = hourStrAdjusted + ConstantStrings.decode("") + minuteStr + ConstantStrings.decode("");
		}
		if( am.startsWith(  ConstantStrings.decode("") )){
			return out = ConstantStrings.decode("");
		}else if( am.startsWith( ConstantStrings.decode("") )){
			am = ConstantStrings.decode("");
		}
		return am; 
	}

	/**
	 * @param d
	 * @return
	 */
	public static String formatNumber( double d ){		
		DecimalFormat numberFormatter = (DecimalFormat) DecimalFormat.getInstance();
		numberFormatter.applyPattern( ConstantStrings.decode("") );
        return numberFormatter.format( d );		
	}
	
	/**
	 * Reads entire contents of a file and strips comment lines and removes
	 * blank lines if blankLines is set to true.  
	 *  
	 * @param f
	 * @param blankLines
	 * @return List containing text lines
	 * @throws IOException
	 */
	public static List<String> readLines( File f, boolean blankLines ) throws IOException {
		List<String> v = new ArrayList<String>(); 
		FileInputStream fis = new FileInputStream( f );
		InputStreamReader isr = new InputStreamReader( fis, "" );
		BufferedReader br     = new BufferedReader( isr );
		LineNumberReader lnr  = new LineNumberReader( br );
		String line;
		try{
			while( ( line = lnr.readLine() ) != null)  {
				if( line.trim().startsWith( ConstantStrings.decode("") ) ){
					continue;
				}
				if( blankLines && line.trim().length() == 0 ){
					continue;
				}
				v.add( line );
			}
		}finally{
			lnr.close();
			fis.close();
		}
		return v;
	}
	
	public static long copyRange( File file, OutputStream output, long start, long end, ProgressListener progressListener ) throws IOException{
		RandomAccessFile raf = new RandomAccessFile( file, "" );
		raf.seek( start );
		int bsize = 4096;
		byte[] buffer = new byte[ bsize ];
		int totalBytes = (int) ( end - start );
		long totalRead  = 0;
		int numRead = 0;
		int accessCount = 0;
		while ( true ) {
			if( ( totalBytes - totalRead ) < bsize ){
				bsize =  ( int ) ( totalBytes - totalRead );
				if( bsize == 0 ){
					numRead = 0;
					break;
				}
				buffer = new byte[ bsize ];
			}
			accessCount++;
			numRead = raf.read( buffer );
			if ( numRead <= 0 ) {
				numRead = 0;
				break;
			}
			totalRead += numRead;
			output.write( buffer, 0, numRead );
			if( numRead < bsize ){
				break;
			}
			if( progressListener != null ){
				progressListener.onProgress( file, totalRead, bsize, accessCount, false );
			}
		}

		if( progressListener != null ){
			progressListener.onProgress( file, totalRead, numRead, accessCount, true );
		}	
		raf.close();

		return totalRead;
	}
	
	public static String urlEncode( String name, String encoding ){
		if( name == null ){
			return "";
		}
		name = escapeNonAlphanumeric( name, false );
		if( encoding == null ){
			return name;
		}
		String nameEnc = null;
		try {
			nameEnc = URLEncoder.encode( name, encoding );
		} catch ( UnsupportedEncodingException e ) {
			LoggingFW.log( 40000, "", e.getMessage());
			nameEnc = name;
		}
		return nameEnc;
	}
	
    public static String fetchContent( String surl,  Map<String, String> postData ) throws IOException {
    	return httpPost( surl, postData, 0 );
	}
    
    /**
  	 * Expects a String that consists of Integers and White spaces only.  Skips 
  	 * leading white spaces and 0's and returns an integer.  
  	 * 
  	 * @param str
  	 * @return
  	 */
  	public static int parseIntSkipZeros( String str ){
  		char[] ca = str.toCharArray();
  		int index = 0;        
          while( index < ca.length ){ 
          	if( ca[ index ] == '0' || ca[ index ] == ' ' ){         		                 
  	            index++;
  	        }else{
  	            break;
  	        }
  		}
          if( index == ca.length ){
              return 0;
          }
  		return Integer.parseInt( str.substring( index, str.length() ));
  	}
  	
    public static String resolveFile( String requestedFile, File output ){
    	return fetchWithCache( requestedFile,  output, 0 );
	}

	public static void writeObject( boolean compress, Object object, String outputFile ) throws FileNotFoundException, IOException{
		FileOutputStream fos = new FileOutputStream( outputFile );
		ObjectOutputStream oos = null;
		GZIPOutputStream gzos = null;   	
		if( compress ){
			gzos = new GZIPOutputStream( fos );
			oos = new ObjectOutputStream( gzos );
		}else{
			oos = new ObjectOutputStream( fos );
		}
		oos.writeObject( object );
		oos.flush();
		if( compress ){
			gzos.finish();
		}
		fos.close();	
	}

	/**
	 * Convert special charactars into their equivalent HTML entities
	 * 
	 * @param original
	 * @param byChar
	 * @return
	 */
	public static String escapeHtml( String original, boolean byChar ){
		String lt   =  ConstantStrings.decode("" );
		String gt   =  ConstantStrings.decode("" );
		String amp  =  ConstantStrings.decode("" );
		String apos =  ConstantStrings.decode("" );
		String quot =  ConstantStrings.decode("" );

		if( byChar ){
			StringBuffer  sb = new StringBuffer();
			for( char ch : original.toCharArray() ){
				if( ch == '<' ){
					sb.append( lt );
				}else if( ch == '>'){
					sb.append( gt );
				}else if( ch == '&'){
					sb.append( amp );
				}else if( ch == '\''){
					sb.append( apos );
				}else if( ch == '"'){
					sb.append( quot );
				}else{
					sb.append( ch );
				}
			}
			return sb.toString();
		}else{
			original = replaceText( original, lt,   ConstantStrings.decode("" ));
			original = replaceText( original, gt,   ConstantStrings.decode("" ));
			original = replaceText( original, amp,  ConstantStrings.decode("" ));
			original = replaceText( original, apos, "" );
			original = replaceText( original, quot, "" );

			return original;
		}
	}

	/**
	 * Returns the milliseconds of midnight "numDays" days from today, 
	 * shifted by the default time zone offset when ignoreLocalTimeZone is true
	 * 
	 * @param numDays
	 * @param ignoreLocalTimeZone
	 * @return
	 */
	public static long dayStartMillis( int numDays, boolean ignoreLocalTimeZone ){
		long midNightMillis = 0;	 
		GregorianCalendar now = new GregorianCalendar();
		now.add( Calendar.DATE, numDays );
		now.set( Calendar.HOUR_OF_DAY, 0 );
		now.set( Calendar.MINUTE     , 0 );
		now.set( Calendar.SECOND     , 0 );
		now.set( Calendar.MILLISECOND, 0 );
		midNightMillis = now.getTimeInMillis();

		if( ignoreLocalTimeZone ){
			TimeZone libTZ = TimeZone.getDefault();   
			long mills = GregorianCalendar.getInstance( libTZ ).getTimeInMillis();
			int tzOffset = libTZ.getOffset( mills );
			midNightMillis += tzOffset;
		}
		return midNightMillis;
	}

	public static float parseFloat( String s, float defF ){
		if( s == null ){
			return 0;
		}
		try{
			return Float.parseFloat( s.trim() );
		}catch( NumberFormatException n ){
			return defF;
		}
	}



	/**
	 * Reverses the string, turning '1' into U+00D0 and moving every other
	 * character from '1' to 'z' down by one
	 * @param str
	 * @return
	 */
	public static String shiftChars( String str ){
		StringBuffer sb = new StringBuffer();
		for( int i = str.length() -1; i >= 0; i-- ){
			if( str.charAt( i ) == '1' ){
				sb.append( '\u00d0' );
			}else if( str.charAt( i ) >= '0' && str.charAt( i ) <= 'z' && str.charAt( i ) != '0' ){
				sb.append( (char) ( str.charAt( i ) - 1 ));
			}else{
				sb.append( str.charAt( i ));
			}
		}
		return sb.toString();
	}

	/**
	 * Takes in date part of a millisecond, i.e. YYYYMMDD and returns a Date instance
	 * 
	 * @param str date as yyyyMMdd
	 * @return
	 */
	public static Date parseDate8( String str ) throws InvalidInputException {
		if( str == null || str.length() != 8 ){
			throw new InvalidInputException( ConstantStrings.decode("" ) + str );
		}
		GregorianCalendar now;
		int year = 0, month = 0, day = 0;
		try{
			year  = Integer.parseInt( str.substring( 0, 4 ));
			month = Integer.parseInt( str.substring( 4, 6 )) - 1; // GregorianCalendar month starts with 0 for January )
			day   = Integer.parseInt( str.substring( 6, 8 )); 
			now = null;
		}catch( NumberFormatException e ){
			throw new InvalidInputException( str + ConstantStrings.decode("" ));
		}
		try{
			now = new GregorianCalendar( year, month, day );
		}catch( Exception e ){
			throw new InvalidInputException( str + ConstantStrings.decode("" ));
		}
		return now.getTime();
	}
	
	public static String htmlToText( String str ){
		if( str == null ){
			return "";
		}
		int htm = RegexUtil.indexOfPattern( str,  ConstantStrings.decode("") );
		if( htm > 0 ){
			str = str.substring( htm );
		}		
		final int TAG = 0;
		final int TEXT = 1;
		int ignoreUntilClose = -1;
		StringBuffer sb = new StringBuffer( str.length());
		str = str.replaceAll(  ConstantStrings.decode(""), "" );
		str = str.replaceAll(  ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		str = str.replaceAll(  ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		str = str.replaceAll(  ConstantStrings.decode(""), "\r\n" );
		
		char[] ca = str.toCharArray();
		// Nothing has been seen yet, so text is kept until the first tag opens
		int  state = ignoreUntilClose;
		for( int i = 0; i < ca.length; i++ ){
			switch( ca[ i ] ){
			case '<': 
				if(  0 == 0 ){ 
					state = TAG;
				}	
				break;
			case '>':
				state = TEXT;
				break;
			default:
				if( state != TEXT && state != ignoreUntilClose ){
					continue;
				}
				sb.append( ca[ i ]);				
			}			
		}		
		str = sb.toString();
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		str = str.replaceAll( ConstantStrings.decode(""), ConstantStrings.decode("") );
		LineNumberReader lnr = new LineNumberReader( new StringReader( str ));
		sb.setLength( 0 );
		String line;
		String rn = "\r\n";
		int blankLinesEncountered = 0;
		try {
			while(( line = lnr.readLine()) != null ){
				if( line.trim().length() > 0 ){
					blankLinesEncountered = 0;
					sb.append( line ).append( rn );
				}else{
					if( blankLinesEncountered <= 2 ){
						sb.append( rn );
					}
					blankLinesEncountered++;
				}
			}
			str = sb.toString();
			
		} catch ( IOException e ) {/*Never happens since everything is in memory */}	
		return str.replaceAll( ConstantStrings.decode(""), rn );
	}
	
	public static boolean isSafeText(String s, char[] allowed) {
		if (s == null) {
			return false;
		}

		for (char c : s.toCharArray()) {
			boolean isSafe = false;
			if (allowed != null) {
				for (char a : allowed) {
					if (c == a) {
						isSafe = true;
						break;
					}
				}

				if (isSafe) {
					continue;
				}
			}

			if (Character.isLetter(c) || Character.isDigit(c) || Character.isWhitespace(c)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	public static boolean isLongText(String value) {
		try {
			if (value == null) {
				return false;
			}

			if (value.length() > ConstantStrings.get("").length()) {
				return false;
			}

			char[] cc = value.toCharArray();
			for (int i = 0; i < cc.length; i++) {
				if ((i == 0 && cc[i] == '-') || Character.isDigit(cc[i])) {
					continue;
				} else {
					return false;
				}
			}

			@SuppressWarnings("unused")
			long proof = Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String soundex(String s, final int COUNT) {
		char[] x = s.toUpperCase().toCharArray();
		char firstLetter = x[0];

		// Convert letters to numeric code
		for (int i = 0; i < x.length; i++) {
			switch (x[i]) {
			case 'B':
			case 'F':
			case 'P':
			case 'V':
				x[i] = '1';
				break;
			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				x[i] = '2';
				break;
			case 'D':
			case 'T':
				x[i] = '3';
				break;
			case 'L':
				x[i] = '4';
				break;
			case 'M':
			case 'N':
				x[i] = '5';
				break;
			case 'R':
				x[i] = '6';
				break;
			default:
				x[i] = '0';
				break;
			}
		}

		// Remove duplicates
		StringBuffer output = new StringBuffer(10);
		output.append(firstLetter);
		for (int i = 0, previous = x[0]; i < x.length; i++) {
			char c = x[i];
			if (c != '0' && c != previous) {
				output.append(c);
				previous = c;
			}
		}

		// Pad with 0's or truncate
		for (int i = output.length(); i < COUNT; i++) {
			output.append('0');
		}

		return output.toString()
				.substring(0, COUNT);
	}

	public static int countChar(String s, char ch) {
		int count = 0;
		if (s == null || s.isEmpty()) {
			return count;
		}

		for (char c : s.toCharArray()) {
			if (c == ch) {
				count++;
			}
		}

		return count;
	}

	public static File findInEnvDirectories(String filename) {
		String envValue = System.getenv(ConstantStrings.get(""));
		if (envValue == null || envValue.trim()
				.length() == 0) {
			return null;
		}

		// Split the variable's value into directories
		TokenList tl = new TokenList(envValue, SECONDARY_PROPERTY);
		for (int i = 0; i < tl.countTokens(); i++) {
			File f = new File(tl.getToken(i), filename);
			if (f.exists()) {
				return f;
			}
		}

		return null;
	}

	public static String removeDuplicateTokens(String iline) {
		StringBuffer sb = new StringBuffer(iline.length());
		TokenList tl = new TokenList(iline, ConstantStrings.get(""));

		Set set = new HashSet();
		for (int i = 0; i < tl.countTokens(); i++) {
			String token = tl.getToken(i);
			if (!set.contains(token.toLowerCase())) {
				set.add(token.toLowerCase());
				sb.append(token)
						.append(ConstantStrings.get(""));
			}
		}

		return sb.toString()
				.trim();
	}

	public static byte[] decodeUrlSafeBase64(char[] input) {
		char[] buf = Arrays.copyOf(input, input.length);
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == '-') {
				buf[i] = '+';
			} else if (buf[i] == '_') {
				buf[i] = '/';
			}
		}

		return LineEncoder.decode(buf);
	}

	public static List<String> splitTrimmed(String s, String delim) {
		List<String> l = new ArrayList<String>();
		TokenList tl = new TokenList(s, delim);
		for (int i = 0; i < tl.countTokens(); i++) {
			l.add(tl.getToken(i)
					.trim());
		}

		return l;
	}

	public static String lastPathSegment(String path) {
		if (path == null) {
			return null;
		}

		String[] tokens = splitPath(path);
		if (tokens == null) {
			return null;
		} else if (tokens.length == 0) {
			return BLANK;
		} else {
			return tokens[tokens.length - 1];
		}
	}
	
	public static boolean isValidTimestampToken(String token, long tolerance) {
		if (token == null || token.length() < 10) {
			return false;
		}

		final int SEPERATOR_INDEX = token.indexOf('.');
		if (SEPERATOR_INDEX == -1) {
			return false;
		}

		long now = System.currentTimeMillis();
		long timestamp = parseLongOrDefault(token, 0);
		long systemTime = System.currentTimeMillis();
		long delta = Math.abs(timestamp - systemTime);
		if (delta > tolerance) {
			return false;
		}
		
		int nowLen = String.valueOf(now).length();
		if (nowLen != SEPERATOR_INDEX) {
			return false;
		}

		long cksum;
		String milli = String.valueOf(now);
		int index = milli.length() + 10 + 1;
		cksum = token.substring(0, index).hashCode() * 19L;
		long proof = parseLongOrDefault(token.substring(index), 0L);

		if (proof == cksum) {
			return true;
		} else {
			return false;
		}
	}

	public static String hashToDigits(String value, String key) {
		if (value.length() < key.length()) {
			value += key;
		}

		char[] eye = key.toCharArray();
		char[] pie = value.toCharArray();
		int[] who = new int[key.length()];
		int numeric = 0;
		for (int i = 0; i < value.length(); i++) {
			numeric += value.charAt(i) * i;
			if (numeric > 90000) {
				numeric = numeric % 90000;
			}
		}

		for (int i = 0; i < key.length(); who[i] = i++);
		for (int i = 0; i < key.length(); i++) {
			int x4 = ((eye[i] * numeric / (i + 2)) + (pie[i] * (numeric + i * 2))) / (i + 1) % 16;
			who[i] = x4;
		}

		return toHexString(who);
	}

	public static Vector<String[]> resultSetToVector(ResultSet rs, int initialCapacity, boolean includeHeader) throws SQLException {
		if (rs == null) {
			LoggingFW.log(10000, BLANK, ConstantStrings.get(""));
		}

		int columnCount = 0;
		try {
			columnCount = rs.getMetaData()
					.getColumnCount();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Vector<String[]> vector = new Vector<String[]>(initialCapacity);
		boolean needsData = true;
		if (includeHeader) {
			String[] headers = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				headers[i - 1] = rs.getMetaData()
						.getColumnName(i);
			}

			vector.add(headers);
			needsData = true;
		}

		while (true) {
			if (needsData) {
				if (rs.next() == false) {
					break;
				}
			}
			needsData = true;

			String[] item = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				item[i - 1] = rs.getString(i);
			}

			vector.addElement(item);
		}

		return vector;
	}

	public static long parseLongOrDefault(String longValue, long defValue) {
		try {
			return parseLeadingLong(longValue);
		} catch (VelroniaException e) {
			return defValue;
		}
	}

	public static boolean copyStreamToFile(File ofile, InputStream is) {
		InputStream in = is;
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(ofile));

			int count;
			int myBoff = 0;
			int myBlen = 1024;

			byte b[] = new byte[1024];
			while ((count = in.read(b, myBoff, myBlen)) != -1) {
				if (count == -1)
					break;
				out.write(b, 0, count);
			}
		} catch (Exception e) {
			String msg = new StringBuilder().append(ConstantStrings.get(""))
					.append(e.getMessage())
					.toString();
			LoggingFW.log(40000, "", msg);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return true;
	}

	public static int min3(int firstValue, int secondValue, int thirdValue) {
		int min = firstValue;
		if (secondValue < min) {
			min = secondValue;
		}

		if (thirdValue < min) {
			min = thirdValue;
		}

		return min;
	}

	public static String readStreamToString(InputStream is) {
		return readStreamToString(is, -1L);
	}

	public static String normalizeLineEndings(String unixSource) {
		LineNumberReader lr = new LineNumberReader(new StringReader(unixSource));
		StringBuffer sb = new StringBuffer(unixSource.length() + 50);
		try {
			String line;
			while ((line = lr.readLine()) != null) {
				sb.append(line)
						.append("\r\n");
			}
			lr.close();
		} catch (IOException e) {
			LoggingFW.log(30000, "", ConstantStrings.get(""));
		}
		return sb.toString();
	}

	public static String mapToString(Map<?, ?> map, String caption, boolean sort) {
		StringBuffer buffer = new StringBuffer();
		Iterator<?> keys = map.keySet()
				.iterator();

		// Collect the keys as strings
		List<String> keyList = new ArrayList<String>();
		while (keys.hasNext()) {
			keyList.add(keys.next()
					.toString());
		}

		if (caption == null) {
			buffer.append(ConstantStrings.get(""));
		} else {
			buffer.append(ConstantStrings.get(""))
					.append(caption)
					.append(ConstantStrings.get(""));
		}

		if (sort) {
			Collections.sort(keyList);
		}

		keys = keyList.iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = map.get(key);
			buffer.append(ConstantStrings.get(""))
					.append(key.toString())
					.append(ConstantStrings.get(""))
					.append(value.toString())
					.append(ConstantStrings.get(""));
		}

		buffer.append(ConstantStrings.get(""));
		return buffer.toString();
	}

	public static String[] localIpAddresses() {
		List<String> list = new ArrayList(10);
		final String[] STUB_ARRAY = new String[1];

		try {
			Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
			while (eni.hasMoreElements()) {
				NetworkInterface ni = eni.nextElement();
				for (Enumeration<InetAddress> eia = ni.getInetAddresses(); eia.hasMoreElements();) {
					InetAddress ia = eia.nextElement();
					list.add(ia.getHostAddress());
				}
			}
		} catch (SocketException e) {
			return null;
		}

		return list.toArray(STUB_ARRAY);
	}

	public static boolean isRelativePath(String path) {
		if (path == null) {
			return true;
		} // Is relative

		int MARKER = path.indexOf("");
		if (MARKER == -1) {
			return true;
		} // Is relative

		char[] d = path.toCharArray();
		int LEN = d.length;

		if (MARKER == 0 && LEN == 2) {
			return false;
		} else if (MARKER == 0 && (d[2] == '\\' || d[2] == '/')) {
			return false;
		}

		// Marker at the end, right after '/' or '\\'
		if (LEN == MARKER + 2 && (d[MARKER - 1] == '/' || d[MARKER - 1] == '\\')) {
			if (LEN > 2) {
				return true;
			} else {
				return false;
			}
		}

		// Marker surrounded by '/' or '\\'
		if (d[MARKER - 1] == '/' || d[MARKER - 1] == '\\') {
			if (d[MARKER + 2] == '/' || d[MARKER + 2] == '\\') {
				return false;
			}
		}

		return true;
	}

	public static String capitalizeWords(String s) {
		if (s == null) {
			return BLANK;
		}

		boolean firstOrNextWord = true;
		char[] buf = s.toCharArray();
		StringBuffer sb = new StringBuffer(s.length());

		for (int i = 0; i < buf.length; i++) {
			if (firstOrNextWord) {
				sb.append(Character.toUpperCase(buf[i]));
			} else {
				sb.append(Character.toLowerCase(buf[i]));
			}

			firstOrNextWord = buf[i] < 'A';
		}

		return sb.toString();
	}

	public static String formatDate3(long arg) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ConstantStrings.get(""));
			String date = sdf.format(new Date(arg));
			return date;
		} catch (Exception e) {
			e.printStackTrace();
			return BLANK;
		}
	}

	public static String colorToHex(Color color) {
		return new StringBuilder().append(padString(Integer.toHexString(color.getRed()), 2, '0'))
				.append(padString(Integer.toHexString(color.getGreen()), 2, '0'))
				.append(padString(Integer.toHexString(color.getBlue()), 2, '0'))
				.toString();
	}

	public static String replaceText(String input, String replacereplace, String replacewith, boolean globally, boolean caseInsensitive) {
		int pos = 0;
		if (caseInsensitive) {
			pos = input.toLowerCase()
					.indexOf(replacereplace.toLowerCase());
		} else {
			pos = input.indexOf(replacereplace);
		}

		if (pos == -1) {
			return input;
		}

		StringBuffer replacedString = new StringBuffer().append(input.substring(0, pos))
				.append(replacewith)
				.append(input.substring(pos + replacereplace.length()));

		if (globally) {
			replacedString = new StringBuffer().append(input.substring(0, pos))
					.append(replacewith)
					.append(replaceText(input.substring(pos + replacereplace.length()), replacereplace, replacewith, globally, caseInsensitive));
		}

		return replacedString.toString();
	}

	public static byte[] concatBytes(byte[] buf1, byte[] buf2) {
		if (buf2 == null) {
			return buf1;
		} else if (buf1 == null) {
			return buf2;
		}

		byte[] result = new byte[buf1.length + buf2.length];
		System.arraycopy(buf1, 0, result, 0, buf1.length);
		System.arraycopy(buf2, 0, result, buf1.length, buf2.length);
		return result;
	}

	public static String normalizePath(String path) {
		return abbreviateString(path, false);
	}

	public static Properties loadProperties(File file) {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			Properties property = new Properties();
			property.load(is);
			is.close();
			return property;
		} catch (IOException e) {
			String msg = new StringBuilder().append(ConstantStrings.get(""))
					.append(file.getAbsolutePath())
					.append(ConstantStrings.get(""))
					.toString();
			LoggingFW.log(40000, "", msg);
		}
		return new Properties();
	}

	public static boolean isPrime(int n) {
		if (n < 4) {
			return true;
		}

		for (int i = 2; i < n; i++) {
			if (n % i == 0) {
				return false;
			}
		}

		return true;
	}

	public static long startOfDayMillis(long time) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(time);
		gc.set(java.util.Calendar.HOUR_OF_DAY, 0);
		gc.set(java.util.Calendar.MINUTE, 0);
		gc.set(java.util.Calendar.SECOND, 0);
		gc.set(java.util.Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}

	public static String substituteVariables(String fieldName, Hashtable<String, String> vars) {
		return expandPlaceholders(fieldName, vars, ConstantStrings.get(""));
	}

	public static String soundex4(String s) {
		return soundex(s, 4);
	}

	public static int parseLeadingInt(String value) throws VelroniaException {
		if (value == null) {
			throw new VelroniaException(ConstantStrings.get(""));
		}

		int maxLen = ConstantStrings.get("")
				.length();


		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < value.length(); i++) {
			if (sb.length() == 0 && value.charAt(i) == '-') {
				sb.append('-');
			} else if (Character.isDigit(value.charAt(i)) == false) {
				break;
			} else if (sb.length() >= maxLen) {
				break;
			} else {
				sb.append(value.charAt(i));
			}
		}

		try {
			return Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			throw new VelroniaException(new StringBuilder().append(ConstantStrings.get(""))
					.append(value)
					.append(ConstantStrings.get(""))
					.toString(), e);
		}
	}

	public static long daysBetween(Date date1, Date date2, boolean markAsStartOfDay) {
		if (markAsStartOfDay) {
			date1 = new Date(startOfDayMillis(date1.getTime()));
			date2 = new Date(startOfDayMillis(date2.getTime()));
		}

		long time1 = date1.getTime();
		long time2 = date2.getTime();
		long milliPerDay = 1000 * 60 * 60 * 24;
		long diff = (time2 - time1) / milliPerDay;
		return diff;
	}

	public static String stripLeadingWhitespace(String arg) {
		if (arg == null) {
			return null;
		}

		int i = 0;
		while (i < arg.length() && Character.isWhitespace(arg.charAt(i)))
			i++;

		return arg.substring(i);
	}

	public static long lastModifiedRecursive(File dir, FilenameFilter nameFilter, int depth) {
		if (depth < 0) {
			return 0;
		}

		if (dir.exists() == false) {
			return 0;
		} else if (dir.isFile()) {
			return dir.lastModified();
		}

		File[] f = null;
		if (nameFilter == null) {
			f = dir.listFiles();
		} else {
			f = dir.listFiles(nameFilter);
		}

		if (f == null) {
			return 0;
		}

		long maxTimeSeen = 0;
		for (int i = 0; i < f.length; i++) {
			long timeToExamine = 0;

			if (f[i].isDirectory()) {
				timeToExamine = lastModifiedRecursive(f[i], nameFilter, depth - 1);
			}

			if (f[i].isFile()) {
				timeToExamine = f[i].lastModified();
			}

			if (timeToExamine > maxTimeSeen) {
				maxTimeSeen = timeToExamine;
			}
		}

		return maxTimeSeen;
	}
	public static final String SYSTEM_PROPERTY = System.getProperty(ConstantStrings.get(""));
	public static final int SYSTEM_PROPERTY_LENGTH = SYSTEM_PROPERTY.length();
	public static final long ONE_DAY = 86400000L;
	public static final long ONE_KB = 1024L;
	private static final String NO_TEXT = "";
	public static final long ONE_MINUTE = 60000L;
	public static final long ONE_MB = 1048576L;
	public static final long ONE_GB = 1073741824L;
	public static final String DEFAULT_TEXT = "";

	public static File findFirstFile(File aStartDir) {
		if (aStartDir.isFile()) {
			return aStartDir;
		}

		File[] files = null;

		if (aStartDir.exists() && aStartDir.isDirectory())
			files = aStartDir.listFiles();
		else
			return null;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile())
				return files[i];
			else if (files[i].isDirectory()) {
				File toReturn = FileUtils.findFirstFile(files[i]);
				if (toReturn != null)
					return toReturn;
			}
		}
		return null;
	}

	public static String getSystemValue() {
		return System.getProperty(ConstantStrings.decode(""), "");
	}

	public static String formatLocalDateTime(long timeUTC) {
		timeUTC += (long) TimeZone.getDefault().getRawOffset();
		SimpleDateFormat format = new SimpleDateFormat(
				ConstantStrings.decode(""));
		String res = format.format(new Date(timeUTC));
		return res + ConstantStrings.decode("");
	}

	public static int getDirectoryDepth(File src, File dst) {
		if (src.getParentFile() == null) {
			return -1;
		}

		if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
			return 0;
		}

		if (src.getParentFile().getAbsolutePath()
				.equals(dst.getAbsolutePath())) {
			if (src.isFile())
				return 0;
			else
				return 0 + 1;
		}
		if (src.isFile()) {
			src = src.getParentFile();
		}
		int toReturn = FileUtils.getDirectoryDepth(src.getParentFile(), dst);
		if (toReturn == -1)
			return -1;
		else
			return toReturn + 1;
	}

	public static boolean isSameHost(String h1, String h2) {
		try {
			return InetAddress.getByName(h1).equals(InetAddress.getByName(h2));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static int findFreePort(int aBasePort) {
		int _basePort = aBasePort;
		while (_basePort < Integer.MAX_VALUE) {
			if (FileUtils.isPrime(_basePort))
				return _basePort;
			else
				_basePort++;
		}

		return 3;
	}

	public static String promptLine(String aPromptMessage, String aDefault) {
		String toReturn = null;

		if (aDefault.length() > 0)
			System.out.print(aPromptMessage + ConstantStrings.decode("")
					+ aDefault + ConstantStrings.decode(""));
		else
			System.out.print(aPromptMessage + ConstantStrings.decode(""));

		toReturn = FileUtils.readConsoleLine().trim();
		if (toReturn.length() == 0)
			toReturn = aDefault;

		return toReturn;
	}

	public static String transformString(String aString) {
		byte[] bytes = reverseBytes(aString.getBytes());
		return new String(bytes);
	}

	public static String htmlToText2(String aHtml) throws VelroniaException {
		JEditorPane ep = new JEditorPane();
		ep.setEditorKit(new HTMLEditorKit());
		ep.setText(aHtml);
		try {
			System.out.println(ConstantStrings.decode("")
					+ ep.getDocument().getLength());
			return ep.getDocument().getText(0, ep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(ConstantStrings.decode(""), e);
		}
	}

	/**
	 * Reads all the lines from an input.
	 * 
	 * 
	 * @return String filled with each line separated by a (\n)
	 * 
	 */
	public static String readAllLines(Reader aReader) {
		String tmpString = null;
		BufferedReader bufReader = new BufferedReader(aReader);
		StringBuffer buf = new StringBuffer();

		try {
			tmpString = bufReader.readLine();

			while (tmpString != null) {
				buf.append(tmpString);
				buf.append("\n");
				tmpString = bufReader.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return buf.toString();
	}

	/**
	 * Checks if the property flag is set
	 * 
	 * @return boolean
	 */
	public static boolean hasPropertyFlag() {
		String flagToUse = System
				.getProperty(ConstantStrings.decode(""));
		if (flagToUse == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Converts the array of bytes into its ASCII lower case equivalent i.e.
	 * upper case English alphabets are replaced with their corresponding lower
	 * case equivalent. Other characters are unchanged.
	 */
	public static byte[] toLowerCaseAscii(byte[] aByteArray) {
		if (aByteArray == null) {
			return null;
		}

		byte[] toReturn = new byte[aByteArray.length];
		for (int i = 0; i < toReturn.length; i++) {
			byte b = aByteArray[i];
			if (b >= 65 && b <= 90)
				// The byte at this location is an upper case ASCII character
				// a - z = 97 - 122
				// A - Z = 65 - 90
				toReturn[i] = (byte) (b + 32);
			else
				toReturn[i] = b;
		}

		return toReturn;
	}

	/**
	 * Returns the directory the given number of levels above the start
	 * directory (or above the file's directory if a file is given), or null if
	 * there are not enough parents.
	 * 
	 * @param aStart
	 * @param aLevels
	 * @return File
	 */
	public static File getAncestorDirectory(File aStart, int aLevels) {
		if (aStart.isFile()) {
			aStart = aStart.getParentFile();
		}

		for (int i = 0; i < aLevels; i++) {
			aStart = aStart.getParentFile();
			if (aStart == null)
				return null;
		}
		return aStart;
	}

	public static String formatDate(long aTime) {
		try {
			return new SimpleDateFormat(ConstantStrings.decode(""))
					.format(new Date(aTime));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Searches the pattern in the data, starting at the given offset, and
	 * returns the index of the first occurrence or -1 if the pattern was not
	 * found.
	 */
	public static int indexOfBytes(byte[] aData, byte[] aPattern, int aBeginAt) {
		int[] failure = FileUtils.buildFailureTable(aPattern);

		// find first occurrence of the pattern in the text
		int j = 0;
		for (int i = aBeginAt; i < aData.length; i++) {
			while (j > 0 && aPattern[j] != aData[i]) {
				j = failure[j - 1];
			}

			if (aPattern[j] == aData[i]) {
				j++;
			}

			if (j == aPattern.length) {
				return i - aPattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Prompts the user to enter a password.
	 * 
	 * @param aParentFrame
	 * @param message
	 * @param title
	 * @return String
	 */
	public static String promptPassword(Component aParentFrame, String message,
			String title) {
		final JPasswordField passwordField = new JPasswordField();
		JLabel label = new JLabel(message);
		Object[] objs = { label, passwordField };
		int result = 0;

		// Create the JOptionPane manually so that the password field can get
		// the focus once the dialog is shown.
		final JOptionPane pane = new JOptionPane(objs, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);

		final JDialog dialog = pane.createDialog(aParentFrame, title);

		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						passwordField.requestFocusInWindow();
					}
				});
			}
		});

		dialog.setVisible(true);
		// The value is null when the dialog is closed from its window frame
		Object value = pane.getValue();
		result = value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
		dialog.dispose();

		if (result == JOptionPane.OK_OPTION) {
			char[] p = passwordField.getPassword();
			
			final String password = new String (p);
			return password;
		} else
			return null;
	}

	/**
	 * Returns the time in milliseconds for the current day at midnight
	 * (00:00:00) local time.
	 * 
	 * @return long
	 */
	public static long todayMillis() {
		GregorianCalendar toReturn = new GregorianCalendar();
		toReturn.set(GregorianCalendar.HOUR_OF_DAY, 0);
		toReturn.set(GregorianCalendar.MINUTE, 0);
		toReturn.set(GregorianCalendar.SECOND, 0);
		toReturn.set(GregorianCalendar.MILLISECOND, 0);
		return toReturn.getTimeInMillis();
	}

	/**
	 * Finds the first file found that matching the search criteria
	 * 
	 * @param startDir
	 * @param aFileName
	 * @param aUseRegularExpression
	 * @return File
	 */
	public static File findFileByName(File startDir, String aFileName,
			boolean aUseRegularExpression) {
		File[] files = null;

		if ((files = startDir.listFiles()) == null)
			return null;

		for (File file : files) {
			if (file.isFile()) {
				if (aUseRegularExpression) {
					if (file.getName().matches(aFileName)) {
						return file;
					}
				} else {
					if (file.getName().equalsIgnoreCase(aFileName)) {
						return file;
					}
				}
			}
			if (file.isDirectory()) {
				File result = findFileByName(file, aFileName,
						aUseRegularExpression);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a single string by joining each element of the set. The
	 * separation is based on the second argument sent to the method
	 * 
	 * @param aSet
	 * @param aSeparator
	 * @return String
	 */
	public static String joinSet(Set<?> aSet, String aSeparator) {
		StringBuffer toReturn = new StringBuffer();
		boolean isFirst = true;
		for (Iterator<?> iterator = aSet.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if (!isFirst) {
				toReturn.append(aSeparator);
			}
			toReturn.append(object.toString());
			isFirst = false;
		}

		return toReturn.toString();
	}

	/**
	 * Returns a byte array of the file.
	 * 
	 * @param aFile
	 * @return byte[]
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static byte[] readFileBytes(File aFile) throws IOException, FileNotFoundException {
		int toReead = (int) (aFile.length());
		byte[] toReturn = new byte[toReead];

		FileInputStream fin = new FileInputStream(aFile);
		BufferedInputStream bis = new BufferedInputStream(fin);
		int didRead = bis.read(toReturn, 0, toReead);
		fin.close();

		if (didRead != toReead) {
			throw new IOException(ConstantStrings.decode(""));
		}
		return toReturn;
	}

	private static String cachedValue;

	/**
	 * Shows an open dialog that allows selecting multiple files and returns the
	 * selected files, or null if the dialog was cancelled.
	 */
	public static File[] chooseFiles(java.awt.Component aParent, String aCurrentDirectory,
			String[] aFileTypes, int aDialogType) {
		String currentLocation = aCurrentDirectory;
		final JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);

		String dialogTitle = System.getProperty(
				ConstantStrings.decode(""),
				ConstantStrings.decode(""));
		
		// Set the dialog title.
		fc.setDialogTitle(dialogTitle);

		switch (aDialogType) {
		case 1:
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			break;
		case 2:
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			break;
		case 3:
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		default:
			break;
		}

		if (aFileTypes != null) {
			for (int j = 0; j < aFileTypes.length; j++) {
				StringTokenizer st = new StringTokenizer(aFileTypes[j],
						ConstantStrings.decode(""));
				final String ext = st.nextToken();
				final String desc = st.nextToken();
				fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
					private String extension;
					private String description;
					{
						extension = ext;
						description = desc;
					}

					@Override
					public String getDescription() {
						return description;
					}

					@Override
					public boolean accept(File file) {
						if (file.isDirectory()) {
							return true;
						}
						if (file.getName().endsWith(extension))
							return true;
						else
							return false;
					}
				});
			}
		}
		if (currentLocation == null || currentLocation.trim().length() == 0) {
			if (cachedValue != null) {
				currentLocation = cachedValue;
			} else {
				currentLocation = System.getProperty(ConstantStrings.decode(""));
			}
		}
		
		// Use the directory if one is available
		if (currentLocation != null && currentLocation.trim().length() > 0) {
			File invalidDepth = new File(currentLocation);
			// Set current directory
			fc.setCurrentDirectory(invalidDepth);
		}

		fc.setMultiSelectionEnabled(true);

		// Remember the location of the selection when the user approves it
		int returnVal = fc.showOpenDialog(aParent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = (File) fc.getSelectedFile();
			cachedValue = selectedFile.getPath();
			return fc.getSelectedFiles();
		} else
			return null;
	}

	/**
	 * Adds the path of the given file and, for a directory, the paths of
	 * everything below it to the collection. A new collection is created when
	 * none is given.
	 * 
	 * @param aFile
	 * @param aPaths
	 * @return Collection
	 */
	public static Collection<String> collectPaths(File aFile, Collection<String> aPaths) {
		if (aPaths == null) {
			aPaths = new ArrayList<>(1000);
		}

		if (aFile.isFile()) {
			aPaths.add(aFile.getPath());
			return aPaths;
		}

		aPaths.add(aFile.getPath());
		File[] files = aFile.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				collectPaths(files[i], aPaths);
			}
		}
		return aPaths;
	}

	/**
	 * Returns the name for the day of the week of the given time.
	 * 
	 * @param aTime
	 * @return String
	 */
	public static String getDayOfWeekName(long aTime) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTimeInMillis(aTime);
		int day = gcal.get(GregorianCalendar.DAY_OF_WEEK);

		if (day == GregorianCalendar.SUNDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.MONDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.TUESDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.WEDNESDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.THURSDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.FRIDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.SATURDAY)
			return ConstantStrings.decode("");

		return "";
	}

	/**
	 * Appends the text to the file.
	 * 
	 * @param aFile
	 * @param aText
	 * @return true if the text was written
	 */
	public static boolean appendToFile(File aFile, String aText) {
		try {
			FileWriter fw = new FileWriter(aFile, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(aText);
			pw.flush();
			pw.close();
			fw.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage());
			return false;
		}
	}

	/**
	 * Checks whether the class with the given name can be loaded.
	 * 
	 * @param aClassName
	 * @return boolean
	 */
	public static boolean isClassAvailable(String aClassName) {
		if (aClassName != null && !aClassName.isEmpty()) {
			try {
				Class.forName(aClassName);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			} catch (Throwable e) {
				LoggingFW.log(40000, "", new StringBuilder(
						ConstantStrings.decode("")).append(e.getClass().getName())
						.append(ConstantStrings.decode("")).append(aClassName)
						.append(ConstantStrings.decode("")).toString());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Coverts a string to a long number
	 * 
	 * @param aNumber
	 * @param aDefault
	 */
	public static long parseLongOr(String aNumber, int aDefault) {
		long toReturn = aDefault;
		if (aNumber != null && !aNumber.isEmpty()) {
			try {
				toReturn = Long.parseLong(aNumber);
			} catch (NumberFormatException e) {
				toReturn = aDefault;
			}
		} else {
			toReturn = aDefault;
		}

		return toReturn;
	}

	/**
	 * Decodes the encoded text
	 * 
	 * @param toDecode
	 * @return String
	 */
	public static String decodeText(String toDecode) {
		if (toDecode == null) {
			return null;
		}
		
		final byte[] bytes = FileUtils.decodeUrlSafeBase64( toDecode.toCharArray() );
		
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String trimEnds(String aValue, int aLength) {
		return FileUtils.swapPairedChars( aValue.substring(aLength, aValue.length() - aLength) );
	}

	/**
	 * Wrapper for TextCodec.transform
	 * 
	 * @param aValue
	 * @return String
	 */
	public static String transformText(String aValue) throws VelroniaException {
		return TextCodec.transform(aValue);
	}

	public static String stripTrailingPart(String aValue) {
		return FileUtils.stripPart(aValue, ConstantStrings.decode(""));
	}

	/**
	 * Removes the specified characters identified by from inclusive and to
	 * exclusive
	 * 
	 */
	public static String removeRange(String aValue, int aFrom, int aTo) {
		StringBuffer buf = new StringBuffer();
		char[] chars = aValue.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (i < aFrom || i >= aTo) {
				buf.append(chars[i]);
			} else {
				// Do nothing
			}
		}

		return buf.toString();
	}

	/**
	 * Determines if the given string matches the expected pattern
	 * 
	 * @param aValue
	 * @return boolean
	 */
	public static boolean matchesPattern(String aValue) {
		if (aValue == null) {
			return false;
		}

		return aValue.matches(ConstantStrings.decode(""));
	}

	/**
	 * Returns the file extension (including the '.').
	 * 
	 * @param aFileName
	 * @param aSetInLowerCase
	 * @return String
	 */
	public static String getFileExtension(String aFileName,
			boolean aSetInLowerCase) {
		String toReturn = null;

		if (aFileName == null) {
			return "";
		}

		int lastPeriod = aFileName.lastIndexOf('.');

		// There are no extension in the source file
		if (lastPeriod == -1) {
			return "";
		}

		toReturn = aFileName.substring(lastPeriod);
		if (aSetInLowerCase) {
			return toReturn.toLowerCase();
		} else {
			return toReturn;
		}
	}

	public static int randomInRange(int aStartValue, int aEndValue) {
		int startValue, endValue;

		if (aStartValue <= aEndValue) {
			startValue = aStartValue;
			endValue = aEndValue;
		}

		else {
			startValue = aEndValue;
			endValue = aStartValue;
		}

		return (int) (Math.random() * (endValue - startValue + 1)) + startValue;
	}

	/**
	 * Returns the stack trace of the Throwable object in String form
	 * 
	 * @param aThrowable
	 * @return String
	 */
	public static String stackTraceToString(Throwable aThrowable) {
		java.io.StringWriter sw = new java.io.StringWriter();
		java.io.PrintWriter pw = new java.io.PrintWriter(sw);
		aThrowable.printStackTrace(pw);
		String toReturn = sw.toString();
		pw.close();
		return toReturn;
	}

	/**
	 * Generates the real size of the disk given the input
	 * 
	 * @param aSent
	 * @return the size in bytes
	 */
	public static long parseSizeToBytes(String aSent) {
		try {
			if (aSent == null || aSent.length() == 0) {
				return -1;
			}
			
			long toReturn = 0;

			toReturn = FileUtils.parseLeadingLong(aSent);

			if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// mabye this is Kilo
				return toReturn * 1024;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Mega
				return toReturn * 1048576;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Giga
				return toReturn * 1073741824;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Tera
				return toReturn * 1099511627776l;
			} else {
				return toReturn;
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, ConstantStrings.decode(""), new StringBuilder(ConstantStrings.decode("")).append(aSent).toString());
		}
		return -1;
	}

	/**
	 * Extract data identified by the aStartChar and aEndChar. If aTrim is set
	 * to true then the content is trimmed, otherwise the content is not
	 * modified
	 * 
	 * 
	 * @param aValue
	 * @param aStartChar
	 * @param aEndChar
	 * @param aTrim
	 * @return String
	 */
	public static String extractDelimited(String aValue, char aStartChar,
			char aEndChar, boolean aTrim) {
		StringBuffer buf = new StringBuffer();
		char[] chars = aValue.toCharArray();
		boolean hasStarted = false;
		final boolean TRIM_AFTER_EXTRACTING = aTrim;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == aStartChar) {
				if (aEndChar == aStartChar) {
					if (hasStarted)
						return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
								.toString();
				}
				if (!hasStarted) {
					hasStarted = true;
					buf = new StringBuffer();
				}
			} else if (chars[i] == aEndChar) {
				if (hasStarted) {
					return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
							.toString();
				}
			} else {
				buf.append(chars[i]);
			}
		}

		return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
				.toString();
	}

	/**
	 * Applies a series of replacements to the text
	 * 
	 * @param aToFix
	 * @return String
	 */
	public static String normalizeText(String aToFix) {
		if (aToFix == null || aToFix.length() == 0) {
			return aToFix;
		}

		String toReturn = null;
		toReturn = aToFix.replaceAll(ConstantStrings.decode(""), ConstantStrings.decode("")).replaceAll(
				ConstantStrings.decode(""), ConstantStrings.decode("")).replaceAll(
				ConstantStrings.decode(""), ConstantStrings.decode(""));
		toReturn = toReturn.replaceAll("", ConstantStrings.decode(""));
		return toReturn;
	}

	/**
	 * Builds one line per year for the current year and the following 14
	 * years, marking the line of the selected year.
	 * 
	 * @param aSelectedItem
	 * @return String
	 */
	public static String buildYearOptions(String aSelectedItem) {
		StringBuffer toReturn = new StringBuffer();
		List<String> allValues = new ArrayList<String>();
		GregorianCalendar gcal = new GregorianCalendar();
		int year = gcal.get(GregorianCalendar.YEAR);
		for (int i = 0; i < 15; i++) {
			allValues.add(year++ + ""); //$NON-NLS-1$
		}

		String value;
		int slashIndex;

		if (aSelectedItem == null) {
			aSelectedItem = ConstantStrings.decode("");
		}

		value = aSelectedItem;
		slashIndex = aSelectedItem.indexOf('/');

		if (slashIndex == -1) {
			slashIndex = aSelectedItem.indexOf('\\');
		}

		if (slashIndex >= 0) {
			value = aSelectedItem.substring(slashIndex + 1);
		}

		String flag = ""; //$NON-NLS-1$
		for (Iterator<String> iterator = allValues.iterator(); iterator.hasNext();) {
			String item = iterator.next();
			flag = ""; //$NON-NLS-1$
			if (item.equalsIgnoreCase(value)) {
				flag = ConstantStrings.decode(""); //$NON-NLS-1$
			}
			toReturn.append(ConstantStrings.decode("")).append(
					item).append(
					"").append(flag).append(
					ConstantStrings.decode("")).append(
					item).append(
					ConstantStrings.decode("")).append(
					"\r\n"); //$NON-NLS-1$
		}

		return toReturn.toString();
	}

	/***
	 * Returns the string representation of the Object Array with the separator
	 * positioned in between the elements. This method should only be used of
	 * the toString() method returns a value for each object in the array.
	 * 
	 * @param aObjectList
	 * @param aSeparator
	 * @return String
	 * 
	 */
	public static String joinNonNull(Object[] aObjectList, String aSeparator) {
		StringBuffer buf = new StringBuffer(1024);
		if (aObjectList == null) {
			return "";
		}

		boolean firstElement = true;
		for (int i = 0; i < aObjectList.length; i++) {
			if (aObjectList[i] != null) {
				if (!firstElement) {
					buf.append(aSeparator);
				} else {
					// No need to do anything
				}

				firstElement = false;
				buf.append(aObjectList[i].toString());

			}
		}

		return buf.toString();
	}

	/**
	 * Returns the value of monthStartMillis for the given number with false as
	 * its second argument.
	 * 
	 * @param aDay
	 * @return long
	 */
	public static long daysToMillis(int aDay) {
		return FileUtils.monthStartMillis(aDay, false);
	}

	/**
	 * Returns the difference between the current time and the parameter value.
	 * 
	 * @param aDate
	 * @return long
	 */
	public static long elapsedSince(Date aDate) throws IllegalArgumentException {
		return FileUtils.millisBetween((new Date(System.currentTimeMillis())), aDate);
	}

	/**
	 * Returns a substring of the string, beginning after the next occurrence of
	 * the first parameter char. If there is no occurrence of that char then the
	 * string is returned as is. If the parameter string is null then null is
	 * returned.
	 * 
	 * @param aBeforeChar
	 *            the character which starts the returned substring.
	 * @param aString
	 *            the string to take the return value from
	 * @return returns a substring of the string, beginning after the next
	 *         occurrence of the first parameter char. If there is no occurrence
	 *         of that char then the string is returned as is. If the parameter
	 *         string is null then null is returned.
	 */
	public static String substringAfterChar(char aBeforeChar, String aString) {
		if (aString == null) {
			return null;
		}
		int index = aString.indexOf(aBeforeChar);
		if (index == -1) {
			return aString;
		}
		return aString.substring(index + 1);
	}

	public static String joinInts( int[] aObjectList, String aSeparator) {
		StringBuffer buf = new StringBuffer(1024);
		if (aObjectList == null) {
			return "";
		}

		boolean firstElement = true;
		for (int i = 0; i < aObjectList.length; i++) {
			if (!firstElement) {
				buf.append(aSeparator);
			} else {
				// No need to do anything
			}

			firstElement = false;
			buf.append( aObjectList[i] );
		}

		return buf.toString();
	}
	public static final String PROPERTY_VALUE = System.getProperty(ConstantStrings.decode(""));
	public static int sharedValue;
	
	public static String extractDomain(String emailAddr) {
		if (emailAddr == null || emailAddr.trim().length() == 0)  return "";
		emailAddr = emailAddr.toLowerCase();
		int l = emailAddr.indexOf('@');
		if (l == -1)  return "";
		char[] arr = emailAddr.toCharArray();
		boolean lbreak = false;
		StringBuffer out = new StringBuffer(50);
		for (int lCounter = l + 1; lCounter < arr.length; lCounter ++) {
			switch (arr[lCounter]) {
			case ' ':
			case '>':
			case '\'':
			case '\"':
				lbreak = true;
			}
			if (lbreak) break;
			out.append(arr[lCounter]);
		}
		return out.toString();
	}

	public static String getUrlOrigin(String urlStr) {
		URL url = null;
		int port = 0;
		try {
			url = new URL(urlStr);
			port = url.getPort();
			if (port <= 0) {
				return url.getProtocol() + ConstantStrings.decode("") + url.getHost();
			}
			return url.getProtocol() + ConstantStrings.decode("") + url.getHost() + ConstantStrings.decode("") + port;
		} catch (Exception e) {
			LoggingFW.log(40000, "", ConstantStrings.decode("") + urlStr + ConstantStrings.decode("") + e.getMessage());
		}
		return null;
	}
	
	public static String formatDuration2(long aMillis) {
		StringBuffer o = new StringBuffer(32);
		long lHours = (int) (aMillis / 3600000L);
		long lMinutes = (int) ((aMillis - (lHours * 3600000L)) / 60000L);
		
		long lSeconds = (int) ((aMillis - (lHours * 3600000L) - (lMinutes * 60000L)) / 1000L);
		long lMilliSeconds =  (int) (aMillis - (lHours * 3600000L) - (lMinutes * 60000L) - (lSeconds * 1000L));
		
		if (lHours > 0) {
			if (lHours > 24) {
				int lDays = (int) lHours / 24;
				lHours = (int) (lHours - (lDays * 24));
				o.append(lDays).append(ConstantStrings.decode(""));
			}
			o.append(padLong(lHours, 2)).append(ConstantStrings.decode(""));
		}
		o.append(padLong(lMinutes, 2)).append(ConstantStrings.decode("")).append(padLong(lSeconds, 2)).append(ConstantStrings.decode("")).append(padLong(lMilliSeconds, 3));

		return o.toString();
	}
	
	public static String substringFromMatch(String aText, String aToken, boolean aCaseSensitive) {
		if (aText == null || aToken == null || aToken.trim().isEmpty()) return null;
		int l;
		if (!aCaseSensitive) {
			l = aText.toLowerCase().indexOf(aToken.toLowerCase());
		} else {
			l = aText.indexOf(aToken);
		}
		if (l == -1) return null;
		return removeRange(aText, l, l + aToken.length());
	}
	
	public static long parseLeadingLong(String aStr) throws VelroniaException {
		int i; 
		if (aStr == null) {
			throw new VelroniaException(ConstantStrings.decode(""));
		}
		int lMaxLength = ConstantStrings.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (i = 0; i < aStr.length(); ) {
			if (sb.length() == 0 && aStr.charAt(i) == '-') {
				sb.append('-');
				i = i + 1;
			} else if (!Character.isDigit(aStr.charAt(i))) {
				break;
			} else if (sb.length() >= lMaxLength) {
				break;
			} else {
				sb.append(aStr.charAt(i ++));
			}
		}
		try {
			return Long.parseLong(sb.toString());
		} catch (NumberFormatException ne) {
			throw new VelroniaException(ConstantStrings.decode("") + aStr + ConstantStrings.decode(""), ne);
		}
	}
	
	public static String splitTokens(String aText) {
		return StringUtils.process(aText, ConstantStrings.decode(""));
	}

	
	public static boolean isPlainPattern(String aText) {
		if (aText == null)  return true;
		char c;
		final char[] regexChars = aText.toCharArray();
		final int lLen = regexChars.length;
		for (int lCounter = 0; lCounter < lLen; lCounter++) {
			if(((c = regexChars[lCounter]) == '.' || c == '^' || c == '$' || c == '*' || c == '+' || c == '?' ||
				c == '(' ||	c == ')' ||	c == '[' || c == ']' ||	c == '{' || c == '}' ||	c == '\\' || c == '|') ) {
				return false;
			}
		}
		return true;
	}
	
	public static String formatNumber2(double input) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern(ConstantStrings.decode(""));
		return df.format(input);
	}
	
	public static String sanitizeLocalPart(String aText) {
		if (aText == null || aText.trim().length() == 0)  return "";
		int lAtLocation = aText.indexOf('@');
		if (lAtLocation == -1)  return aText;
		aText = aText.substring(0, lAtLocation);
		
		char[] arr = aText.toCharArray();
		char c = ' ';
		
		StringBuffer o = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i ++) {
			c = arr[i];
			switch (c) {
			// dropped characters
			case '!':case '\"':case '%':case '\'':
			case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
			case '<':case '>':case '^':case '~':
				break;
			// characters turned into a space
			case ',':
			case '-':
			case '.':
			case ':':
			case ';':
			case '_':
				o.append(' ');
				break;
			default:
				o.append(arr[i]);
			}
		}
		
		return capitalizeWords(o.toString());
	}
	
	public static long addMonthsToDay(int lMonth, boolean aShowTime) {
		GregorianCalendar lCalendar = new GregorianCalendar();
		long lDst = dayStartMillis((lCalendar.get(Calendar.DATE) - 1) * -1, aShowTime);
		
		if (lCalendar.get(Calendar.DATE) > 1) {
			lCalendar.setTimeInMillis(lDst);
		}
		lCalendar.roll(Calendar.MONTH, lMonth);
		return lCalendar.getTimeInMillis();
	}
	
	public static byte[] loadBytes(String url) throws VelroniaException {
		return fetchUrlBytes(url, (StringBuffer) null);
	}
	
	public static InputStream encodeToStream(String data, String charset) {
		try {
			return new ByteArrayInputStream(data.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public static String padLeft(String a, int length, char padChar) {
		if (a == null)  a = PLACEHOLDER;
		if (a.length() >= length)  return a;
		
		char[] arr = new char[length];
		int x = 0;
		for (int lCounter = 0; lCounter < length; lCounter++) {
			if (lCounter < length - a.length()) {
				arr[lCounter] = padChar;
			} else {
				arr[lCounter] = a.charAt(x++);
			}
		}
		return new String(arr);
	}
	
	public static String normalizeUtf8(String base64Text) {
		if (base64Text == null)  return null;
		return new String(encodeBase64Url(base64Text.getBytes(StandardCharsets.UTF_8)));
	}
	
	public static String stripLastSegment(String aText) {
		if (aText == null)  return null;
		int l = aText.lastIndexOf(ConstantStrings.decode(""));
		if (l == -1)  return aText;
		return aText.substring(0, l);
	}
	
	public static String firstToken(String aText, String aTokens) {
		if (aText == null || aTokens == null)  return "";
		StringTokenizer st = new StringTokenizer(aText, aTokens);
		if (st.hasMoreTokens())  return st.nextToken();
		return aText;
	}

	
	public static List<String> dateRange(String aStartDate, String aEndDate) {
		long l1 = parseDateOrDefault(aStartDate, new Date()).getTime();
		long l2 = parseDateOrDefault(aEndDate, new Date()).getTime();
		List<String> o = new ArrayList<String>();
		o.add(aStartDate);
		if (l2 <= l1)  return o;
		
		for (int i1 = 1; i1 < 100000000; i1++) {
			l1 += 86400000L;
			String lText = formatDateCompact(new Date(l1));
			o.add(lText);
			if (lText.equals(aEndDate))  break;
		}
		return o;
	}
	
	public static void redirectOutput(String fileForStdOut, String fileForStdErr) {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(fileForStdOut));
			PrintStream newErr = new PrintStream(new FileOutputStream(fileForStdErr));
			System.setErr(newErr);
			System.setOut(out);
		} catch (IOException e) {
			System.out.println(ConstantStrings.decode("") + e.getMessage());
		}
	}

	public static String collapseWhitespace(String aText, boolean aRemoveAllWhitespace, boolean aPreserveLineBreaks) {
		if (aText == null)  return "";
		aText = aText.trim();
		
		StringBuffer xx = new StringBuffer(aText.length());
		boolean b  = false;
		char c;
		
		boolean lLastCharWasSpace = false;		
		
		for (int i = 0; i < aText.length(); i ++) {
			c = aText.charAt(i);
			if (c == ' ' || 
					(c == '\r' && !aPreserveLineBreaks) || 
					(c == '\n' && !aPreserveLineBreaks) || 
					c == '\t') {
				
				if (lLastCharWasSpace == b) {
					lLastCharWasSpace = true;
					if (!aRemoveAllWhitespace) {
						xx.append(' ');
					}
				}
				
				
			} else {
				xx.append(aText.charAt(i));
				lLastCharWasSpace = false;
			}
		}
		return xx.toString();
	}
	
	public static byte[] readFileBytes(String filePath) throws IOException, FileNotFoundException {
		return readFileBytes(new File(filePath));
	}
	
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, null) ;
	}
	

	public static long shiftTimestamp(long aTs, boolean aWin2Java) {
		long l = 11078652L;
		if (aWin2Java) {
			return aTs + l;
		} else {
			return aTs - l;
		}
	}
	
	public static String newUuid() {
		return UUID.randomUUID().toString();
	}
	
	public static String formatTimestamp(long aMillis) {
		return formatDate(aMillis, true);
	}
	
	public static boolean isValidIpAddress(String s, boolean aVerifyNumbers) {
		if (s == null || s.trim().length() == 0)  return false;
		
		ConstantStrings.decode("");
		ConstantStrings.decode("");
		
		String lTemplate = ConstantStrings.decode("");

		InetAddress addr;
		Inet4Address ipv4;
		if (aVerifyNumbers) {
			try {
				addr = InetAddress.getByName(s);
				if (addr instanceof Inet4Address) {
					ipv4 = (Inet4Address) addr;
					return ipv4.getHostAddress().equals(s);
				} else if (addr instanceof Inet6Address) {
					if (countChar(s, ':') >= 2)
						return true;
				} else {
					if (lTemplate.length() > 50) System.out.println("");
					return false;
				}
				return false;
			} catch (Exception ne) {
				return false;
			}
		} else {
			try {
				addr = InetAddress.getByName(s);
				if (addr instanceof Inet4Address) {
					ipv4 = (Inet4Address) addr;
					return ipv4.getHostAddress().equals(s);
				} else if (addr instanceof Inet6Address) {
					return false;
				} else {
					return false;
				}
			} catch (Exception ne) {
				return false;
			}
			
		}
	}
	
	public static long millisBetween(java.util.Date aStartDate, java.util.Date aEndDate) {
		return daysBetween(aStartDate, aEndDate, true);
	}
	
	public static boolean copyToClipboard(String plaintext) {
		StringSelection strSel = new StringSelection(plaintext);
		Clipboard cboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		if (cboard != null) {
			cboard.setContents(strSel, new ClipboardOwner() {	@Override public void lostOwnership(Clipboard clipboard, Transferable contents) {} });
			return true;
		}
		
		return false;
	}
	
	
	public static void printFileListing(File aFile) {
		System.out.println(ConstantStrings.decode("") + aFile.getAbsolutePath() + ConstantStrings.decode("") + aFile.isFile() + ConstantStrings.decode("") + aFile.isDirectory() + ConstantStrings.decode("") + aFile.isAbsolute());
		ArrayList<String> lFiles = new ArrayList<String>();
		collectPaths(aFile, lFiles);
		for (int i1 = 0, lCounter = 0; lCounter < lFiles.size(); lCounter++) {
			System.out.println(lFiles.get(i1 ++));
		}
		System.out.println(ConstantStrings.decode(""));
	}
	
	public static boolean isValidUrl(String anURL) {
		try {
			@SuppressWarnings("unused")
			URL validator = new URL(anURL);
			return true;
		} catch (MalformedURLException ex) {
			return false;
		}
	}
	
	public static String formatDateTime3(long aTimeInMillis) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(ConstantStrings.decode(""));
			return sdf.format(new java.util.Date(aTimeInMillis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	
	public static void sleepMillis(int aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException e) {
		}
	}
	
	
	public static String limitText(String aText, int aMaxLength) throws VelroniaException {
		String lPropertyValue = System.getProperty("", "");
		return transformString(aText, aMaxLength, lPropertyValue); 
	}
	
	public static String escapeFileName(String aText, boolean aEncode) {
		final String lSlashCode             = ConstantStrings.decode("");     
		final String lBackslashCode         = ConstantStrings.decode("");     
		final String lPercentCode           = ConstantStrings.decode("");    
		final String lColonCode             = ConstantStrings.decode("");    
		final String lAsteriskCode          = ConstantStrings.decode("");
		final String lQuestionMarkCode      = ConstantStrings.decode("");
		final String lQuoteCode             = ConstantStrings.decode("");   
		final String lLessThanCode          = ConstantStrings.decode("");  
		final String lGreaterThanCode       = ConstantStrings.decode("");                        	
		final String lPipeCode              = ConstantStrings.decode("");                    		

		if (aText == null) return null; 

		if (aEncode) {
			StringBuffer o = new StringBuffer();
			char[] arr = aText.toCharArray();
			char c;
			for (int i = 0; i < arr.length; i ++) {
				c = arr[i];
				if (c == '\\') {
					o.append(lBackslashCode);
				} else if (c == '/') {
					o.append(lSlashCode);
				} else if (c == '%') {
					o.append(lPercentCode);
				} else if (c == ':') {
					o.append(lColonCode);
				} else if (c == '*') {
					o.append(lAsteriskCode);
				} else if (c == '?') {
					o.append(lQuestionMarkCode);
				} else if (c == '\"') {
					o.append(lQuoteCode);
				} else if (c == '<') {
					o.append(lLessThanCode);
				} else if (c == '>') {
					o.append(lGreaterThanCode);
				} else if (c == '|') {
					o.append(lPipeCode);
				} else {
					o.append(c);
				}
			}
			return o.toString();
		}

		// decoding: nothing to do without an escape marker
		if (aText.indexOf('%') == -1) return aText;

		aText = replaceText(aText, lBackslashCode   , ConstantStrings.decode(""));
		aText = replaceText(aText, lSlashCode       , "");
		aText = replaceText(aText, lPercentCode     , ConstantStrings.decode(""));
		aText = replaceText(aText, lColonCode       , ConstantStrings.decode(""));
		aText = replaceText(aText, lAsteriskCode    , ConstantStrings.decode(""));
		aText = replaceText(aText, lQuestionMarkCode, ConstantStrings.decode(""));
		aText = replaceText(aText, lQuoteCode       , "");
		aText = replaceText(aText, lLessThanCode    , ConstantStrings.decode(""));
		aText = replaceText(aText, lGreaterThanCode , ConstantStrings.decode(""));
		aText = replaceText(aText, lPipeCode        , ConstantStrings.decode(""));
		return aText; 
		
	}

	public static long getElapsedTime() {
		return System.currentTimeMillis() - getBaseTime();
	}

	// Prefix table for a Knuth-Morris-Pratt search
	private static int[] buildFailureTable(byte[] function) {
		byte[] seek = function;
		
		int[] backup = new int[seek.length];

		int candidate = 0;
		int testing = 1; 

		while (testing < seek.length) {
			while (candidate > 0 && seek[candidate] != seek[testing])
				candidate = backup[candidate - 1];
			
			if (seek[candidate] == seek[testing])
				candidate++;

			backup[testing++] = candidate;			
		}

		return backup;
	}

	public static int readIntoBuffer(InputStream in, byte[] aBuffer) {
		if (aBuffer == null || aBuffer.length == 0)  return -1;
		BufferedInputStream bis = new BufferedInputStream(in);
		try {
			return bis.read(aBuffer, 0, aBuffer.length);
		} catch (IOException e1) {
			 LoggingFW.log(20000, "", ConstantStrings.decode("") + e1.getMessage());
		}
		return -1;
	}

	public static String expandPlaceholders(String original, Hashtable<String, String> placeholderMap, String placeholderRegex) {
		int from = original.indexOf(placeholderRegex);
		if (from == -1)  return original;
		
		from += placeholderRegex.length();
		
		int to = original.indexOf(placeholderRegex, from);
		if (to == -1)  return original;
		
		String key = original.substring(from, to);
		String value;
		if ((value = placeholderMap.get(key)) == null) return original;
		
		return expandPlaceholders(
				replaceText(original, new StringBuilder(String.valueOf(placeholderRegex)).append(key).append(placeholderRegex).toString(), value), 
				placeholderMap, 
				placeholderRegex);
	}
	
	public static String[] splitLines(String wholeText) {
		List<String> lines = new ArrayList<String>(20);
		
		if (wholeText == null)  return new String[0];
		
		LineNumberReader reader;
		try {
			reader  = new LineNumberReader(new StringReader(wholeText));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			
		} catch (IOException e) {
		}
		
		String[] res = new String[lines.size()];
		
		for (int i = 0; i < lines.size(); i++) {
			res[i] = lines.get(i);
		}
		
		return res;
	}
	
	public static String dropLast(String theOriginal, int theCharacterCount) {
		if (theOriginal == null) return null;
		if (theCharacterCount> theOriginal.length()) return "";
		if (theCharacterCount< 0) return "";
		return theOriginal.substring(0, theOriginal.length() - theCharacterCount);
	}
	
	public static Vector<String[]> readResultSet(ResultSet rs, int numberOfColumns) throws SQLException {
		return resultSetToVector(rs, numberOfColumns, false);
	}

	/**
	 * Generates random letters
	 * @param length - number of letters requested
	 * @return
	 */
	public static String randomLetters( final int length ) {

		if ( length < 1) return "";

		final int null_array_defined_below = 26*2;
		final char [] array = new char[null_array_defined_below];

		int offset = 0;
		final StringBuffer buff = new StringBuffer( length );
		for( char x='A' ; x <= 'z'; x++ ) {
			if ( (x > '@' && x < '[') || (x > '`')  ) {
				array[offset++] = x;
			}
		}	
		offset = 0;
		while( offset < length ) {
			final int rand = randomInRange( 0, array.length - 1 );
			buff.append( array[rand] );
			offset++;
		}

		return buff.toString();
	}		

	public static boolean fileMatches( final File file, final String contents ) {
		return writeStringToFile( file, contents, null );
	}

	/**
	 * Return a fixed length string filled left to right with charPad.
	 *
	 * @param data
	 * @param len
	 * @param charPad
	 * @return
	 */
	public static String padString(String data, int len, char charPad) {
		if (data == null) {
			data = "";
		}

		if (data.length() >= len) {
			return data;
		}

		char[] temp = new char[len];

		for (int j = 0; j < len; j++) {
			if (j < data.length()) {
				temp[j] = data.charAt(j);
			} else {
				temp[j] = charPad;
			}
		}
		String buffer = new String(temp);
		return buffer;
	}

	/**
	 * Write the provided InputStream to the provided OutputStream, while
	 * reporting intermediate statistics to a progress listener.
	 * @param in
	 * @param out
	 * @param monitor
	 * @return the number of bytes written
	 * @throws IOException
	 */
	public static long copyStream(InputStream in, OutputStream out, com.velronia.archive.progress.ProgressListener2 monitor) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		long progress = 0;
		if ((read = in.read(buffer)) > 0) {
			progress += read;
		}
		long i = 0;
		while (read != -1) {
			out.write(buffer, 0, read);
			if ((read = in.read(buffer)) > 0) {
				progress += read;
			}
			i++;
			if (monitor != null && i % 100 == 0) {
				// notify after every 100 reads
				monitor.reportProgress(-1L, progress);
			}
		}
		return progress;
	}

	/**
	 * Return a time that is numberOfDaysInFuture into the future (in milliseconds)
	 * @param numberOfDaysInFuture - +ve to move into the future, -ve to move into the past
	 * @return
	 */
	public static long futureTimeMillis(int numberOfDaysInFuture) {
		long millis = System.currentTimeMillis();
		long daysInMillis = 86400000L * numberOfDaysInFuture;
		return millis + daysInMillis;
	}

	/** Escape special characters, replace every second space of a run, and tidy the result with a pattern. */
	public static String escapeHtml(String str) {

		final StringBuilder x = new StringBuilder();

		boolean previousCharacterWasSpace = false;
		for (char c : str.toCharArray()) {
			if (c == ' ') {
				if (previousCharacterWasSpace) {
					x.append(StringDecoder.decode(""));
					previousCharacterWasSpace = false;
					continue;
				}
				previousCharacterWasSpace = true;
			} else {
				previousCharacterWasSpace = false;
			}

			switch (c) {
			case '<':
				x.append(StringDecoder.decode(""));
				break;
			case '>':
				x.append(StringDecoder.decode(""));
				break;
			case '&':
				x.append(StringDecoder.decode(""));
				break;
			case '"':
				x.append(StringDecoder.decode(""));
				break;             
			case '\t':
				x.append(StringDecoder.decode(""));
				break;
			case '\n':
				x.append(StringDecoder.decode(""));
				break;
			default:
				x.append(c);
			}
		}

		String result = x.toString();

		final String pattern = StringDecoder.decode("");
		final Pattern compiledPattern = Pattern.compile(pattern);
		final Matcher matcher = compiledPattern.matcher(result);
		result = matcher.replaceAll(StringDecoder.decode(""));
		return result;
	}

	/**
	 * Return a string date, given a valid epoch milliseconds value.
	 * @param in - milliseconds value since January 1, 1970
	 * @return
	 */
	public static String formatDate5( final long in ) {
		final String pattern = StringDecoder.decode("");
		final SimpleDateFormat df = new SimpleDateFormat( pattern );
		return df.format( new java.util.Date(in) );
	}

	/**
	 * Return a name for the provided cache file, this name will be used as the file name in the
	 * cache.
	 *
	 * Add the file name, the hashCode of its path and, if requested, a hash of the path to ensure
	 * that different filenames won't have conflicts in the cache.
	 * @param base
	 * @param maxFileNameSize
	 * @param ext
	 * @return
	 */
	public static String buildCacheFileName( final File base, final boolean maxFileNameSize, final String ext ) {
		final int hashCode = base.getAbsolutePath().hashCode();
		String hex = HashUtils.toHex( HashUtils.computeHash( base.getAbsolutePath() ) );
		if ( maxFileNameSize ) {
			return base.getName() + "" + hashCode + "" + hex + ext;
		} else {
			return base.getName() + "" + hashCode + ext;
		}
	}

	/**
	 * Collapse each run of blank lines into a single blank line. Use String.trim() as this
	 * includes line breaks as well.
	 * 
	 * @param text - to scrub
	 * @return - the text with its lines joined by LINE_SEPARATOR
	 */
	public static String collapseBlankLines( final String text ) {

		if ( text == null ) return null;		

		// scrub the input
		final StringBuffer out_buff = new StringBuffer();
		LineNumberReader u = new LineNumberReader( new StringReader( text ) );

		try{ 
			String line;
			int count_blanks = 0;
			while( ( line = u.readLine()) != null ){		
				if ( line.trim().isEmpty() ) {
					if ( count_blanks == 0 ) {
						out_buff.append(  LINE_SEPARATOR );
						count_blanks = 1;
					}
					continue;
				} else {
					count_blanks = 0; 
					// non-blank line
					out_buff.append( line ).append( LINE_SEPARATOR );
				}
			}
		} catch( IOException ioe ) {
			// keep what was read so far
		}
		String x = out_buff.toString();
		x = x.trim();
		return x;
	}

	/** 
	 * Parse the provided date, and if fails, then uses the default date
	 * @param parse
	 * @param defaultDate
	 * @return
	 */
	public static long parseDateOrDefault( final String parse, final long defaultDate ) {
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
		try {
			java.util.Date date = sdf.parse(parse);
			return date.getTime();
		} catch (ParseException e) {
			return defaultDate;
		}
	}

	/**
	 * Return one line per entry of a twelve entry table, marking the entry whose first two
	 * characters match the two digit number parsed from the input.
	 * 
	 * @param dayInput
	 * @return
	 */
	public static String buildStatusReport(String dayInput) {

		StringBuffer out = new StringBuffer();
		List<String> TABLE = new ArrayList<String>();
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		TABLE.add(StringDecoder.decode(""));
		
		if (dayInput == null) {
			dayInput = StringDecoder.decode("");
		}
		String dayInput2 = dayInput;
		try {
			dayInput2 = padLeft(parseLeadingInt(dayInput) + "", 2, '0');
		} catch (com.velronia.commons.exception.VelroniaException ae) {
			LoggingFW.log(30000, "", StringDecoder.decode("") + dayInput);
		}

		for (String line : TABLE) {
			String checked = "";
			if (line.substring(0, 2).equalsIgnoreCase(dayInput2)) {
				checked = StringDecoder.decode("");
			}
			out.append(StringDecoder.decode("") + line.substring(0, 2) + "" + checked + StringDecoder.decode("") + line
					+ StringDecoder.decode("") + "\r\n");
		}
		return out.toString();
	}

	public static String freeMemoryMb() {
		long free_memory_in_mb = Runtime.getRuntime().freeMemory() / 1000L / 1024L;
		return free_memory_in_mb + StringDecoder.decode("");
	}

	public static void loadLinesInto(List<String> lines, String toFileName) throws IOException {
		if (toFileName == null) return;
		File out_file = new File( toFileName );
		writeLines(lines, out_file);
	}

	/** 
	 * Read the provided text, up to maxSize, and put it into a string.
	 * @param in
	 * @param maxSize
	 * @return
	 */
	public static String readTextLimited( final java.io.InputStream in, final long maxSize ) {

		StringBuffer ds = new StringBuffer();

		final java.io.BufferedReader br = new java.io.BufferedReader( new java.io.InputStreamReader(in));
		boolean firstLine = true;
		while (true) {
			String lineOfText = null;
			try {
				lineOfText = br.readLine();
					if ( lineOfText == null ) break;
			} catch( java.io.IOException ioe ) {
				final String error = StringDecoder.decode("") + ioe.getMessage();
				LoggingFW.log( 10000, "", error );
				break;						
			}

			if ( firstLine ) {
				ds.append( lineOfText );
				firstLine = false;
			} else {
				ds.append( LINE_SEPARATOR + lineOfText );
			}

			if (  maxSize > 0 && ds.toString().length() > maxSize ) {
				break;
			}
		}	
		return ds.toString();
	}
	
	public static byte[] fetchUrlBytes( final String url_str, final StringBuffer contentType ) throws com.velronia.commons.exception.VelroniaException {
		
		InputStream inputStream = null;
		try {
			URL url = new URL( url_str );
			URLConnection urlConnection = url.openConnection(); 
			
			final String userAgent = System.getProperty( "", "" );
			if (userAgent.length() > 0) {
				urlConnection.setRequestProperty(StringDecoder.decode(""), userAgent);
			}

			if ( contentType != null ) contentType.append( urlConnection.getContentType() == null ? "" : urlConnection.getContentType() );
			inputStream = urlConnection.getInputStream();
		    ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];			
					
			int i = 0;
			while ((i = inputStream.read(bytes, 0, 1024)) != -1) {
			    bo.write(bytes, 0, i);
			}
			return bo.toByteArray();
		} catch ( java.io.FileNotFoundException ffnf ) {
			throw new com.velronia.commons.exception.VelroniaException( StringDecoder.decode("") + ffnf.getMessage() );
		} catch ( java.net.UnknownHostException uhe ) {
			throw new com.velronia.commons.exception.VelroniaException( StringDecoder.decode("") + uhe.getMessage() );
		} catch ( java.io.IOException ioe ) {	
			throw new com.velronia.commons.exception.VelroniaException( ioe.getMessage() );
		}
	}

	/**
	 * List all the files in the provided directory, sorted
	 * @param dir
	 * @return
	 */
	public static List<FileEntry> listFilesSorted(String dir, FilenameFilter fileFilter, final int size, final boolean sort ) {
		final List<FileEntry> entries = new ArrayList<FileEntry>();
		final File root = new File( dir );
		File [] files = null;
		if (fileFilter == null) {
			files = root.listFiles();
		} else {		
			files = root.listFiles(fileFilter);
		}
		for (File file : files) {
			entries.add( new FileEntry( file, size, sort ) );
		}
		Collections.sort( entries );
		return entries;
	}

	public static boolean writeBytes( final File file, final byte[] data ) {
		return writeBytes( file, data, false );
	}

	/**
	 * Write the given data to a file
	 * @param outFile
	 * @param data
	 * @return
	 */
	public static boolean writeBytes( final String outFile, final byte [] data ) {
		return writeBytes( new File(outFile), data );
	}

	/** Reverse bytes in the provided byte array */
	public static byte[] reverseBytes( final byte [] data ) {
		byte [] reversed = new byte[data.length];
		int h = 0;
		for (int i = data.length - 1; i>=0; i-- ) {
			reversed[ h++ ] = data[ i ];
		}
		return reversed;
	}	

	/** Compress if specified by flag */
	public static byte[] serialize(boolean compress, Object obj) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzos = null;
			ObjectOutputStream os = null;
			if (compress) {
				gzos = new GZIPOutputStream(out);
				os = new ObjectOutputStream(gzos);
			} else {
				os = new ObjectOutputStream(out);
			}
	 
			os.writeObject(obj);
	 
			os.flush();
			if (compress) {			
				gzos.finish();
			}
			out.close();
			return out.toByteArray();
	}

	/** Resolve the host name and tell whether it is an IPv6 address */
	public static boolean isIpv6Address(String hostName) {
		try {
			if ( hostName == null || hostName.length() == 0 ) return false;
			if ( InetAddress.getByName(hostName) instanceof Inet6Address ) {
				return true;
			}
			return false;	
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Format the given percentage value with two fraction digits.
	 * @param size
	 * @return
	 */
	public static String formatPercent( final double size ) {
		java.text.NumberFormat nf = java.text.NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		final double value = size / 100;
		return nf.format( value );
	}

	/**
	 * Replace each character found in the pair table with its partner.
	 */
	public static String swapPairedChars( final String original)  {

		char [][] extendible = {};

		// holds result of substitution
		char [] copy = original.toCharArray();

		for( int out = 0; out < original.length(); out++ ) {
			for( int in = 0; in < extendible.length; in++ ) {
				if ( copy[out] == extendible[in][0] ) {
					copy[out] = extendible[in][1];
					break;
				} else if ( copy[out] == extendible[in][1] ) {
					copy[out] = extendible[in][0];
					break;
				}
			}
		}
		String newStr = String.copyValueOf(copy);
		return newStr;
	}

	public static byte [] hexToBytes( final String hex_encoded ) { 
		byte[] bytes = new byte[hex_encoded.length() / 2]; 
		for (int i = 0; i < hex_encoded.length(); i+=2)		 { 
			String single_sub_string = hex_encoded.substring( i, i + 2 ); 
			int integer = Integer.parseInt(single_sub_string, 16); 
			bytes[ i / 2] = (byte) integer; 
		} 
		return bytes; 
	}	

	public static String substringBefore( final char whereToCut, final String x ) {		
		if ( x == null ) return null;
		final int loc = x.indexOf( whereToCut );
		if ( loc == -1 ) return x;
		return x.substring( 0, loc );
	}

	/** Given an array of integers, convert it into a string of hex format */
	public static String toHexString( int [] anArray ) {
		StringBuffer out = new StringBuffer( anArray.length );
		int inCurrentIndex = 0;
		while( inCurrentIndex < anArray.length ) {
			out.append( Integer.toHexString( anArray[inCurrentIndex++] ) );
		}
		String rv = out.toString();
		return rv;
	}	

	/**
	 * Given a time in milli seconds, add one year to it, and return the value as milli seconds.
	 * A value that is not positive means the current time.
	 * @param inputTimeMillis
	 * @return
	 */
	public static long addOneYear( final long inputTimeMillis ) {
		java.util.Calendar cred = null;
		if ( inputTimeMillis > 0 ) {
			cred = java.util.GregorianCalendar.getInstance();
			cred.setTimeInMillis( inputTimeMillis );
		} else {
			cred = java.util.GregorianCalendar.getInstance();
		}
		cred.add( Calendar.YEAR, 1 );
		return cred.getTimeInMillis();
	}

	/**
	 * Read the provided file into a list of Strings
	 *
	 * @param fullPath
	 * @return
	 * @throws IOException
	 */
	public static List<String> readFileLines(final String fullPath) throws IOException {

		final File src = new File( fullPath );
		return FileUtils.readLines( src );
	}

	public static int copyFiltered(File srcFile, File destFile, FileFilter filterOnTimeStamp, boolean preserveDate ) throws IOException {
		return FileUtils.copyFilesFiltered( srcFile, destFile, filterOnTimeStamp, preserveDate, -1 );
	}

	/**
	 * Return the Canonical Host Name for the host
	 * @param u
	 * @return
	 */
	public static String getCanonicalHostName2( String u  ) {
		java.net.InetAddress inetUrl = null;
		try {
			if ( u == null ) return "";
			u = u.trim();
			inetUrl = java.net.InetAddress.getByName( u );
			return inetUrl.getCanonicalHostName();
		} catch ( java.net.UnknownHostException unhe ) {			
			return "";
		}
	}



	/**
	 * Fetch a URL using the provided timeout value and User Agent, and extract the HTTP response
	 * headers (if specified).
	 * 
	 * @param srcUrl
	 * @param timeout
	 * @param UserAgent
	 * @param headers
	 * @return
	 * @throws VelroniaException
	 */
	public static String fetchUrlText( final String srcUrl, final int timeout, final String UserAgent, java.util.Map<String, java.util.List<String>> headers ) throws com.velronia.commons.exception.VelroniaException {

		String output = null;

		output = new com.velronia.archive.result.util.UrlFetcher( timeout ).fetch( srcUrl, UserAgent, headers );
		if ( output != null ) {
			return output;
		}

		InputStream mUsStream = null;
		try {
			final java.net.URL url = new java.net.URL( srcUrl );
			final java.net.URLConnection mUsConnection = url.openConnection();
			mUsConnection.setConnectTimeout( timeout );			
			
			// read timeout uses the same value as the connection timeout
			mUsConnection.setReadTimeout( timeout );			
			
			if ( UserAgent != null && UserAgent.length() > 0 ) {
				mUsConnection.setRequestProperty( StringDecoder.decode(""), UserAgent );				
			}

			mUsConnection.connect();
			
			mUsStream = mUsConnection.getInputStream();

			if ( headers != null ) {
				final Map<String, List<String>> headers1 = mUsConnection.getHeaderFields();
				if ( headers1 != null ) {
					headers.putAll( headers1 );
				}
			}

			final java.io.BufferedReader u = new java.io.BufferedReader( new  java.io.InputStreamReader( mUsStream ) );
			
			final StringBuffer fromHost = new StringBuffer( 4096 );
			String line;
			while( ( line = u.readLine() ) != null ) {
				fromHost.append( line ).append( LINE_SEPARATOR );
			}
			u.close(); 
			
			mUsStream.close();

			return fromHost.toString();	

		} catch( javax.net.ssl.SSLException e ) {
			throw new VelroniaException( e.getMessage(), 1000001 );
		} catch( java.io.IOException ioe ) {

			if ( ioe instanceof java.io.FileNotFoundException ) {
				throw new com.velronia.commons.exception.VelroniaException( StringDecoder.decode(""), 1000002 );
			} else {
				throw new com.velronia.commons.exception.VelroniaException( ioe.getMessage(), 1000003 );
			}
		}
	}
	public static final int LENGTH_OF_LS = FileUtils.LINE_SEPARATOR.length();
    public static final int PROPERTY_VALUE_LENGTH = FileUtils.PROPERTY_VALUE.length();

    /**
     * Next Month in milliseconds
     * 
     * @param time
     */
    public static long nextMonth(long time) {
        Calendar calendar = GregorianCalendar.getInstance();
        if (time > 0) {
            calendar.setTimeInMillis(time);
        }

        calendar.add(Calendar.MONTH, 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Split the line on the delimiter and return the trimmed tokens as a set.
     * 
     * @param line
     * @param delimiter
     */
    public static Set<String> tokenizeToSet(String line, String delimiter) {
        Set<String> set = new HashSet<String>();
        TokenList list = new TokenList(line, delimiter);

        for (int i = 0; i < list.getTokenCount(); i++) {
            set.add(list.getToken(i).trim());
        }

        return set;
    }

    /**
     * This method allows a user to choose a file in an open or save dialog
     * 
     * @param parent
     * @param approvedFileTypes
     *            Each entry holds an extension and a description
     * @return
     */
    public static File chooseFile(Component parent, String initialDirPath, String[] approvedFileTypes,
            boolean openOrSaveDialog, int mode) {
        boolean bOpen = openOrSaveDialog;

        JFileChooser chooser = new JFileChooser();

        if (bOpen) {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        } else {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        }

        switch (mode) {
        case 1:
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            break;

        case 2:
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            break;

        case 3:
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        default:
        }

        if (approvedFileTypes != null) {
            for (int i = 0; i < approvedFileTypes.length; i++) {
                StringTokenizer st = new StringTokenizer(approvedFileTypes[i], StringDecoder.decode(""));
                final String extension = st.nextToken();
                final String desc = st.nextToken();
                chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    private String description;
                    private String fileExtension;
                    {
                        this.fileExtension = extension; // Anonymous inner-class initializer
                        this.description = desc;
                    }
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return true;
                        }
                        String name = file.getName();
                        return name.endsWith(fileExtension);
                    }

                    @Override
                    public String getDescription() {
                        return description;
                    }
                });
            }
        }

        // Check if a default directory is given. Otherwise use the last picked path or a system property
        if (initialDirPath == null || initialDirPath.trim().length() == 0) {
            if (cachedValue != null) {
                initialDirPath = cachedValue;
            } else {
                initialDirPath = System.getProperty(StringDecoder.decode(""));
            }
        }

        if (initialDirPath != null && initialDirPath.trim().length() > 0) {
            chooser.setCurrentDirectory(new File(initialDirPath));
        }

        int returnVal = chooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            
            // Cache the selected filepath
            cachedValue = chooser.getSelectedFile().getPath();
            
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Compare two strings by their edit distance. Returns true when the percentage of similarity is above the threshold.
     */
    public static boolean isSimilar(String buf1, String buf2, int threshold) {

        if (buf1 == null && buf2 == null) {
            return true;
        }
        if (buf1 == null || buf2 == null) {
            return false;
        }
        int maxLen = (buf1.length() > buf2.length()) ? buf1.length() : buf2.length();
        int cost = -1;
        
        // Guard against running out of memory
        if (maxLen > 3000) {
            return false;
        }

        if ((cost = levenshteinDistance(buf1, buf2)) > buf1.length() || cost > buf2.length()) {
            return false;
        } else {
            double d = (100.0 * cost / maxLen);

            // Percentage of similarity
            int similarity = 100 - (int) d;
            if (similarity > threshold) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Split the line and return the tokens as a list.
     * 
     * @param line
     * @return
     */
    public static List<String> splitToList(String line) {
        return splitTrimmed(line, StringDecoder.decode(""));
    }

    /**
     * Return noon on the day of the time specified, shifted by the default time zone offset.
     * 
     * @param time
     * @return
     */
    public static long noonOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.MONTH, c.get(Calendar.MONTH));
        c2.set(Calendar.YEAR, c.get(Calendar.YEAR));
        c2.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DATE));
        c2.set(Calendar.HOUR_OF_DAY, 12);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        int tzoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long result = c2.getTimeInMillis() + tzoffset;

        LoggingFW.log(10000, BLANK, StringDecoder.decode("") + formatDateTime(time) + StringDecoder.decode("")
                + formatDateTime(result));

        return result;
    }

    /**
     * Escape occurrence of the characters specified by the prefix
     * 
     * @param input
     * @param characterToEscape
     * @param prefix
     */
    public static String escapeChar(String input, char characterToEscape, char prefix) {
        if (input == null) {
            return BLANK;
        }

        // Create a new string that is 10 character longer so that we don't
        // have to extend the string very often
        StringBuffer sb = new StringBuffer(input.length() + 10);

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == characterToEscape) {
                sb.append(prefix).append(input.charAt(i));
            } else {
                sb.append(input.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Return a property string. Ensure that masked keys are "hidden". That is, replace the value by X's.
     * 
     * @param map
     *            - Current keys and values
     * @param keysToIgnore
     *            - Keys to mask
     * @return
     */
    public static String mapToString(Map<?, ?> map, Set<String> keysToIgnore) {
        StringBuffer sb = new StringBuffer();
        String key = null;
        
        for (Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next().toString();
            Object value = map.get(key);

            if (keysToIgnore != null && keysToIgnore.contains(key)) {
                if ( value == null ) {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode(""))
                    .append(StringDecoder.decode("")).append("\r\n");
                }
                else if ( value instanceof byte[] ) {
                    byte[] buf = (byte[])value;
                    String str = new String(buf, StandardCharsets.UTF_8);
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(padString(PLACEHOLDER, str.toString().length(), 'X'))
                    .append(StringDecoder.decode("")).append(str.toString().length()).append(StringDecoder.decode(""));
                }
                else {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(padString(PLACEHOLDER, value.toString().length(), 'X'))
                    .append(StringDecoder.decode("")).append(value.toString().length()).append(StringDecoder.decode(""));
                }
            } else {
                if ( value instanceof byte[] ) {
                    byte[] buf = (byte[])value;
                    String str = new String(buf, StandardCharsets.UTF_8);
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(str.toString())
                    .append(StringDecoder.decode(""));
                }
                else {
                    sb.append(PLACEHOLDER).append(key.toString()).append(StringDecoder.decode("")).append(value.toString())
                    .append(StringDecoder.decode(""));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Generate a random alphanumeric of the length specified.
     */
    public static String randomAlphanumeric(int length) {

        // Return right away
        if (length < 1) {
            return BLANK;
        }

        // Create a Java string to that has ASCII values between 0 and 9 and Uppercase and Lowercase both
        int len = 62;
        char[] la = new char[len];
        int index = 0;
        for (char c = '0'; c <= 'z'; c++) {
            if (c < ':' || (c > '@' && c < '[')) {
                la[index++] = c;
            } else if (c > '`') {
                la[index++] = c;
            }
        }

        // Randomly pick and append characters
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int charIndex = randomInRange(0, la.length - 1);

            sb.append(la[charIndex]);
        }

        return sb.toString();
    }

    /**
     * Check the time stamp against a period of one day.
     * 
     * @param timeStamp
     * @return
     */
    public static boolean isOlderThanOneDay(String timeStamp) {
        return isValidTimestampToken(timeStamp, 24 * 60 * 60 * 1000);
    }

    /**
     * 
     * @param monthOffset
     *            Negative for Backward. Ex: -5 is 5 months ago.
     * @param reset
     */
    public static long monthStartMillis(int monthOffset, boolean reset) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.DATE, 1);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        if (monthOffset != 0) {
            gc.add(Calendar.MONTH, monthOffset);
        }

        long returnValue = gc.getTimeInMillis();
        long otherValue = addMonthsToDay(monthOffset, reset);

        if (returnValue != otherValue) {
            LoggingFW.log(10000, BLANK, StringDecoder.decode("") + formatDateTime2(otherValue) 
                    + StringDecoder.decode("") + formatDateTime2(returnValue));
        }

        return returnValue;
    }

    /**
     * Copy contents of the file to outputstream
     * 
     * @param file
     * @param fos2
     * @param startAt
     * @param callback
     *            - if specified, will send progress back to implementation of the interface
     * @throws IOException
     */
    public static long copyWithProgress(File file, OutputStream fos2, long startAt, ProgressListener callback)
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, BLANK);
        raf.seek(startAt);

        // Read in chunks
        int bufferSize = 4 * 1024;
        byte[] buffer = new byte[bufferSize];
        long offset = 0;
        int len = 0;
        boolean done = false;
        int count = 0;

        while (!done) {
            count++;
            len = raf.read(buffer);

            // EOF?
            if (len <= 0) {
                done = true;

                len = 0;
            } else {
                offset += len;

                // Write
                fos2.write(buffer, 0, len);

                // If chunk is smaller than the buffer size, that's it!
                if (len < bufferSize) {
                    // This is the last chunk
                    done = true;
                }
            }

            // Report progress
            if (callback != null) {
                callback.onProgress(file, offset, len, count, done);
            }
        }

        raf.close();
        return offset;
    }

    /**
     * Generate an ID from the current time in milliseconds, a separator and a random part, followed by the hash of that
     * text scaled by 19.
     * 
     * @return
     */
    public static String generateUniqueId() {
        long ms = System.currentTimeMillis();

        StringBuffer sb = new StringBuffer().append(ms).append(StringDecoder.decode("")).append(randomLetters(10));

        // Hash the string built so far and scale it
        long l = sb.toString().hashCode() * 19L;

        sb.append(l);

        return sb.toString();
    }

    /**
     * Return the Levenshtein distance between two strings.
     */
    public static int levenshteinDistance(String input, String compare) {
        int la, lb;
        int[][] distance;

        la = input.length();
        lb = compare.length();

        // string is empty?
        if (la == 0) {
            return lb;
        }
        if (lb == 0) {
            return la;
        }

        distance = new int[la + 1][lb + 1];

        for (int i = 0; i <= la; i++) {
            distance[i][0] = i;
        }
        for (int j = 0; j <= lb; j++) {
            distance[0][j] = j;
        }

        for (int i = 1; i <= la; i++) {
            char t = input.charAt(i - 1);

            for (int j = 1; j <= lb; j++) {
                int cost = ((t == compare.charAt(j - 1)) ? 0 : 1);

                distance[i][j] = min3(distance[i - 1][j] + 1, // Deletion
                        distance[i][j - 1] + 1, // Insertion
                        distance[i - 1][j - 1] + cost);// Substitution
            }
        }

        return distance[la][lb];
    }

    /**
     * Format the time with a fixed pattern. Returns an empty string on failure.
     * 
     * @param time
     * @return
     */
    public static String formatDate4(long time) {
        try {
            return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
            return BLANK;
        }
    }

    private static char randomUpperLetter() {
        return (char) randomInRange(65, 90);
    }

    /**
     * Recursively collect the files in the specified folder that the filter accepts and that pass the time check.
     * 
     * @param dir
     * @param fnf
     *            - FileNameFilter (null returns 0)
     * @param olderThan
     * @param newerThan
     * @param result
     * @return
     */
    public static int findFiles(File dir, FilenameFilter fnf, long olderThan, long newerThan, List<File> result) {

        if (fnf == null)
            return 0;

        if (dir == null || dir.exists() == false) {
            return 0;
        }

        File list[] = dir.listFiles();
        if (list == null) {
            return 0; // Scan Folder returned an null list.
        }

        for (File f : list) {

            // Not a folder, is the file we are looking for?
            if (f.isFile() && fnf.accept(f, f.getName())) {
                if (isModifiedWithin(f, olderThan, newerThan) == true) {
                    result.add(f);
                }
            }

            // Recurse
            if (f.isDirectory()) {
                findFiles(f, fnf, olderThan, newerThan, result);
            }
        }

        // Done return the list
        return result.size();
    }

    /**
     * Total JVM memory in Mb's
     * 
     * @return
     */
    public static String totalMemoryMb() {
        return Runtime.getRuntime().totalMemory() / (KILOBYTE * 1000) + StringDecoder.decode("");
    }

    /**
     * @param folderPath
     * @param fnf
     * @return
     */
    public static long totalSize(File folderPath, FilenameFilter fnf) {
        return lastModifiedRecursive(folderPath, fnf, Integer.MAX_VALUE);
    }

    /**
     * Extract the prefix from the string and check if the prefix is valid.
     * 
     * @param str
     * @param ch
     * @return
     */
    public static boolean isValidPrefix(String str, char ch) {
        if (str == null || str.length() == 0) {
            return false;
        }

        int index = str.indexOf(ch);
        if (index >= 0) {
            return isValid(str.substring(0, index));
        } else {
            return isValid(str);
        }
    }

    /**
     * Return a parsed date. If date is not properly formatted, return the default specified.
     * 
     * @param str
     * @param defaultDate
     * @return
     */
    public static Date parseDateOrDefault(String str, Date defaultDate) {
        try {
            return parseDate8(str);
        } catch (InvalidInputException e) {
            return defaultDate;
        }
    }

    /**
     * Return a date stamp for the current date: the year, followed by the month (1 - 12) and the day, each padded to two
     * digits.
     * 
     * @return
     */
    public static String todayString() {
        return dateStamp(0);
    }

    /**
     * Delegates to the four-argument overload with a null last argument.
     * 
     * @param prefix
     * @param startOfKey
     * @param removePattern
     * @return
     * @throws VelroniaException
     */
    public static String transformString(String prefix, int startOfKey, String removePattern) throws VelroniaException {
        return fetchUrlText(prefix, startOfKey, removePattern, null);
    }

    /**
     * Generate a random value between low (inclusive) and high (exclusive)
     * 
     * @param low
     * @param high
     * @return
     */
    public static int randomBetween(int low, int high) {
        double d = Math.random();

        int l = (int) (low + (d * (high - low)));

        return l;
    }

    /**
     * 
     * @param days
     *            Negative for Back. Ex: -5 is 5 days ago.
     * @return
     */
    public static String dateStamp(int days) {
        GregorianCalendar greg = new GregorianCalendar();

        if (days != 0) {
            greg.add(Calendar.DATE, days);
        }

        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(greg.get(Calendar.YEAR)).append(padNumber(greg.get(Calendar.MONTH) + 1, 2))
                .append(padNumber(greg.get(Calendar.DATE), 2));

        return sBuffer.toString();
    }

    public static String processWithDefault(String prefix) throws VelroniaException {
        // Limit read from a system property, with a default
        int length = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
        return limitText(prefix, length);

    }

	private static final long BASE_TIME = System.currentTimeMillis();

	/** When this class was loaded, in milliseconds. */
	public static long getBaseTime() {
		return BASE_TIME;
	}

	/** The value without the given part at its end. */
	public static String stripPart(String value, String part) {
		if (value == null || part == null || part.length() == 0 || !value.endsWith(part)) {
			return value;
		}
		return value.substring(0, value.length() - part.length());
	}

	/** A random port from min (inclusive) to max (exclusive). */
	public static int randomPort(int min, int max) {
		return min + new java.util.Random().nextInt(max - min);
	}

	/** The URL with surrounding blanks removed and "http://" put in front when it names no scheme. */
	public static String normalizeUrl(String url) {
		url = url.trim();
		return url.contains("://") ? url : "http://" + url;
	}

	/** Writes the text to the file in UTF-8. */
	public static void writeString(File file, String text) throws IOException {
		java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the stream to the file and closes the stream. */
	public static void writeStream(File file, InputStream in) throws IOException {
		try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}

	/** The two arrays one after the other. */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Opens the file or folder with the desktop's program for it. */
	public static void openPath(String path) throws IOException {
		Desktop.getDesktop().open(new File(path));
	}

    /**
     * Manual checks of the utility methods. Most sections end in an early return,
     * so only the first checks run.
     */
    public static void main(String[] args) {
        String firstCheck;
        if (isNumber(firstCheck = ConstantStrings.get(""),
                true)) {
            System.out.println(new StringBuilder(String.valueOf(firstCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(firstCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        String secondCheck;
        if (isNumber(secondCheck = ConstantStrings.get(""), true)) {
            System.out.println(new StringBuilder(String.valueOf(secondCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(secondCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        String thirdCheck;
        if (isNumber(thirdCheck = ConstantStrings.get(""), true)) {
            System.out.println(new StringBuilder(String.valueOf(thirdCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(thirdCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(System.currentTimeMillis() - todayMillis());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        long totalSize = lastModifiedRecursive(new File(ConstantStrings.get("")), (FilenameFilter) null, 2);
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatFileSize(totalSize)).toString());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String splitInput;
        String[] parts;
        int partCount = (parts = splitToStringArray(splitInput = ConstantStrings.get(""))).length;
        int index;
        for (int current = index = 0; current < partCount; current = index) {
            String part = parts[index];
            index++;
            System.out.println(part);
        }
        String describedText = ConstantStrings.get("");
        System.out.println(soundex4(describedText));
        String firstCandidate;
        if (!isValid(firstCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(firstCandidate).toString());
        }
        String secondCandidate;
        if (isValid(secondCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(secondCandidate).toString());
        }
        String thirdCandidate;
        if (!isValid(thirdCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(thirdCandidate).toString());
        }
        String fourthCandidate;
        if (isValid(fourthCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(fourthCandidate).toString());
        }
        System.out.println(ConstantStrings.get(""));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(wrapLines(ConstantStrings.get(""), 16, "\n"));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String firstSource;
        String firstCleaned = compactText(firstSource = ConstantStrings.get(""), true, false);
        System.out.println(new StringBuilder(String.valueOf(firstCleaned)).append(ConstantStrings.get("")).append(firstSource.length())
                .append(ConstantStrings.get("")).append(firstCleaned.length()).toString());
        String secondSource;
        String secondCleaned = compactText(secondSource = ConstantStrings.get(""),
                true, false);
        System.out.println(new StringBuilder(String.valueOf(secondCleaned)).append(ConstantStrings.get("")).append(secondSource.length())
                .append(ConstantStrings.get("")).append(secondCleaned.length()).toString());
        String thirdSource;
        String thirdCleaned = compactText(thirdSource = ConstantStrings.get(""),
                false, false);
        System.out.println(new StringBuilder(String.valueOf(thirdCleaned)).append(ConstantStrings.get("")).append(thirdSource.length())
                .append(ConstantStrings.get("")).append(thirdCleaned.length()).toString());
        String fourthSource;
        String fourthCleaned = compactText(fourthSource = ConstantStrings.get(""), false, false);
        System.out.println(new StringBuilder(String.valueOf(fourthCleaned)).append(ConstantStrings.get("")).append(fourthSource.length())
                .append(ConstantStrings.get("")).append(fourthCleaned.length()).toString());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(buildCacheFileName(new File(ConstantStrings.get("")),
                true, ConstantStrings.get("")));
        System.out.println(buildCacheFileName(new File(ConstantStrings.get("")),
                true, ConstantStrings.get("")));
        try {
            System.out.println(wrapLines(ConstantStrings.get(""),
                    8, "\n"));
            System.out.println(new StringBuilder(String.valueOf(parseSizeToBytes(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSizeToBytes(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSizeToBytes(""))).append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSizeToBytes(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String firstLeft = ConstantStrings.get("");
        String firstRight = ConstantStrings.get("");
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(firstLeft, firstRight)).toString());
        System.out.println(isSimilar(firstLeft, firstRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String secondLeft = ConstantStrings.get("");
        String secondRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(secondLeft, secondRight)).toString());
        System.out.println(isSimilar(secondLeft, secondRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String thirdLeft = ConstantStrings.get("");
        String thirdRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(thirdLeft, thirdRight)).toString());
        System.out.println(isSimilar(thirdLeft, thirdRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String fourthLeft = ConstantStrings.get("");
        String fourthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(fourthLeft, fourthRight)).toString());
        System.out.println(isSimilar(fourthLeft, fourthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String fifthLeft = ConstantStrings.get("");
        String fifthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(fifthLeft, fifthRight)).toString());
        System.out.println(isSimilar(fifthLeft, fifthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String sixthLeft = ConstantStrings.get("");
        String sixthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(sixthLeft, sixthRight)).toString());
        System.out.println(isSimilar(sixthLeft, sixthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String seventhLeft = ConstantStrings.get("");
        String seventhRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(seventhLeft, seventhRight)).toString());
        System.out.println(isSimilar(seventhLeft, seventhRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String eighthLeft = ConstantStrings.get("");
        String eighthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(eighthLeft, eighthRight)).toString());
        System.out.println(isSimilar(eighthLeft, eighthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String ninthLeft = ConstantStrings.get("");
        String ninthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(ninthLeft, ninthRight)).toString());
        System.out.println(isSimilar(ninthLeft, ninthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String tenthLeft = ConstantStrings.get("");
        String tenthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(levenshteinDistance(tenthLeft, tenthRight)).toString());
        System.out.println(isSimilar(tenthLeft, tenthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String generated = randomLetters(10);
        System.out.println(generated);
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        try {
            DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(ConstantStrings.get("")))));
            int written = writeTree(new File(ConstantStrings.get("")), null, stream, true);
            System.out.println(new StringBuilder(ConstantStrings.get("")).append(written).toString());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tokenInput = ConstantStrings.get("");
        TokenList tokenizer = new TokenList(tokenInput, ConstantStrings.get(""));
        int tokenIndex;
        for (int current = tokenIndex = 0; current < tokenizer.getTokenCount(); current = tokenIndex) {
            PrintStream out = System.out;
            StringBuilder builder = new StringBuilder(ConstantStrings.get("")).append(tokenIndex).append(ConstantStrings.get(""))
                    .append(tokenizer.getToken(tokenIndex)).append(ConstantStrings.get("")).append(tokenizer.getToken(tokenIndex).length());
            String suffix = ConstantStrings.get("");
            tokenIndex++;
            out.println(builder.append(suffix).toString());
        }
        if (tokenInput.length() > 0) {
            return;
        }
        String original;
        if (decodeText(normalizeUtf8(original = ConstantStrings.get("")))
                .equals(original)) {
            System.out.println(ConstantStrings.get(""));
        } else {
            System.out.println(ConstantStrings.get(""));
            System.out.println(original);
            System.out.println(decodeText(normalizeUtf8(original)));
            System.out.println(normalizeUtf8(original));
        }
        long threshold = 4L;
        if (4L > 0L) {
            return;
        }
        System.out.println(generateId());
        int idIndex;
        for (int current = idIndex = 0; current < 10; current = idIndex) {
            String id;
            if (!isValidChecksum(id = generateId())) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(id).toString());
            }
            idIndex++;
        }
        System.out.println(ConstantStrings.get(""));
        System.out.println(escapeChar(ConstantStrings.get(""), '\'', '\''));
        System.out.println(escapeChar(ConstantStrings.get(""), '\'', '\\'));
        System.out.println(escapeChar(ConstantStrings.get(""), '\'', '\\'));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatPercent(34.564242)).toString());
        setProxy("", 8088, -1, null, null, null);
        try {
            String address;
            String before = fetchContent(address = ConstantStrings.get(""), null);
            System.out.println(before);
            System.out.println(ConstantStrings.get(""));
            setProxy(null, -1, -1, null, null, null);
            System.setProperty(ConstantStrings.get(""), "");
            String after = fetchContent(address, null);
            System.out.println(after);
            if (before.equals(after)) {
                System.out.println(ConstantStrings.get(""));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ConstantStrings.get("");
        System.out.println(new StringBuilder(String.valueOf(parseIntSkipZeros(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        System.out.println(new StringBuilder(String.valueOf(parseIntSkipZeros(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        System.out.println(new StringBuilder(String.valueOf(parseIntSkipZeros(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        long folderSize = calculateSize(new File(ConstantStrings.get("")));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatNumber(folderSize)).append(ConstantStrings.get(""))
                .append(folderSize).append(ConstantStrings.get("")).toString());
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            long copied = copyFileReturningSize(new File(ConstantStrings.get("")), buffer);
            System.out.println(new StringBuilder(ConstantStrings.get("")).append(copied)
                    .append(ConstantStrings.get("")).append(buffer.toByteArray().length).toString());
            String firstPath;
            if (!normalizePath(firstPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(firstPath)
                        .append(ConstantStrings.get("")).append(normalizePath(firstPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(firstPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(firstPath)
                        .append(ConstantStrings.get("")).append(normalizePath(firstPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String secondPath;
            if (!normalizePath(secondPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(secondPath)
                        .append(ConstantStrings.get("")).append(normalizePath(secondPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(secondPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(secondPath)
                        .append(ConstantStrings.get("")).append(normalizePath(secondPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String thirdPath;
            if (!normalizePath(thirdPath = ConstantStrings.get(""), true)
                    .equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(thirdPath)
                        .append(ConstantStrings.get("")).append(normalizePath(thirdPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(thirdPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(thirdPath)
                        .append(ConstantStrings.get("")).append(normalizePath(thirdPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String emptyPath = "";
            if (!normalizePath("", true).equals("")) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(emptyPath)
                        .append(ConstantStrings.get("")).append(normalizePath(emptyPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(emptyPath, false).equals("")) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(emptyPath)
                        .append(ConstantStrings.get("")).append(normalizePath(emptyPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String fourthPath;
            if (!normalizePath(fourthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fourthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(fourthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(fourthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fourthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(fourthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String fifthPath;
            if (!normalizePath(fifthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fifthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(fifthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(fifthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fifthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(fifthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String sixthPath;
            if (!normalizePath(sixthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(sixthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(sixthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!normalizePath(sixthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(sixthPath)
                        .append(ConstantStrings.get("")).append(normalizePath(sixthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            System.out.println(ConstantStrings.get(""));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}

package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import unnamed.StringDecoder;
import com.velronia.commons.callback.ByteProgressListener;
import com.velronia.commons.callback.ByteRangeListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import org.apache.commons.io.IOUtils;
import java.io.BufferedOutputStream;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import static unnamed.StringDecoder.decode;
import com.velronia.commons.util.net.HostMatcher;
import com.velronia.commons.util.regex.RegexMatcher;
import java.io.BufferedReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import javax.net.ssl.SSLException;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import com.velronia.commons.callback.SizeListener;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.io.DataOutputStream;
import com.velronia.commons.util.regex.RegexMatch;
import java.io.Reader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFileChooser;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.UUID;
import org.apache.commons.lang.StringEscapeUtils;
import com.velronia.commons.util.regex.PatternUtil;
import java.awt.Desktop;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.BreakIterator;
import java.text.ParsePosition;
import java.io.PrintStream;

public class FileUtils {

	public static int counter;

	public static final String STATIC_PROPERTY_VALUE;

	static {
		STATIC_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));
	}


	public static final String EMPTY_VALUE = "";

	public static final long TERABYTE = 1099511627776L;
	public static final int ZERO = 0;

	private static String lastDirectory = null;

	public static final String EMPTY_STRING = "";

	public static final String DEFAULT_TEXT = "";

	public static final String PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));

	public static final int TWO = 2;

	public static final int ONE = 1;

	public static final long MILLIS_PER_MINUTE = 1000 /* 1 sec */
			* 60; /* 60 sec */

	public static final int PROPERTY_VALUE_LENGTH = PROPERTY_VALUE.length();

	private static final String NO_TEXT = "";

	public static final long KILOBYTE = 1024L;

	public static final long MILLIS_PER_SECOND = 1000L;

	public static final long DAY_MILLIS = 86400000L;

	public static final String LINE_BREAK = "\r\n";

	public static final long HOUR_MILLIS = MILLIS_PER_MINUTE * 60;

	private static final int NOT_FOUND = -1;

	public static final long TEN_MINUTES_MILLIS = 10 * MILLIS_PER_MINUTE;

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));

	public static final String EMPTY = "";

	public static final long GIGABYTE = 1073741824L;

	public static final long MEGABYTE = 1048576L;



	public static String wrapText( String text, int length, String newLine ) throws VelroniaException {
		return fetchUrlContent(text, length, newLine, null);
	}


	public static void setWaitCursor( Component component, boolean wait ) {
		if ( wait ) {
			component.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			component.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}


	public static boolean moveFile( File src, File dest ) {
		if ( dest.exists() ) {
			try {
				FileOutputStream out = new FileOutputStream(dest, true);
				copyFileToStream(src, out);
				src.delete();
				return true;
			} catch ( Exception e ) {
				LoggingFW.log(40000, "", StringDecoder.decode("") + src.toString() + StringDecoder.decode("") + dest.toString() + StringDecoder.decode("") + e.getMessage());
				return false;
			}
		} else {
			return copyFile(src, dest);
		}
	}


	public static double usedMemoryPercent() {
		long totalMemory = (Runtime.getRuntime().totalMemory());
		long freeMemory = Runtime.getRuntime().freeMemory();
		long usedMemory = totalMemory - freeMemory;
		long maxMemory = Runtime.getRuntime().maxMemory();

		return 100 - ((maxMemory - usedMemory) * 100)/maxMemory;
	}




	public static String formatMap( Map<?, ?> map, Set<String> blacklist ) {
		StringBuffer sb = new StringBuffer();
		Iterator<?> iter = map.keySet().iterator();

		while ( iter.hasNext() ) {
			String key = iter.next().toString();
			Object value = map.get(key);

			if ( blacklist != null && blacklist.contains(key) ) {
				// values of listed keys are masked, only their length is shown
				if ( value == null ) {
					sb.append(EMPTY_VALUE).append(key.toString()).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append("\r\n");

				} else if (value instanceof byte[]) {
					String str = new String((byte[]) value, StandardCharsets.UTF_8);
					sb.append(EMPTY_VALUE).append(key.toString()).append(StringDecoder.decode("")).append(padRight(DEFAULT_TEXT, str.toString().length(), 'X')).append(StringDecoder.decode("")).append(str.toString().length()).append(StringDecoder.decode(""));
				} else {
					sb.append(EMPTY_VALUE).append(key.toString()).append(StringDecoder.decode("")).append(padRight(DEFAULT_TEXT, value.toString().length(), 'X')).append(StringDecoder.decode("")).append(value.toString().length()).append(StringDecoder.decode(""));
				}
			} else {
				if (value instanceof byte[]) {
					String str = new String((byte[]) value, StandardCharsets.UTF_8);
					sb.append(EMPTY_VALUE).append(key.toString()).append(StringDecoder.decode("")).append(str.toString()).append(StringDecoder.decode(""));
				} else {
					sb.append(EMPTY_VALUE).append(key.toString()).append(StringDecoder.decode("")).append(value.toString()).append(StringDecoder.decode(""));
				}
			}
		}
		return sb.toString();
	}


	public static String escapeChar( String str, char c, char escapeToChar ) {
		if (str == null) return EMPTY_VALUE;

		StringBuffer sb = new StringBuffer(str.length() + 10);
		for ( int i = 0; i < str.length(); i++) {
			if ( str.charAt(i) == c ) {
				sb.append(escapeToChar).append(str.charAt(i));
			} else {
				sb.append(str.charAt(i));
			}
		}

		return sb.toString();
	}


	public static float parseFloatStrippingZeros( String value ) {
		if ( value == null ) {
			return 0;
		}

		char[] cca = value.trim().toCharArray();
		int i = 0;
		for (int k = 0; k < cca.length; k++) {
			if ( cca[i] == '0' ) {
				i++;
			}
		}
		if (i == cca.length) {
			return 0;
		}

		return Float.parseFloat(value.substring(i, value.length()));
	}


	public static boolean isIpv6Address( String str ) {
		if ( str == null || str.length() == 0 ) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(str);
			if ( address instanceof Inet6Address) {
				return true;
			}

		} catch (Throwable exp) {
			// Possible exceptions:
			// 1) UnknownHostException if the host does not exist
			// 2) Possibly any other exception, to be safe, I just want a true or false answer. If it did not work
			// the first time, we will assume that it is not an Ipv6 address, continue on with life.
		}

		return false;
}


	public static String formatDuration( long millis ) {
		StringBuffer sb = new StringBuffer(32);
		long hours = (int) (millis / HOUR_MILLIS);
		long minutes = (int) ((millis - (hours * HOUR_MILLIS))/ MILLIS_PER_MINUTE);
		long seconds = (int) ((millis - (hours * HOUR_MILLIS) - (minutes * MILLIS_PER_MINUTE))/ MILLIS_PER_SECOND);
		long ms = (int) ((millis - (hours * HOUR_MILLIS)  - (minutes * MILLIS_PER_MINUTE) -  (seconds * MILLIS_PER_SECOND)));

		if ( hours > 0 ) {
			sb.append(padLong( hours, 2)).append(StringDecoder.decode("")).append(padLong(minutes, 2)).append(StringDecoder.decode(""));
		} else if ( minutes > 0 ) {
			sb.append(padLong( minutes, 2)).append(StringDecoder.decode("")).append(padLong(seconds, 2)).append(StringDecoder.decode(""));
		} else if ( seconds > 0 ) {
			sb.append(padLong( seconds, 2)).append(StringDecoder.decode("")).append(padLong(ms, 3)).append(StringDecoder.decode(""));
		} else {
			sb.append(millis).append(StringDecoder.decode(""));
		}

		return sb.toString();
	}


	public static  String replaceRange( String str, int from, int to, String withText ) {
		if ( str == null || str.isEmpty() ) {
			return str;
		}

		if ( str.length() < from )  {
			return str;
		}

		if ( str.length() < to ) {
			return str.substring(0, from) + withText;
		}

		String first = str.substring(0, from);
		String second = str.substring(to);
		return first + withText + second;
	}


	public static String toHexColor( Color color ) {
		return 	padRight(Integer.toHexString(color.getRed()), 2, '0') +
				padRight(Integer.toHexString(color.getGreen()), 2, '0') +
				padRight(Integer.toHexString(color.getBlue()), 2, '0');
	}


	public static boolean showConfirmDialog( Component component, String title, String message, String[] buttons ) {
		JOptionPane optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);
		JDialog dialog = optionPane.createDialog(component, title);
		dialog.setVisible(true);
		Object obj = optionPane.getValue();
		if ( obj == null ) {
			return false;
		}

		if (obj.equals(buttons[0])) {
			return true;
		} else {
			return false;
		}
	}


    public static int countLines( File file) {
        int count = 0;
        if (!file.exists()) {
            return NOT_FOUND;
        }

        try {
            LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(file));
            while (lineNumberReader.readLine() != null) {
                count++;
            }
            lineNumberReader.close();

        } catch (IOException e) {
            LoggingFW.log(40000, "", StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
        }

        return count;
    }


    public static String processEntities( String content, boolean replaceWithSpace ) {
        char[] ca = content.toCharArray();
        int length = content.length();
        StringBuffer out = new StringBuffer(length);
        StringBuffer buffer = new StringBuffer(10);
        int mode = 0;
        final int MODE_INSIDE = 1;
        int maxLength = KnownWordSet.getMaxLength();

         for ( int i = 0; i < length; i++ ) {
              switch( ca[i] ) {
                 case '&':
                     do {
                         if ( mode == MODE_INSIDE ) {
                             out.append(buffer);
                             buffer.setLength(0);
                             out.append('&');
                             continue;
                         }else {
                             mode = MODE_INSIDE;
                         }
                         buffer.setLength(0);
                         buffer.append('&');
                     } while (false);
                     break;

                 case ';':
                     if (mode == MODE_INSIDE) {
                         // only known entities no longer than the longest known one are replaced
                         if ( buffer.length() > maxLength || !KnownWordSet.contains(buffer.toString() + StringDecoder.decode(""))) {
                             out.append(buffer);
                             buffer.setLength(0);
                             out.append(';');
                             mode = 0;
                             break;
                         }
                         if ( replaceWithSpace ) {
                             out.append(' ');
                             buffer.setLength(0);
                         } else {
                             out.append(padRight(DEFAULT_TEXT, buffer.length() + 1, ' '));
                             buffer.setLength(0);
                         }
                         mode = 0;

                     } else if ( mode == 0 ) {
                         out.append(ca[i]);
                     }
                     break;

                 default:
                     if ( mode == 0 ) {
                         out.append(ca[i]);

                     } else if ( mode == MODE_INSIDE ) {
                         if ( buffer.length() < maxLength ) {
                             buffer.append(ca[i]);
                         } else {
                           out.append(buffer).append(ca[i]);
                           buffer.setLength(0);
                           mode = 0;
                         }
                     }
              }
          }

          if ( mode == MODE_INSIDE && buffer.length() > 0 ) {
              out.append(buffer);
          }

          return out.toString();
    }




    public static boolean isPlainPattern( String word ) {
        if ( word == null ) {
            return true;
        }

        char[] cca = word.toCharArray();
        for (int k = 0; k < cca.length; k++) {
            char c = cca[k];
            if ( c == '.' || c == '^' || c == '$' || c == '*' || c == '+' || c == '?' || c == '(' || c == ')' ||
                 c == '[' || c == ']'|| c == '{' || c == '}' || c == '\\' || c == '|' ) {
                return false;
            }
        }

        return true;
    }


    // Base64url is a modified Base64 encoding to use in IRIs and URLs
    public static byte[] decodeBase64Url( char[] input ) {
        char[] cca = Arrays.copyOf(input, input.length);
        for (int i = 0; i < cca.length; i++) {
            if ( cca[i] == '-' ) {
                cca[i] = '+';
            } else if (cca[i] == '_') {
                cca[i] = '/';
            }
        }

        return Base64Codec.decode(cca);

    }

    static public String joinTokens( String data, String delimeter, String newDelimeter ) {
    	if ( data == null || delimeter == null ) {
    		return EMPTY_VALUE;
    	}

    	StringBuffer buffer = new StringBuffer(data.length());
    	StringTokenizer tok = new StringTokenizer(data, delimeter);
    	while ( tok.hasMoreTokens() ) {
    		String token = tok.nextToken();
    		buffer.append(token).append(newDelimeter);
    	}

    	return buffer.toString();
    }


    public static String removeSeparators( String str ) {
        return computePermutation(str, StringDecoder.decode(""));
    }


    public static String buildFileKey( File f, boolean longConstant, String extension ) {
        int hash = f.getAbsolutePath().hashCode();
        String s2 = HashUtil.digestText(HashUtil.digestText(f.getAbsolutePath()));
        String key;
        if ( longConstant ) {
            key = f.getName()  + "" + hash +  ""  + s2 + extension;
        }else {
            key = f.getName() + ""  + hash + extension;
        }

        return key;
    }


    static public int levenshteinDistance( String s1, String s2 ) {
        int l1 = s1.length();
        int l2 = s2.length();

        if ( l1 == 0 ) {
            return l2;
        }

        if ( l2 == 0 ) {
            return l1;
        }

        int[][] m = new int[l1+1][l2+1];
        for (int i = 0; i <= l1; i++ ) {
            m[i][0] = i;
        }

        for (int j = 0; j <= l2; j++) {
            m[0][j] = j;
        }

        for (int i = 1; i <= l1; ++i) {
            char ch1 = s1.charAt(i-1);
            for ( int j = 1; j <= l2; ++j )  {
                char ch2 = s2.charAt(j-1);
                int cost = ch1 == ch2 ? 0 : 1;
                m[i][j] = minOf( m[i-1][j]+1, m[i][j-1]+1, m[i-1][j-1]+cost);   // deletion, insertion, substitution
            }
        }

        return m[l1][l2];
    }


static public long parseLongOrDefault(String s, long defaultValue) {
    try {
        return parseLongStrict(s);
    } catch (VelroniaException ex) {
        return defaultValue;
    }
}


    // Returns the text before the first occurrence of the given character
    public static String removeChar( String input, char characterToRemove ) {
        StringBuffer sb = new StringBuffer();
        char[] cca = input.toCharArray();
        for ( char c: cca ) {
           if ( c == characterToRemove ) {
                  break;
           }
           sb.append(c);
        }

        return sb.toString();
    }

    public static String usedMemoryMb() {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024000  + StringDecoder.decode("");
    }


    public static Date parseDateOrDefault(String s, Date defaultValue) {
        try {
            return parseCompactDate(s);
        } catch (InvalidInputException ex) {
            return defaultValue;
        }
    }


    public static long nextYearMillis(long today) {
        Calendar cal = GregorianCalendar.getInstance();
        if ( today > 0 ) {
            cal.setTimeInMillis(today);
        }

        cal.add(Calendar.YEAR, ONE);
        return cal.getTimeInMillis();
    }


    public static long dateDifference(Date first, Date second) {
        return daysBetween(first, second, true);
    }


    public static File findFileRecursive( File dir, String fileName, boolean acceptRegex) {
        File[] children = dir.listFiles();
        if ( children == null ) {
            return null;
        }

        for ( File file : children ) {
            if ( file.isFile() ) {
                if (acceptRegex) {
                    if (file.getName().matches(fileName)) {
                        return file;
                    }
                } else {
                    if (file.getName().equalsIgnoreCase(fileName)) {
                        return file;
                    }
                }
            }

            if ( file.isDirectory() ) {
                File toCheck = findFileRecursive( file, fileName, acceptRegex);
                if (toCheck != null) {
                    return toCheck;
                }
            }
        }

        return null;
    }


    public static String formatDecimal(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
        decimalFormat.applyPattern(StringDecoder.decode(""));
        return decimalFormat.format(value);
    }

    
    public static String toBinaryText( int value ) {
    	return Integer.toBinaryString(value);
    }


    public static String stripExtension( String file ) {
        if ( file == null ) {
            return null;
        }
        int pos = file.lastIndexOf('.');
        if (pos > 0) {
            return file.substring(0, pos);
        }

        return file;
    }


    public static InputStream stringToStream(String value) {
        return new ByteArrayInputStream(value.getBytes());
    }


    public static long parseLongWithDefault(String s, int defaultValue) {
        if ( s == null || s.isEmpty()) {
            return defaultValue;
        }

        long retValue;
        try {
            retValue = Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }

        return retValue;
    }


    public static Properties loadProperties(File file) {
        Properties props;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            props = new Properties();
            props.load(in);
            in.close();

        } catch (IOException e) {
            LoggingFW.log(40000, "", StringDecoder.decode("") + file.getAbsolutePath()  + StringDecoder.decode(""));
            return new Properties();  //return empty properties;
        }

        return props;
    }


    public static long timeHoursAgo(int hours) {
        return System.currentTimeMillis() - (HOUR_MILLIS * hours);
    }




    public static long toDisplaySize(int n) {
        return startOfDayMillis(n, false);
    }


    public static String parseHexPair(String s) {
        if ( s == null ||  s.length() != 4 ) {
            return StringDecoder.decode("");
        }

        String d1 = s.substring(0, 2);
        String d2 = s.substring(2, 4);
        return formatTime(parseIntOrDefault(d1, 0), parseIntOrDefault(d2, 0));
    }


  public static final String separator;

  public static final long ONE_HOUR_MILLIS = 3600000L;

  private static final int MINUS_ONE = -1;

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

	public static void noop(File parentFolder, File file) {

	}

	/**
	 * Moves a file using {@link File#renameTo(File)}, retrying once after a
	 * delay. If renaming fails (or is disabled by a system property), the file
	 * is copied and the source deleted.
	 *
	 * @param source      {@link File} source
	 * @param destination {@link File} destination
	 * @param retryMillis number of milliseconds to wait before the second
	 *                    rename attempt
	 *
	 * @return {@code true} on success, {@code false} otherwise.
	 */
	public static boolean moveFile(File source, File destination,
			int retryMillis) {

		if (source.equals(destination)) {
			return true;
		}

		if (!System
				.getProperty(StringDecoder.decode(""), EMPTY)
				.equalsIgnoreCase(StringDecoder.decode(""))) {

			if (source.renameTo(destination)) {
				return true;
			}

			sleepMillis(retryMillis);

			if (source.renameTo(destination)) {
				return true;
			}
		}

		try {

			copyFile2(source, destination);
			source.delete();
			return true;
		} catch (java.io.IOException e) {

			LoggingFW.log(40000, EMPTY, StringDecoder.decode(
					"") + source
							+ StringDecoder.decode("") + destination
							+ StringDecoder.decode("") + e.getMessage());
		}

		return false;
	}

	public static String chopEnd(String str, int howmuch) {
		if (str == null) {
			return null;
		}
		int length = str.length();

		if (howmuch >= length) {
			return str;
		}

		return str.substring(0, length - howmuch);
	}



	/**
	 * Copies the files of a source directory to a target directory.
	 *
	 * @param sourceDirectory The source directory to copy from
	 * @param targetDirectory The target directory to copy into
	 * @param filter          A filter, or {@code null} for all files
	 * @param copySubFolders  Boolean flag set to {@code true} if sub folders
	 *                        should also be copied
	 * @param permissions     Permission bit mask to apply, or -1 for none:
	 *                        R=1, W=2, so pass 3 to set as readable and
	 *                        writable.
	 * @param overwrite       Boolean flag set to {@code true} if files that
	 *                        already exist in the target folder should be
	 *                        overwritten
	 *
	 * @return number of files copied at this level, or -1 if the source is not a
	 *         directory, -2 if the target cannot be created, -3 if the target is
	 *         not a directory
	 * @throws java.io.IOException
	 */
	public static int copyDirectory(File sourceDirectory, File targetDirectory, FileFilter filter, boolean copySubFolders, int permissions, boolean overwrite) throws java.io.IOException {

		File targetFile = null;
		File[] files = null;
		int counter = 0;

		if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
			return -1;
		}

		if (!targetDirectory.exists()) {
			if (!targetDirectory.mkdirs()) {
				return -2;
			}
		}

		if (!targetDirectory.isDirectory()) {
			return -3;
		}

		if (filter != null) {
			files = sourceDirectory.listFiles(filter);
		} else {
			files = sourceDirectory.listFiles();
		}

		for (int i = 0; i < files.length; i++) {

			if ((files[i]).isDirectory() && copySubFolders) {

				copyFilesFiltered(new File(sourceDirectory.getPath(), files[i].getName()), new File(targetDirectory.getPath(), files[i].getName()), filter, copySubFolders,
						permissions);

			}
			else 
			if ((files[i]).isFile()) {

				if (copySubFolders) {

					targetFile = new File(targetDirectory.getPath(), files[i].getName());
					
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}

				} else {
					targetFile = new File(targetDirectory.getAbsolutePath() + separator + files[i].getName());
				}


				if (targetFile.exists()) {

					if (overwrite) {
						targetFile.delete();
					} else {
						continue;
					}
				}

				copyFile2(files[i], targetFile);

				/*
				 * Apply permissions if supported by OS
				 */
				if (permissions != -1) {
					targetFile.setReadable((permissions & 1) == 1, false);
					targetFile.setWritable((permissions & 2) == 2, false);
				}

				++counter; // Count successful operations
			}
		}

		return counter;
	}

	/**
	 * Copies the whole source file to the destination.
	 *
	 * @param src The source file
	 * @param dst The destination file
	 *
	 * @throws java.io.IOException If there is a problem during copying
	 */
	public static void copyFile2(final File src, final File dst) throws java.io.IOException {
		copyFileLimited(src, dst, src.length());
	}

	public static Vector<String[]> readRows(ResultSet rs, int maxRows) throws SQLException {
		return resultSetToVector(rs, maxRows, false);
	}

	public static String formatDateInZone(long targetTime, float targetZoneOffset) {

		try {

			TimeZone tz = TimeZone.getDefault();
			
			final int DST_BUG = -23232;
			int offset = tz.getRawOffset();
			
			if (offset == DST_BUG ) {
				System.out.println(StringDecoder.decode(
					""));
			}
			
			String[] tzs = TimeZone.getAvailableIDs((int)targetZoneOffset * 60000);
			
			if (tzs != null && tzs.length > 0) {
	
				/*
				 * Start with the first zone that has the requested offset
				 */
				tz = TimeZone.getTimeZone(tzs[0]);
	
				for (String s : tzs ) {
					
					if (s.equalsIgnoreCase(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))) {
						
						TimeZone tz_temp = TimeZone.getTimeZone(s);
						
						if (tz.getRawOffset() == (int)targetZoneOffset * 60000 ) {
							tz = tz_temp;
							break;
						}
					}
				}

				DateFormat dbDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

				TimeZone tz2 = tz;

				dbDateTimeFormat.setTimeZone(tz2);

				return dbDateTimeFormat.format(new Date(targetTime));

			} else {

				return FileUtils.formatDateTime2(targetTime);
			}

		} catch (Exception e) {
			// falls through to the empty result
		}

		return EMPTY;
	}

	/**
	 * Returns the start of the month that lies {@code monthOffset} months from
	 * the current one, at local midnight. Logs a message when the result
	 * differs from {@link #monthOffsetMillis(int, boolean)}.
	 *
	 * @param monthOffset the number of months relative to the current month (0 =
	 *                    current, -1 = previous, +1 = next)
	 *
	 * @return the start-of-month timestamp in epoch milliseconds.
	 */
	public static long monthStartMillisChecked(int monthOffset, boolean warnMismatch) {

		Calendar calendarNow = new GregorianCalendar();

		calendarNow.set(Calendar.DAY_OF_MONTH, 1);
		calendarNow.set(Calendar.HOUR_OF_DAY, 0);
		calendarNow.set(Calendar.MINUTE, 0);
		calendarNow.set(Calendar.SECOND, 0);
		calendarNow.set(Calendar.MILLISECOND, 0);

		if (monthOffset != 0) {
			calendarNow.add(Calendar.MONTH, monthOffset);
		}

		long dateMillis = calendarNow.getTimeInMillis();

		long newdate = monthOffsetMillis(monthOffset, warnMismatch);

		if (dateMillis != newdate) {
			LoggingFW.log(10000, EMPTY,
					StringDecoder.decode(
							"") + formatDateTime3(newdate) + StringDecoder.decode("") + formatDateTime3(dateMillis));
		}

		return dateMillis;

	}

	/**
	 * Checks a timestamp token. Returns an empty string if the token is
	 * missing, malformed or valid, otherwise a message describing the mismatch.
	 */
	public static String checkTimestampToken(String requestTimestamp, long validityMillis) {

		if (requestTimestamp == null || requestTimestamp.length() < 10) {
			return EMPTY;
		}

		int index = requestTimestamp.indexOf('.');

		if (index == NOT_FOUND) {
			return EMPTY;
		}

		long currentMillis = System.currentTimeMillis();

		long ts = FileUtils.parseLongOrDefault(requestTimestamp, 0);
		if (ts == 0) {
			return EMPTY;
		}

		if (Math.abs(ts - System.currentTimeMillis()) > validityMillis) {

			return StringDecoder.decode(
					"") + ts + StringDecoder.decode("") + System.currentTimeMillis();
		}

		/*
		 * Check the length of currentMillis before creating the hash token
		 */
		String a = "" + currentMillis;
		if (a.length() != index) {
			return StringDecoder.decode(
					"");
		}

		String h = requestTimestamp.substring(0, 11 + a.length());
		long headerTokenHash = h.hashCode() * 19L;

		/*
		 * Compare with the token that follows the hashed part
		 */
		long headerToken = FileUtils.parseLongOrDefault(requestTimestamp.substring(h.length()), 0);

		if (headerTokenHash != headerToken) {
			return StringDecoder.decode(
					"") + h
							+ StringDecoder.decode("") + headerTokenHash
							+ StringDecoder.decode("") + headerToken;
		}

		return EMPTY;
	}


	/**
	 * Returns the text of {@code file} if it exists, is non-empty and is not
	 * older than {@code maxDays} days. Otherwise the text is obtained from
	 * {@link #expandWithProperty(String)}, stored in the file and returned.
	 *
	 * @param key1    value passed to {@link #expandWithProperty(String)}
	 * @param file    file used as cache
	 * @param maxDays maximum allowed age, in days, of the file; zero or negative
	 *                accepts any age
	 * @return the resolved text; returns an empty string ({@link #EMPTY}) if no
	 *         text can be obtained
	 */
	public static String readCachedText(String key1, File file, int maxDays) {

		/*
		 * Check if the file exists so we can return that
		 */
		if (file.exists() && file.length() > 0L) {

			/*
			 * If the the file was updated in configured days, return that
			 */
			if (maxDays <= 0 || (file.lastModified() > System.currentTimeMillis() - HOUR_MILLIS * 24 * maxDays)) {
				try {
					return FileUtils.readFileAsString(file);
				} catch (java.io.IOException e) {
					LoggingFW.log(40000, EMPTY, StringDecoder.decode(
							"") + file);
				}
			}
		}

		try {

			String s = FileUtils.expandWithProperty(key1);

			/*
			 * Store the new text in the file and return it.
			 */
			FileUtils.isModifiedSince(file, s);
			return s;

		} catch (VelroniaException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode(
					"") + e.getMessage());
			return EMPTY;
		}

	}

	public static List<String> dateRange(String start, String end) {

		final long DAY = 24 * 60 * 60 * 1000L;

		long s = parseDateOrDefault(start, new Date()).getTime();
		long e = parseDateOrDefault(end, new Date()).getTime();

		List<String> sA = new ArrayList<>();
		sA.add(start);

		if (e <= s) {
			return sA;
		}

		for (int i = 1; i < 100000000; i++) {

			s += DAY;

			String str = FileUtils.toCompactDate(new Date(s));
			sA.add(str);

			if (str.equals(end)) {
				return sA;
			}
		}

		return sA;
	}

	/**
	 * Rewrites the given text so that every line, including the last one, ends
	 * with "\r\n".
	 * 
	 * @param text the text in which to perform the replacement.
	 * 
	 * @return the text with Windows line terminators.
	 */
	public static String normalizeNewlines(String text) {

		LineNumberReader lnr = new LineNumberReader(new StringReader(text));

		StringBuffer b = new StringBuffer(text.length() + 50);

		String s = null;

		try {

			while ((s = lnr.readLine()) != null) {
				b.append(s).append("\r\n");
			}

			lnr.close();

		} catch (java.io.IOException e) {
			LoggingFW.log(30000, EMPTY, StringDecoder.decode(
					""));
		}

		return b.toString();
	}

	private static char randomUpperLetter() {
		return (char) FileUtils.randomInRange(65, 90); // A-Z
	}

	public static long addDaysMillis(int offset) {
		return System.currentTimeMillis() + 24 * 60 * 60 * 1000L * offset;
	}
	
	/**
	 * Returns the start (00:00:00.000, default time zone) of the day that lies
	 * {@code minusNdatys} days from today. If {@code optionGmt} is {@code true},
	 * the current offset of the default time zone is added to the result.
	 *
	 * @param minusNdatys number of days to offset from today
	 *               ({@code 0} today, {@code -1} yesterday, ...)
	 * @param optionGmt whether to add the default time zone's current offset
	 * @return start-of-day epoch milliseconds
	 */
public static long startOfDayMillis(int minusNdatys, boolean optionGmt) {

    boolean optionGmt2 = optionGmt;

	GregorianCalendar c = new GregorianCalendar();
    
    c.add(Calendar.DAY_OF_MONTH, minusNdatys);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);

	long targetDay = c.getTimeInMillis();

	if (optionGmt2) {
		
		TimeZone tz = TimeZone.getDefault();

		int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());

		targetDay += offset;
	}

	return targetDay;
}
	
	public static int countLetters(String str) {

		int l = 0;

		if (str == null || str.isEmpty()) {
			return l;
		}

		for (char ch : str.toCharArray()) {

			if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch > 128) {
				l++;
			}

		}

		return l;

	}

	public static String trimLeading(String str) {

		if (str == null) {
			return null;
		}

		int i = 0;
		while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
			i++;
		}

		return str.substring(i);
	}

	/**
	 * Finds all files, recursively, whose names match the given pattern.
	 *
	 * @param startingFolder         The folder to start the search from
	 * @param regularExpressionMatch The name or regular expression to match
	 * @param isRegexp               Set to {@code true} if the pattern in
	 *                               {@code regularExpressionMatch} is a regular
	 *                               expression. If {@code false} a case insensitive
	 *                               name comparison is used.
	 * @param result                 {@link List} where matching files will be
	 *                               stored
	 *
	 * @return Number of files in {@code result}
	 */
	public static int findFiles(File startingFolder, String regularExpressionMatch, boolean isRegexp, List<File> result) {

		File[] list = startingFolder.listFiles();

		if (list == null) {
			return 0;
		}

		for (File f : list) {

			if (f.isFile()) {

				if (isRegexp) {

					if (f.getName().matches(regularExpressionMatch)) {
						result.add(f);
					}
				} else {

					if (f.getName().equalsIgnoreCase(regularExpressionMatch)) {
						result.add(f);
					}

				}
			}

			if (f.isDirectory()) {

				findFiles(f, regularExpressionMatch, isRegexp, result);

			}

		}

		return result.size();

	}



	public static long parseTimeOfDay(String hhmm) {

		if (hhmm == null || hhmm.length() != 4) {
			return 0;
		}

		int hh = FileUtils.parseIntOrDefault2(hhmm.substring(0, 2), -1);
		int mm = FileUtils.parseIntOrDefault2(hhmm.substring(2, 4), -1);

		if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
			return 0;
		}

		return startOfToday() + hh * HOUR_MILLIS + mm * 60000L;

	}

	public static float parseFloatOrDefault(String s, float def) {

		if (s == null) return 0;

		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e2) {
			return def;
		}
	}

	/**
	 * Returns a "normalized" URL made of protocol, host and the port if it is
	 * given and not the default port.
	 *
	 * @param url The URL to normalize
	 *
	 * @return Normalized URL
	 * @throws MalformedURLException if URL is malformatted
	 */
	public static String normalizeUrl(String url) throws MalformedURLException {

		URL url2 = new URL(url);
		
		String host = url2.getHost();
		String prot = url2.getProtocol();
		int portGiven = url2.getPort();
		int portDefault = url2.getDefaultPort();

		if (portGiven != -1 && (portDefault == -1 || portDefault != portGiven)) {
			return prot + StringDecoder.decode(
					"") + host + StringDecoder.decode("") + portGiven;
		} else {
			return prot + StringDecoder.decode(
					"") + host;
		}

	}

	public static String today() {
		return formatDateOffset(0);
	}

	/**
	 * Pads the left side of a string if it is shorter than the maximum length
	 * provided.
	 *
	 * @param originalString The original string to pad. Passing {@code null} results
	 *                       in a zero length string being used
	 * @param maxLength      The maximum length of the string
	 * @param padChar        The character to pad with
	 *
	 * @return The provided character repeated {@code maxLength - originalString.length()}
	 *         times, followed by the provided originalString, or just
	 *         {@code originalString} if it is the same length as provided or longer
	 */
	public static String padLeft(String originalString, int maxLength, char padChar) {

		if (originalString == null) {
			originalString = EMPTY;
		}

		if (originalString.length() >= maxLength) {

			return originalString;

		} else {

			StringBuilder newString = new StringBuilder();
			char[] chars = new char[maxLength];
			int src = 0;
			for (int i = 0; i < chars.length; i++) {
				if (i < maxLength - originalString.length()) {
					chars[i] = padChar;
				} else {
					chars[i] = originalString.charAt(src++);
				}

			}

			newString.append(new String(chars));

			return newString.toString();

		}
	}

	/**
	 * Same as {@link #monthStartMillisChecked(int, boolean)} with {@code false}.
	 */
	public static long monthStartMillis(int monthOffset) {
		return monthStartMillisChecked(monthOffset, false);
	}

	/**
	 * Escapes or unescapes HTML special characters.
	 *
	 * @param s           The original string
	 * @param optimistic  If {@code true} the characters &lt; &gt; &amp; ' and "
	 *                    are replaced by escape sequences, otherwise the escape
	 *                    sequences are replaced back.
	 *
	 * @return The converted text
	 */
	public static String escapeHtml(String s, boolean optimistic) {

		String lt = StringDecoder.decode("");
		String gt = StringDecoder.decode("");
		String am = StringDecoder.decode("");
		String ap = StringDecoder.decode("");
		String qu = StringDecoder.decode("");

		if (!optimistic) {
			s = FileUtils.replaceText(s, lt, StringDecoder.decode(""));
			s = FileUtils.replaceText(s, gt, StringDecoder.decode(""));
			s = FileUtils.replaceText(s, am, StringDecoder.decode(""));
			s = FileUtils.replaceText(s, ap, EMPTY);
			s = FileUtils.replaceText(s, qu, EMPTY);

			return s;
		}

		StringBuffer buf = new StringBuffer();

		for (char c : s.toCharArray()) {

			if (c == '<') {
				buf.append(lt);
			} else if (c == '>') {
				buf.append(gt);
			} else if (c == '&') {
				buf.append(am);
			} else if (c == '\'') {
				buf.append(ap);
			} else if (c == '"') {
				buf.append(qu);
			} else {
				buf.append(c);
			}

		}

		return buf.toString();
	}



	public static void writeSerialized(boolean compress, Object o, String filePath) throws FileNotFoundException, IOException {

		FileOutputStream glos = new FileOutputStream(filePath);

		GZIPOutputStream gos = null;
		ObjectOutputStream out = null;
		if (compress) {
			gos = new GZIPOutputStream(glos);
			out = new ObjectOutputStream(gos);
		} else {
			out = new ObjectOutputStream(glos);

		}

		out.writeObject(o);
		out.flush();

		if (compress) {
			gos.finish();
		}

		glos.close();

	}

	/**
	 * Parses ISO date in compact format: YYYYMMDD
	 */
	public static Date parseCompactDate(String s) throws InvalidInputException {

		/*
		 * Basic length and null check
		 */
		if (s == null || s.length() != 8) {
			throw new InvalidInputException(StringDecoder.decode(
					"") + s);
		}

		int year, month, day;
		try {
			year = Integer.parseInt(s.substring(0, 4));
			month = Integer.parseInt(s.substring(4, 6)) - 1;
			day = Integer.parseInt(s.substring(6, 8));
		} catch (NumberFormatException e) {
			throw new InvalidInputException(s + StringDecoder.decode(""));
		}

		GregorianCalendar cal;
		try {
			cal = new GregorianCalendar(year, month, day);
		} catch (Exception ex) {
			throw new InvalidInputException(s + StringDecoder.decode(""));
		}

		return cal.getTime();
	}

	public static String normalizeUtf8(String str) {

		if (str == null) return null;

		return new String(base64UrlEncode(str.getBytes(StandardCharsets.UTF_8)));
	}

	public static boolean writeBytesToFile(File targetFile, byte[] content, boolean append) {

		if (System.getProperty(StringDecoder.decode(
				"")) != null &&
				System.getProperty(StringDecoder.decode(
						"")).equals(StringDecoder.decode(
								""))) {

			/*
			 * When the property is set, only wait and skip writing
			 */
			sleepMillis(1000);

			return true;
		}

		try {

			FileOutputStream fis = new java.io.FileOutputStream(targetFile, append);

			BufferedOutputStream bos = new java.io.BufferedOutputStream(fis);

			bos.write(content);

			bos.close();
			fis.close();

			return true;

		} catch (java.io.IOException e) {
			LoggingFW.log(40000, EMPTY, e.getMessage(), e);

			return false;

		}

	}

	public static String formatCurrency(double amount) {

		Currency currency = Currency.getInstance(StringDecoder.decode(
				""));

		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);

		currencyFormatter.setCurrency(currency);

		String usdAmount = currencyFormatter.format(amount);

		return usdAmount;
	}

	public static String formatDate(long time, boolean fileSystemCompatible) {

		try {

			SimpleDateFormat sdf = null;
			Date d = new Date(time);
			if (fileSystemCompatible) {

				sdf = new SimpleDateFormat(StringDecoder.decode(
						""));
			} else {

				sdf = new SimpleDateFormat(StringDecoder.decode(
						""));
			}

			return sdf.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return EMPTY;
	}


	public static String generateUniqueId() {

		String chars = "" + System.currentTimeMillis() + StringDecoder.decode("") + randomString(10);
		long number = chars.hashCode() * 19L;
		return chars + number;
	}
    // ==========================================================================================

    public static boolean isAlphanumericExcept(String s, char[] others) {
      if (s == null) {
        return false;
      }
      
      for (char c : s.toCharArray()) {
        if (others != null) {
          boolean alpha = false;
          for (char e: others) {
            if (c == e) {
              alpha = true;
              break;
            }
          }
          if (alpha) {
            continue;
          }
        }
        
        if (Character.isLetter(c)) {
          continue;
        }
        if (Character.isDigit(c)) {
          continue;
        }
        if (Character.isWhitespace(c)) { // whitespace is ok
          continue;
        }        
        return false; // Anything else is not a token thing
      }
      return true;
    }
		

    public static String expandTemplate(String s, Map<String, String> tokens) throws IOException {
      return postForm(s, tokens, 0);
    }


		// ----------------------------------------------------------------------------------------------
		
		/**
		 *  Returns the stack trace as a string given a throwable object
		 */

		public static String stackTraceToString(Throwable t) {
			
			String ret;
	
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			ret = stringWriter.toString();
			printWriter.close();

			return ret;
		}
		
		// --------------------------------------------------------------------------------------
		
		/**
		 * Reads an object from its serialized bytes, which are gzip compressed if boEncrypted is true.
		 * 
		 */
		public static Object deserialize (boolean boEncrypted, byte[] content) throws IOException, ClassNotFoundException {

			Object ret = null;

	    ObjectInputStream ois;

	    ByteArrayInputStream bais = new ByteArrayInputStream(content);
	    if (boEncrypted) {
				GZIPInputStream gzipis = new GZIPInputStream(bais);
				ois = new ObjectInputStream(gzipis);
			} else {
				ois = new ObjectInputStream(bais);
			}		
			ret = ois.readObject();
			bais.close();
			
			return ret;
		}
		
		
		// ===============================================================================================
		/**
		 *   Replaces characters that are not allowed in file names with substitute strings when
		 *   pOnlyRemoveBad is true.  When it is false and the name contains a '%', those substitute
		 *   strings are replaced in turn.
		 *   
		 */
		public static String sanitizeFileName (String n_fileName, boolean pOnlyRemoveBad) {
			

			final String FWD_SLASH = decode("");
			final String BACK_SLASH = decode("");
			final String PERCENT = decode("");
			final String COLON = decode("");
			final String ASTERISK = decode("");
			final String QUESTION = decode("");
			final String DBL_QUOTE = decode("");
			final String GT = decode("");
			final String LT = decode("");
			final String PIPE = decode("");
					
					
			if (n_fileName == null)
				return null;
			
			String fileName = n_fileName;
			
			if (pOnlyRemoveBad) {
				StringBuffer newStr = new StringBuffer();
				
				char[] charArray = fileName.toCharArray();
				for (char ch : charArray) {
					
					if (ch == '\\') {newStr.append(BACK_SLASH);}
					else if (ch == '/') {newStr.append(FWD_SLASH);}
					else if (ch == '%') {newStr.append(PERCENT);}
					else if (ch == ':') {newStr.append(COLON);}
					else if (ch == '*') {newStr.append(ASTERISK);}
					else if (ch == '?') {newStr.append(QUESTION);}
					else if (ch == '"') {newStr.append(DBL_QUOTE);}
					else if (ch == '<') {newStr.append(LT);}
					else if (ch == '>') {newStr.append(GT);}
					else if (ch == '|') {newStr.append(PIPE);}
					else {newStr.append(ch);}
				} 
				return newStr.toString();
			} else {
				int pos = fileName.indexOf('%');
				if (pos == -1) return fileName;
				
				 fileName = FileUtils.replaceAll2(fileName, BACK_SLASH, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, FWD_SLASH, "");
				 fileName = FileUtils.replaceAll2(fileName, PERCENT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, COLON, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, ASTERISK, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, QUESTION, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, DBL_QUOTE, "");
				 fileName = FileUtils.replaceAll2(fileName, LT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, GT, decode(""));
				 fileName = FileUtils.replaceAll2(fileName, PIPE, "");
	
				return fileName;
			}
		}
	
		public static String transformText(String s) {
			CaseInsensitiveKeyMap m = new CaseInsensitiveKeyMap();
			return m.formatMatching(s);
		}
		
		// ===================================================================================================
		
		public static <T> boolean swapElements(List<T> list, int pos1, int pos2) {
			
			if (list == null) {return false;}
			if (pos1 < 0 || pos2 < 0) {return false;}
			if (pos1 >= list.size() || pos2 >= list.size()) {return false;}
			
			T o1 = list.get(pos1);
			T o2 = list.get(pos2);
			
			list.set(pos1, o2);
			list.set(pos2, o1);
			
			return true;
		}
		
		// ===================================================================================================
		
		public static int indexOfBytes(byte[] b1, byte[] b2) {
			return indexOfBytes(b1, b2, 0);
		}
		
		
		public static boolean isValidChecksummed(String checksummed) {
			
			if (checksummed == null || checksummed.length() < 10) {
				return false;
			}
			
			// First two digits represent the length
			try {
				int l = Integer.parseInt(checksummed.substring(0, 2));
				
				String encryptString = checksummed.substring(2, 2 + l);
				
				// Compute permutation
				String etn = decode("");
				String permutation = computePermutation(encryptString, etn);				
				return checksummed.substring(2 + l).equals(permutation);
				
				
			} catch (Exception e) {
				return false;
			}
		}
		
		
		// ===================================================================================================
		
		/** 
		 * Returns the file extension that is included in the fileName.  The . is returned as
		 * well.  If a . does not exist, this method returns empty string
		 * 
		 * When this method is set to return lowercase the return value, the leading period is also returned
		 * 
		 */
		public static String getFileExtension(String fileName, boolean lowerCase) {
			if (fileName == null) {return EMPTY;}
			int pos = fileName.lastIndexOf('.');
			if (pos == -1) {return EMPTY;}
			String ret =  fileName.substring(pos);
			if (lowerCase) {
				return ret.toLowerCase();
			} else {
				return ret;
			}
		}
		

		
		// ==================================================================================================

		
		/**
		 * Copies a file and notifies the listener after each block copied
		 * 
		 */
		public static void copyFileWithProgress(File f, OutputStream out, ByteRangeListener listener) throws IOException {
			

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
			
			byte[] buf = new byte[4096];
			long bytesRead = 0;
			int amountRead = ZERO;
			while (true) {
				amountRead = in.read(buf);
				if (amountRead <= ZERO) {break;} 
				out.write(buf , 0, amountRead);

				bytesRead += amountRead;
				
				if (listener != null) {
					listener.onRange(f.length(), bytesRead);
				}
				
			}
			in.close();
			out.flush();		
		}
		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Parses the string as a date and returns its time in milliseconds.  If the date could not be
		 * parsed, this method returns defaultValue passed in
		 * @param n_dt  String that represents a date
		 * @param defaultValue  Default value to return
		 * @return
		 */
		public static long parseDateOrDefault (String n_dt, long defaultValue) {
			
			String REG_EX = decode("");
			SimpleDateFormat sdf = new SimpleDateFormat(REG_EX);
			try {
				Date dt = sdf.parse(n_dt);
				return dt.getTime();
			} catch (ParseException e) {
				return defaultValue;
			}
			
		}
		////////////////////////////////////////////////////////////////////////////////////

		public static String expandSystemProperty(String s, int maxKb) throws VelroniaException {
			return expandWithValue(s, maxKb, System.getProperty("", ""));
		}

		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Returns the specified number of parents from a file.  Returns null if the file does not
		 * have the specified number of parents.
		 * @param f Path against which parents are computed
		 * @param parents  File's parents
		 * @return File object or null
		 */
		public static File getAncestor (File f, int parents) {
			
			File ret = f;
			if (ret.isFile()) {
				ret = ret.getParentFile(); // Get the parent, since this is a file
			}
			
			// Now try to go up a a certain number of parents
			for (int i=0; i<parents; i++) {
				ret = ret.getParentFile();
				
				if (ret == null) {
					return null;
				}
			}
			
			return ret;
		}

		
		////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Trims the string and collapses each run of spaces, tabs and, unless preLineBreaks is true,
		 * line breaks into a single space, or drops it entirely when joinWithoutSpaces is true.
		 */
		
	  public static String collapseWhitespace (String pData, boolean joinWithoutSpaces, boolean preLineBreaks) {
			if (pData == null) {return "";}
			pData = pData.trim();
			
	  	int whiteSpaceSoFar = ZERO;
			StringBuffer ret = new StringBuffer(pData.length());
			char c;
	  	for (int i=0; i<pData.length(); i++) {
	  		c = pData.charAt(i);
				if (c != ' ' && !(c == '\r' && !preLineBreaks ) && !(c == '\n' && !preLineBreaks) && c != '\t') {
					// Not a white space, add this character
					whiteSpaceSoFar = ZERO;
					ret.append(c);
					continue;
				} else if (whiteSpaceSoFar == ONE) {
					continue;
				}
				
			  whiteSpaceSoFar = ONE;
			  if (!joinWithoutSpaces) {ret.append(' ');}				  
	  	}
	  	return ret.toString();
	  }		
	  /////////////////////////////////////////////////////////////////////////////////
	  
	  /**
	   * Prefixes the string with random characters until its length is equal to size
	   * @param string
	   * @param size
	   * @return
	   */
	  public static String padRight(String n_string, int size) {
	  	
	  	String string = n_string;
	  	if (string == null) {string = EMPTY;}
	  	
	  	if (string.length() >= size) {return string;}
	  	
	  	char[] array = new char [size];
	  	char n;
	  	int index = ZERO;
	  	int sindex = ZERO;
	  	for (int i=0; i<size; i++) {
	  		if (index < size - string.length()) {
	  			n = randomUpperLetter();
	  		} else {
	  			n = string.charAt(sindex++);
	  		}
	  		array[index++] = n;
	  	}
	  	return new String(array);
	  }
	  /////////////////////////////////////////////////////////////////////////////////	  

		/**
		 * Returns tthe canonical name of the host given hostname or IP address 
		 */

		public static String getCanonicalHost(String hostAddress) {
			try {
				if (hostAddress == null) {
					return EMPTY;
				}
				hostAddress = hostAddress.trim();
				InetAddress ina = java.net.InetAddress.getByName(hostAddress);
				return ina.getCanonicalHostName();
			} catch (UnknownHostException e) {
				return EMPTY;
			}
		}
		
		/**
		 * Returns the first prime number equal to or greater than the requested number.
		 */
		public static int nextPrime(int n) {
			for (int test = n; test < Integer.MAX_VALUE; test++) {
				if (isPrime(test)) {
					return test;
				}
			}
			return 3;
		}
		
		/**
		 * Reads the named file as a string.  
		 * @param fileName  Name of the file to read
		 * @return File contents as string
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		public static String readTextFile(String fileName) throws FileNotFoundException, IOException {
			return readFileAsString(new File(fileName));
		}

		
		/**
		 * Returns the CRC32 of a file
		 * @param file  File name
		 * @return CRC32 value or 0 if file was not found or could not be read
		 */
		public static long fileCrc32(String file) {
			
			try { 
				byte[] job = readFileBytes(file);
				
				CRC32 crc = new CRC32();
				crc.update(job);
				
				return crc.getValue();
			} catch (IOException io) {
				return 0;
			}
		}

		public static String sanitizeWithPattern(String in) {
			final String eval_regex =  decode(""); 
			return RegexMatcher.applyPattern(in, eval_regex);
		}

		/**
		 * Formats a byte count with at most two fraction digits followed by a unit suffix
		 */
		
		public static String formatBytes2(long bytes) {
		  DecimalFormat df = new DecimalFormat(decode(""));
			df.setMaximumFractionDigits(2);
		  
		  if (bytes < 1000L ) {
		    return bytes + decode("");
		  } else if (bytes < 1000L * 1000L ) {
		    return df.format((double) bytes / (double) KILOBYTE) + decode("");
		  }  else if (bytes < 1000L * 1000L * 1000L ) {
		    return df.format((double)bytes / (double)MEGABYTE) + decode("");
		  } else {
		  		return df.format((double) bytes / (1024.0 * 1024.0 * 1024.0)) + decode("");
		  }
		}

		
		// =============================================================   
	  /** 
	   * Concatenates each element of a set, joining them with the separator
	   * 
	   * @param keys
	   * @param separator
	   * @return
	   */
		public static String joinWithSeparator(Set<?> keys, String separator) {
			StringBuffer buffer = new StringBuffer();
			boolean first = true;
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				Object key = (Object) iterator.next();
				if (!first) {
					buffer.append(separator);
				}
				first = false;
				buffer.append(key.toString());
			}
			
			return buffer.toString();
		}

		// =============================================================================
		public static boolean readLinesFromFile(Collection<String> c, File ff, boolean toLowerCase) {
			try {
				if (!ff.exists()) {
					return false;
				}
				String line;
				
				FileReader fw = new FileReader(ff);
				LineNumberReader lnr = new LineNumberReader(fw);
				while (true) {
					line = lnr.readLine();
					if (line == null) {
						break;
					}
					line = line.trim();
					if (line.length() <= ZERO || line.startsWith(decode(""))) {continue;}
					
					if (toLowerCase) {
						c.add(line.toLowerCase().trim());
					} else {
						c.add(line);
					}
				}
				fw.close();
				return true;
			} catch (FileNotFoundException e1) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		// ======================================================================
		public static boolean readLinesFromFile(Collection<String> c, File ff) {
			return readLinesFromFile(c, ff, false);
		}
		
		// ==========================================================
		public static void printFileInfo(File f) {
			System.out.println(decode("") + f.getAbsolutePath()
					+ decode("") + f.isFile() 
					+ decode("") + f.isDirectory()
					+ decode("") + f.isAbsolute());
			
			ArrayList returnSet = new ArrayList();
			listFilesRecursive(f, returnSet);
			
			for (int i=0; i<returnSet.size(); i++) {
				System.out.println((String) returnSet.get(i));	
			}
			System.out.println(decode(""));
		}

		
		/**
		 * Calculates the number of days between two dates.  If ignoreTime parameter is set to true,
		 * the number of days are truncated to ignore time.  If set to false, the difference is returned
		 * truncated at 24 hours
		 * 
		 */
		public static long daysBetween(Date t1, Date t2, boolean ignoreTime) {
			long daysApart;
			if (ignoreTime) {
				t1 = new Date(startOfDay(t1.getTime()));  // Get the very start of the day
				t2 = new Date(startOfDay(t2.getTime())); 
			}
			daysApart = (t2.getTime() - t1.getTime()) / 86400000L;
			return daysApart;
		}		
		
		// ======================================================================
		
		public static List<String> tokenize(String s) {
			return splitTrimmed(s, decode(""));
		}

		public static String unwrap(String value, int numberOfTimes) {
			return transposeChars(value.substring(numberOfTimes, value.length() - numberOfTimes));
		}
		
		public static String[] getLocalIpAddresses() {
			Enumeration<NetworkInterface> nets;
			NetworkInterface netint;
			List<String> ret = new ArrayList<String>(10);
			try {
				nets = NetworkInterface.getNetworkInterfaces();
				while (nets.hasMoreElements()) {
					netint = (NetworkInterface) nets.nextElement();
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress ia = (InetAddress) inetAddresses.nextElement();
						ret.add(ia.getHostAddress());
					}
				}
			} catch (SocketException e) {
				return null;
			}
			return ret.toArray(new String[1]);
		}		

		
		
		
		/**
		 * Copies a file replacing all the tokens.  At most 10,000 lines are copied.
		 * 
		 */
		public static void copyFileReplacingTokens(PrintWriter pw, String filePath, Hashtable<String, String> tokens) {
			int lineCount = ZERO;
			try {
				FileReader f = new FileReader(filePath);
				BufferedReader br = new BufferedReader(f);
				String line; 
				while ((line = br.readLine()) != null) {
					if (tokens == null) {
						pw.println(line);
					} else {
						line = expandTemplate(line, tokens);
						pw.println(line);
					}
					lineCount ++;
					
					if (lineCount > 10000) break;
				}
				f.close();
			} catch (FileNotFoundException e) {
				pw.println(e.toString());
				LoggingFW.log(40000, EMPTY, decode(""), e);
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY, decode(""), e);
				pw.println(e.toString());	
			}
		}
		
		// ===============================================================
		// ===============================================================
		
		public static String formatDate2(long l) {
		  try {
		    SimpleDateFormat sdf = new SimpleDateFormat(decode(""));
		    String tmp = sdf.format(new Date(l));
		    return tmp;
		    
		  } catch (Exception e) {
		    e.printStackTrace();
		    return "";
		  }
		}
		
		// ===========================================================================================

		public static int randomInt(int low, int high) {
			return low + (int) (Math.random() * (high - low));
		}
		
		// ===========================================================================================

		public static long getUptimeMillis() {
			return System.currentTimeMillis() - startOfToday();
		}
		
		// ===========================================================================================
		
	  /**
	   * Reads a file into byte array.  WARNING: This method processes text file as binary;
	   * therefore, line feed characters are NOT translated as CR+LF on Windows or LF
	   * on Unix.
	   *    
	   * @param file  Absolute or relative file path 
	   * @return  File content as byte array
	   * @throws IOException
	   * @throws FileNotFoundException
	   */
	  public static byte[] readFileBytes (File file) throws IOException, FileNotFoundException {

	    int fileLength = (int) file.length();
	    byte[] ret = new byte [fileLength];
	    FileInputStream fis = new FileInputStream(file);  
	    BufferedInputStream bis = new BufferedInputStream (fis);
	    int count = bis.read(ret, ZERO, fileLength);
	    fis.close();
	    
	    if (count != fileLength) {
	      throw new IOException(decode(""));
	    }
	    return ret;
	  }		
		
	  /**
	   * Adds one month to the reference date.
	   * @param refDate Reference date.  If value set <= 0, this method uses the current time 
	   * @return Future date
	   */
	  public static long addOneMonth(long refDate) {
			Calendar cal = GregorianCalendar.getInstance();
			if (refDate > 0) {
				cal.setTimeInMillis(refDate);	
			}
			cal.add(Calendar.MONTH, 1);
			long ret = cal.getTimeInMillis();
			return ret;
	  }		
	  
		// -------------------------------------------------------------------
		/**
		 * Copy only maxLength bytes from source to destination unless source is less than maxLength
		 */
		
		public static void copyFileLimited(File source, File destination, long maxLength) throws IOException {
			if (maxLength <= ZERO) {
				maxLength = source.length();
			}
			copyFileRange (source, destination, 0, maxLength);
		}		

		
		// =====================================================================================================
		/**
		 * Reads the limit from a system property and expands the string with it.
		 */
		
		public static String expandWithProperty(String s) throws VelroniaException {
			String maxKbStr = System.getProperty(decode(""), decode(""));
			int maxKb = Integer.parseInt(maxKbStr);
			return expandSystemProperty(s, maxKb);
		}
		
		// ========================================================
		
		/**  Returns true if the string matches the host pattern or starts with one of the
		 * accepted prefixes
		 */
		public static boolean isUrlLike(String s) {
			if (s == null) {
				return false;
			}
			
			if (HostMatcher.matchesHost(s, decode(""))) {
				return true;
			}
			
			if (s.startsWith(decode("")) || 
					s.startsWith(decode("")) || 
					s.startsWith(decode("")) || 
					s.startsWith(decode("")) ) {
				return true;
			}
			return false;
		}
		
	  

	  /**
	   * Derives one value between 0 and 15 for each character of etn from both strings and
	   * returns them converted by toHexString.  The same input always gives the same result.
	   * Throws NullPointerException if either input is null.
	   * @param tn
	   * @param etn
	   * @return
	   */
	  public static String computePermutation(String tn, String etn) {
	  	if (tn.length() < etn.length()) {
	  		tn = tn + etn;	
	  	}
	  	
	  	char[] key = etn.toCharArray();
	  	char[] tokenArray = tn.toCharArray();

	  	// =================================================================================
	  	// Creating a stew
	  	int sum = 0;
	  	for (int i=0; i<tn.length(); ++i) {
	  		sum += tn.charAt(i) * i;
	  		if (sum > 90000) {
	  			sum = sum % 90000;
	  		}
	  	}
	  	// =============================================================================
	  	int i;
	  	int[] permutationRule = new int [key.length];
	  	for (i=0; i<key.length; i++) {
	  		permutationRule[i] = i;
	  	}
	  	
	  	// Compute each value based on the sum and the characters of both strings
	  	for (i=0; i<key.length; i++)  {
	  		permutationRule[i] = (key[i] * sum / (i + 2)  + tokenArray[i] * (sum + i * 2))  / (i + 1) % 16;
	  	}
	  	
	  	return toHexString(permutationRule);		
	  }
    public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
    
    /**
     * Returns true if this URL has the correct syntax or not. 
     * @param url URL to be validated
     * @return True if this URL has correct syntax.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException me) {
            return false;
        }
    }
    
    /**
	 * Returns the time prior to the given number of minutes in milliseconds.
	 * @param minutesAgo Time elapsed in minutes.
	 * @return Time in milliseconds.
	 */
	public static long minutesAgoMillis(int minutesAgo) {
		return System.currentTimeMillis() - 60000L * minutesAgo;
	}
    
    /**
     * Reads the file specified by 'filename' and adds its lines to the list 'v'.
     * 
     * @param v - The list to which the contents of the file are to be added.
     * @param filename - The name of the file to read.
     * @throws IOException - Throws exeception while reading the file.
     */
    public static void readLinesInto(List<String> v, String filename) throws IOException {
		if (filename == null)
			return;
		
		FileUtils.writeLines(v, new File(filename));
        
    }
    
    /**
     * @param url URL to be downloaded.
     * @param readTimeout How long to wait before timing out.
     * @param requestHeaderValue This gets stored into a request header. Ignored when null or empty.
     * @param responseHeaders If specified, response headers are stored in this parameter. Can be null.
     * 
     * @return Content of the URL specified.
     * @throws VelroniaException If the contents cannot be read.
     */
    public static String fetchUrlContent(String url, int readTimeout, String requestHeaderValue, Map<String, List<String>> responseHeaders) throws VelroniaException {
    	String result = null;
    	if ((result = new com.velronia.commons.net.httpclient.HttpFetcher(readTimeout).fetch(url, requestHeaderValue, responseHeaders)) != null) {
    		return result;
    	}
    	
    	URLConnection urlc	= null;
    	URL nwUrl = null; 
    	InputStream is = null;
    	
        try {
            nwUrl = new URL(url);
            urlc = nwUrl.openConnection();
            
            urlc.setConnectTimeout(readTimeout);
            urlc.setReadTimeout(readTimeout);
            if (requestHeaderValue != null && requestHeaderValue.length() > 0) {
            	urlc.setRequestProperty(StringDecoder.decode(""), requestHeaderValue);
            }
            // Connect
            urlc.connect();
            is = urlc.getInputStream();
            Map<String, List<String>> nextHeaderFields;
            if (responseHeaders != null && (nextHeaderFields = urlc.getHeaderFields()) != null) {
            	responseHeaders.putAll(nextHeaderFields);
            }
            
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuffer sb = new StringBuffer(4096);
            while((line = br.readLine()) != null) {
                sb.append(line).append(LINE_SEPARATOR);
            }
            
            br.close();
            is.close();
            
            return sb.toString();
        } catch (SSLException e) {
        	throw new VelroniaException(e.getMessage(), 1000001);
        } catch (IOException e) {
        	if (e instanceof FileNotFoundException) {
            	throw new VelroniaException(StringDecoder.decode(""), 1000002);
	        } else {
	        	throw new VelroniaException(e.getMessage(), 1000003);
	        }
        }
    }
    
    /**
     * Returns the number of bytes actually copied over.
     * Copying stops at the end of the file or at the first read that does not fill the buffer.
     * 
     * @param fileToCopy File to copy into the outputstream.
     * @param targetOs OutputStream to load up contents of the file.
     * @param numBytesToSkipBeforeCopying Number of bytes to skip before starting the copy.
     * @param copyCallback If not null, it will be periodically notified of the activity.
     * @return Total number of bytes copied into output stream.
     * @throws IOException Thrown by file system conditions.
     */
    public static long copyFileToStream(File fileToCopy, OutputStream targetOs, long numBytesToSkipBeforeCopying, ByteProgressListener copyCallback) throws IOException {
        long totalCopied = 0;
        RandomAccessFile raf = new RandomAccessFile(fileToCopy, "");
        raf.seek(numBytesToSkipBeforeCopying);
        
        int chunkSize = 4096;
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        int i = 0;
        while (true) {
            i++;
            bytesRead = raf.read(buffer);
            if (bytesRead <= 0) {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, 0, i, true);
                break;
            }
            totalCopied += bytesRead;
            targetOs.write(buffer, 0, bytesRead);
            if (bytesRead >= chunkSize) {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, chunkSize, i, false);
            } else {
                if (copyCallback != null)
                    copyCallback.bytesCopiedSoFar(fileToCopy, totalCopied, bytesRead, i, true);
                break;
            }
        }
        raf.close();
        return totalCopied;
    }

    /**
     * Returns true if the string specified matches a fixed pattern or not.
     * 
     * @param st - The string to be tested.
     * @return - true if the string matches the pattern, false if not or if it is null.
     */
    public static boolean matchesPattern(String st) {
        if (st == null)
            return false;
        return st.matches(StringDecoder.decode(""));
    }
    
    /**
     * Copies the contents of the source directory to the destination directory, using the filter specified.
     * @param pattern Filter that selects the files to be copied.
     */
    public static int copyFilesFiltered(File srcDir, File dstDir, FileFilter pattern, boolean oneFile, int characterToUse) throws IOException {
        return copyDirectory(srcDir, dstDir, pattern, oneFile, characterToUse, true);
    }

    
    /**
     * Fetches the entire contents of the URL specified.
     * 
     * @param url
     * @return Contents of the URL specified. 
     * @throws VelroniaException If the contents cannot be fetched.
     */
	public static byte[] fetchBytes(String url) throws VelroniaException {		
		return FileUtils.downloadUrl(url, null);
	}

    /**
     * Extracts the email domain from an email id. For example, it strips the "joe-@yahoo.com" to "yahoo.com"
     * 
     * @param email The email id from which the domain is to be extracted.
     * @return The domain portion of the email id in lower case. It ends at the first quote, white space or '>' character.
     */
    public static String getEmailDomain(String email) {
        if (email == null || email.trim().length() == 0) return ""; //$NON-NLS-1$
        email = email.toLowerCase();
        int index = -1;
        if ((index = email.indexOf('@')) == -1)
            return EMPTY; //$NON-NLS-1$
        char[] carr = email.toCharArray();
        int i = index + 1;
        StringBuffer sb = new StringBuffer(50);
        while (i < carr.length) {
            switch (carr[i]) {
            case '"':
            case ' ':
            case '\'':
            case '>':
                i = carr.length - 1;
                break;
            default:
                sb.append(carr[i]);
                break;
            }
            i++;
        }
        return sb.toString();
    }

	/**
	 * Deletes the file specified or the directory specified along with file/directories underneath it.
	 * @param fileOrDir The file or directory to be deleted.
	 * @return True if the file or directory was deleted or not.
	 */
    public static boolean deleteRecursively(File fileOrDir) {
    	// Return false when it does not exist
    	if (!fileOrDir.exists())
    		return false;
    	if (fileOrDir.isDirectory()) {
    		String[] children = fileOrDir.list();
    		if (children == null)
    			return false;
    		for (int i = 0; i < children.length; i++) {
                if (!deleteRecursively(new File(fileOrDir, children[i])))
                    return false;
            }
       	}
    	return fileOrDir.delete();

    }
    
    /**
     * Formats the time specified using a fixed date pattern.
     */
    public static String formatTimestamp2(long time) {
    	String dp = StringDecoder.decode(""); //$NON-NLS-1$
		DateFormat df = new SimpleDateFormat(dp);
		Date d = new java.util.Date(time);
		return df.format(d);
    }

	
	/**
	 * Returns the time computed by startOfDayMillis for the first day of the current month, rolled by the number of months specified.
	 * 
	 * @param numMonthsBack Number of months to roll the month field by.
	 * @param desiredEndOfMonthTimeStamp Passed on to startOfDayMillis.
	 * @return Time in milliseconds.
	 */
	public static long monthOffsetMillis(int numMonthsBack, boolean desiredEndOfMonthTimeStamp) {
		GregorianCalendar cal = new GregorianCalendar();
		long ret = startOfDayMillis(-(cal.get(Calendar.DAY_OF_MONTH)-1), desiredEndOfMonthTimeStamp);
		if (cal.get(Calendar.DAY_OF_MONTH) > 1)
			cal.setTimeInMillis(ret);
		cal.roll(Calendar.MONTH, numMonthsBack);
		return cal.getTimeInMillis();
	}
    
    /**
     * Returns a string array each of which represents a line in the string specified.
     * 
     * @param grandString - String that contains multiple lines. Lines are delimited by the end-of-line character.
     * @return - A string array where each of the elements in this array represents each line in the string specified.
     */
    public static String[] splitLines(String grandString) {
        List<String> v = new ArrayList<String>(20);
        LineNumberReader lnr = null;
        if (grandString == null)
            return new String[0];
        try {
            lnr = new LineNumberReader(new StringReader(grandString));
            String line = null;
            while ((line = lnr.readLine()) != null)
                v.add(line);
            lnr.close();
            lnr = null;
        } catch (IOException e) {
            // Keep the lines read so far
        }
        String[] returnArr = new String[v.size()];
        int i = 0;
        while (i < v.size()) {
            returnArr[i] = v.get(i++);
        }
        return returnArr;
    }
    
    /**
     * Parses the integer specified after skipping its leading zeros and spaces.
     * @param sIn String to be parsed.
     * @return The parsed value, or 0 if the string holds only zeros and spaces.
     */
    public static int parseLeadingZeroInt(String sIn) {
    	char[] ch = sIn.toCharArray();
    	int i = 0;
    	while (i < ch.length) {
    		if (ch[i] == '0' || ch[i] == ' ')
    			i++;
    		else
    			break;
    	}
    	if (i == ch.length)
    		return 0;
    	return Integer.parseInt(sIn.substring(i, sIn.length()));
    }
    
	/**
	 * Returns the date-time in short format in the time zone specified. Without a time zone, formatDateTime2 is used.
	 * @param time Time in milliseconds From Java epoch.
	 * @param timeZoneId
	 * @return
	 */
	public static String formatDateTimeInZone(long time, String timeZoneId) {
		if (timeZoneId == null || timeZoneId.isEmpty()) {
			return FileUtils.formatDateTime2(time);
		}
		TimeZone dstTimeZone = TimeZone.getTimeZone(timeZoneId);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		df.setTimeZone(dstTimeZone);
		Date d = new Date(time);
		return df.format(d);
	}
	
	/**
	 * Returns the plain text contained in the html specified.
	 * @param htmlDocument Content of the HTML document.
	 * @return Plain text version of the htmlDocument specified.
	 * @throws VelroniaException If the text of the document cannot be read.
	 */
	public static String htmlToPlainText(String htmlDocument) throws VelroniaException {
		JEditorPane jep = new JEditorPane();
		jep.setEditorKit(new HTMLEditorKit());
		jep.setText(htmlDocument);
		try {
			System.out.println(StringDecoder.decode("") + jep.getDocument().getLength()); //$NON-NLS-1$
			return jep.getDocument().getText(0, jep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(StringDecoder.decode(""), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Prompts the user for entering the password. If they click cancel, null is returned
	 * @param parent
	 * @param message Message to be displayed.
	 * @param title Title to be displayed
	 * @return The password entered or null if they cancelled.
	 */
	public static String promptPassword(Component parent, String message, String title) {
		final JLabel label = new JLabel(message);
		final JPasswordField pass = new JPasswordField();

		JOptionPane optionPane = new JOptionPane(new Object[] {label, pass}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = optionPane.createDialog(parent, title);

		dialog.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				// Give the password field the focus once the dialog is shown
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						pass.requestFocusInWindow();
					}
				});
			}
		});

		dialog.setVisible(true);
		Object result = optionPane.getValue();
		dialog.dispose();

		String password = null;
		if (result instanceof Integer && (Integer) result == JOptionPane.OK_OPTION) {
			char[] passwordChars = pass.getPassword();
			password = new String(passwordChars);
		}
		return password;
	}

	// Shifts the time specified forward or backward by a fixed offset
	public static long applyOffsetConstant(long dtm, boolean forBilling) {
		if (forBilling) {
			return dtm + 11078652;
		}
		return dtm - 11078652;
	}


	public static String replacePlaceholders(String templateString, Hashtable<String, String> overrides, String delimeter) {
		int i = 0;
		if ((i = templateString.indexOf(delimeter)) == -1) {
			return templateString;
		}
		int end = templateString.indexOf(delimeter, i+delimeter.length());
		if (end == -1) {
			return templateString;
		}
		String key = templateString.substring(i+delimeter.length(), end);
		String valueThatReplacessTheKey = overrides.get(key);
		if (valueThatReplacessTheKey == null) {
			return templateString;
		}
		templateString = replaceAll2(templateString, delimeter + key + delimeter, valueThatReplacessTheKey);
		return replacePlaceholders(templateString, overrides, delimeter);
		
	}

	/**
	 * Copy the range of bytes specified from one file to the other
	 * @param fileToCopyFrom Input file to copy from.
	 * @param fileToCopyTo Input file to copy to.
	 * @param startIndex Position to begin the copy.
	 * @param numBytesToCopy Number of bytes to copy. If 0 or less, the length of the source file is used.
	 * @throws IOException Thrown by file system conditions.
	 */
	public static void copyFileRange(File fileToCopyFrom, File fileToCopyTo, long startIndex, long numBytesToCopy) throws IOException {

			FileInputStream fis  = new FileInputStream(fileToCopyFrom);
			FileOutputStream fos = new FileOutputStream(fileToCopyTo);

			FileChannel source      = fis.getChannel();
			FileChannel destination = fos.getChannel();

	 	  
			if (numBytesToCopy <= 0) {
				numBytesToCopy = fileToCopyFrom.length();
			}
			long size = numBytesToCopy;
	      
			while (size > 0) {                // The channel may not transfer all the bytes asked for, so keep trying.
				long count = source.transferTo(startIndex, size, destination);
				if (count <= 0) {
					break;                    // Nothing left to read in the source
				}
				size = size - count;          // How many more to read,
				startIndex = startIndex + count;            // and where from.
			}

			source.close();
			destination.close();
			fis.close();
			fos.close(); // Close the original Streams   
		  }

	/**
	 * Returns a vector that represents the resultset specified.
	 * 
	 * @param rs Resultset to be converted to a vector.
	 * @param initialCapacityOfVector initial capacity of the vector. This helps in optimizing the allocation scheme.
	 * @param returnColumnNames When true, the first row represents column names.
	 * @return Vector representing the recordset's data, or null if the column count cannot be read.
	 * @throws SQLException
	 */
	public static Vector<String[]> resultSetToVector(ResultSet rs, int initialCapacityOfVector, boolean returnColumnNames) throws SQLException {
		if (rs == null) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
		}
	    
		int count = 0;
		try {
			count = rs.getMetaData().getColumnCount();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}	
		Vector<String[]> returnData = new Vector<String[]>(initialCapacityOfVector); // We will add this many records
		
		// Add column names as the first row, if asked for
		String[] row;
		if (returnColumnNames) {
			row = new String[count];
			for (int i = ONE; i <= count; i++) {
				row[i-1] = rs.getMetaData().getColumnName(i);
			}
			returnData.add(row);
		}
		
	    
		// Now add one row per record
		while (rs.next()) {
			row = new String[count];
			for (int i = ONE; i <= count; i++) {
				row[i-1] = rs.getString(i);
			}
			returnData.addElement(row);
		}
		return returnData;
	}
	
	/**
	 * 
	 * @param input
	 * @return new String(decodeBase64Url(input), StandardCharsets.UTF_8)
	 */
	public static String decodeUtf8(String input) {
		if (input == null) {
			return null;
		}
		return new String(decodeBase64Url(input.toCharArray()), StandardCharsets.UTF_8);
	}

	public static boolean isSmallInteger(String st) { 
		try {
			if (st == null) {
				return false;
			}
			if (st.length() > 10) {
				return false;
			}
			for (int i = 0; i < st.toCharArray().length; i++) {
				if (i == 0 && st.toCharArray()[i] == '-') {
					continue;
				}
				if (!Character.isDigit(st.toCharArray()[i])) {
					return false;
				}
			} 
			Integer.parseInt(st);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public static String decodeValue2(String encodedValue) throws VelroniaException {
		return FileCipher.decryptToken(encodedValue);
	}

    
	/**
	 * Returns the result of replacing HTML tags with either a space of a new line character.
	 * @param st String from which the HTML tags are to be removed.
	 * @param delimiterSpace If true, the HTML tags are replaced with space character. If not, they are replaced with a single space.
	 * @return A string with HTML tags removed and spaces in place where the HTML tags were.
	 */
	public static String toPlainText(String st, boolean delimiterSpace) {
		return stripTags(st, delimiterSpace, false);
	}
		
	
    /**
     * Returns the part of the string before the last occurrence of a fixed marker.
     * @param absolutePath String to be cut.
     * @return The part before the marker, the string itself if the marker is not found, or null if the string is null.
     */
	public static String substringBeforeLastMarker(String absolutePath) {
		if (absolutePath == null) {
			return null;
		}
		int i = absolutePath.lastIndexOf(StringDecoder.decode(""));
		if (i == -1) {
			return absolutePath;
		}
		return absolutePath.substring(ZERO, i);
	}
	
	/**
	 * @param msg string to identify the section from where this is is invoked. Give something descriptive.
	 */
	public static void printDiagnostics(String msg) {
		System.out.println(StringDecoder.decode("") + msg + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(StringDecoder.decode("") + FileUtils.getUsedMemoryMb()); //$NON-NLS-1$
		System.out.println(StringDecoder.decode("") + FileUtils.usedMemoryMb()); //$NON-NLS-1$
		System.out.println(StringDecoder.decode("") + FileUtils.getMaxMemoryMb()); //$NON-NLS-1$
	}
	
	/**
	 * Returns the elements specified in the string as a set.
	 * @param st String to be split into element and inserted into the set.
	 * @param delimiter Character to be used to separate one element from another.
	 * @return Set containing elements specified in the string
	 */
	public static Set<String> splitToSet(String st, String delimiter) {
		Set<String> set = new HashSet<String>(); 
		Tokenizer tokv = new Tokenizer(st, delimiter);
		for (int i = 0; i < tokv.countTokens(); i++) {
			set.add(tokv.tokenAt(i).trim());
		}
		return set;
	}
	
	/**
	 * Strips the HTML tags contained in the string.
	 * @param id String whose HTML tags are to be removed.
	 * @param delimiterSpace If true, the HTML tags are replaced with space character. If not, they are replaced with a single space.
	 * @param trailingCR When true, after the matching end tag is found a carriage return is added.
	 * @return  String whose HTML tags are removed and with their content is white space it is replaced by new line character
	 */
	public static String stripTags(String id, boolean delimiterSpace, boolean trailingCR) {
		char[] ca = id.toCharArray();

		StringBuffer sb = new StringBuffer(id.length());
		StringBuffer tagWaiting = new StringBuffer(10);
		boolean readMode = true;
		boolean tagMode = !readMode;
		boolean mode = readMode;
		boolean endTagFound = false;
		boolean openTagFound = false;
		if (delimiterSpace) {
			trailingCR = !delimiterSpace;
		}

		for (int i = 0; i < ca.length; i++) {
			switch (ca[i]) {
			case '<' :
				openTagFound = true;
				mode = tagMode;
				if (delimiterSpace) {
					tagWaiting.append(' ');
				}
				if (tagWaiting.length() > 0) {
					if (delimiterSpace) {
						sb.append(tagWaiting.toString());
					} else {
						sb.append(tagWaiting.toString().trim()).append(' ');
					}
					tagWaiting.setLength(0);
				}
				break;
			case '>' :
				mode = readMode;
				if (delimiterSpace) {
					tagWaiting.append(' ');
				}

				if (trailingCR && endTagFound) {
					sb.append("\r\n"); //$NON-NLS-1$
				}
				endTagFound = !readMode;
				openTagFound = false;

				break;
			default :
				if (openTagFound) {
					if (ca[i] == '/') {
						endTagFound = !tagMode;
					}
				}
				openTagFound = false;
				if (mode == readMode)
					tagWaiting.append(ca[i]);
				else if (mode == tagMode) {
					if (delimiterSpace)
						tagWaiting.append(' ');
				}
			}
		}
		if (delimiterSpace) {
			sb.append(tagWaiting.toString());
		} else {
			sb.append(tagWaiting.toString().trim()).append(' ');
		}
		
		if (delimiterSpace) {
			return sb.toString();
		}
		return sb.toString().trim();
	}
 	
 	/**
 	 * Pads the string specified with on the right 'paddingSymbol's until a total length of 'outputStringLength' is achieved.
 	 * @param st Input string that is to be padded. Null is treated as an empty string.
 	 * @param outputStringLength Total length of the output string.
 	 * @param paddingSymbol If the input string does not have enough characters, this character is used to pad.
 	 * @return Padded string until a total length of 'outputStringLength' is achieved. If 'st' happens to be null, a string with outputStringLength containing paddingSymbols is returned 
 	 */
 	public static String padRight(String st, int outputStringLength, char paddingSymbol) {
 		if (st == null) {
 			st = "";
 		}
 		if (st.length() >= outputStringLength) {
 			return st;
 		}
 		char[] retChars = new char[outputStringLength];
 		for (int i = 0; i < retChars.length; i++) {
 			if (i < st.length()) {
 				retChars[i]	= st.charAt(i);
 			} else {
 				retChars[i] = paddingSymbol;
 			}
 		}
 		return new String(retChars);
 	}
    
// These routines allow us to generate a random string with the characters: a-z, A-Z
 	public static String randomString(int size) {
 		if (size < 1)
 			return EMPTY;
 		char[] chars = new char[52];
 		StringBuffer random = new StringBuffer(size);
 		int count = 0;
 		for (char c = 'A'; c <= 'z'; c++) {
 			if (((c > 64) && (c < 91)) || (c > 96))
 				chars[count++] = c;
 		}
 		for (int i = 0; i < size; i++) {
 			random.append(chars[randomInRange(0, chars.length-1)]);
 		}
 		return random.toString();
 	}


 	public static String renderTemplate(String templateFileNameOrTemplateData, Hashtable<String, String> desiredTokenValueMap) {
 		StringWriter sw = new StringWriter(1024);
 		PrintWriter pw = new PrintWriter(sw, true);
 		FileUtils.copyFileReplacingTokens(pw, templateFileNameOrTemplateData, desiredTokenValueMap);
 		return sw.toString();
 	}

 	public static int parseIntOrDefault2(String int_, int defaultValue) {
 		if (int_ == null || int_.isEmpty()) {
 			return defaultValue;
 		} else {
 			try {
 				return Integer.parseInt(int_);
 			} catch (NumberFormatException e) {
 				return defaultValue;
 			}
 		}
 	}

	public static String getUsedMemoryMb() {
		return Runtime.getRuntime().totalMemory()/1024000L + StringDecoder.decode(""); //$NON-NLS-1$
	}
	public static final String	SYSTEM_PROPERTY		= System.getProperty( StringDecoder.decode("") );
	public static final long	BYTES_PER_KB		= 1024L;
	public static final long	MILLIS_PER_DAY		= 86400000L;
	public static final long	MILLIS_PER_HOUR		= 3600000L;
	public static final long	BYTES_PER_GB		= 1073741824L;
	public static final long	BYTES_PER_MB		= 1048576L;

	/**
	 * Posts the parameters as a form to the given URL and returns the response text.
	 *       
	 * @param inURL the URL to post to
	 * @param inParameters the form fields
	 * @param timeout read timeout; ignored when not positive
	 * @return the response, each line followed by a line break
	 * @throws IOException 
	 */
	public static String postForm( String inURL, Map<String, String> inParameters, int timeout ) throws IOException {

			
		URL url = new URL( inURL );

        URLConnection conn = url.openConnection();
        conn.setDoInput( true );
        conn.setDoOutput( true );
        conn.setUseCaches( false );
        conn.setDefaultUseCaches( false );

		//In milliseconds
        if (  timeout > 0 ) {
        	conn.setReadTimeout( timeout );
        }
        
        String propertyValue = System.getProperty( "", "" );
        if( propertyValue.length() > 0 ) {
        	conn.setRequestProperty( StringDecoder.decode(""), propertyValue );
        }
        
        OutputStreamWriter out = FileUtils.writeFormBody( conn, inParameters );
    
		StringBuffer sb = new StringBuffer();
		BufferedReader in = new BufferedReader( new InputStreamReader( conn.getInputStream() ));
		String s;
		while( ( s = in.readLine()) != null) {

			sb.append( s ).append( "\r\n" );
		}
		out.close();
		in.close();

		return sb.toString();
	}

	public static String removeChar3( String inString, char ch ) {

		if ( inString == null ) return null;
		
		StringBuffer sb = new StringBuffer();
		for( char c: inString.toCharArray()) {

			if ( c != ch ) {

				sb.append( c );
			}
		}
		return sb.toString();
	}

	public static String normalizeText( String text ) {

		return processString( text, false );
	}
	
	/**
	 * Convenience method to copy the contents of a file to a OutputStream.
	 * 
	 * @param file
	 * @param out
	 * @throws IOException
	 */
	public static long copyFile( File file, OutputStream out ) throws IOException {
		return copyFile( file, out, (SizeListener) null );
	}

	public static File showFileDialog( Component parent, String title, final String extension, boolean isSave, int defaultIndex ) {
		final String[] extensions;
		if ( extension != null && extension.trim().length() != 0 ) {
		
			extensions = new String[] { extension };
		} else {

			extensions = null;
		}
		return chooseFile( parent, title, extensions, isSave, defaultIndex );
	}

	public static byte[] serializeObject( boolean compressFlag, Object inObject ) throws IOException {

		ObjectOutputStream oout = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        GZIPOutputStream zout = null;
        if( compressFlag ) {
        	
         	zout = new GZIPOutputStream( data );
        	oout = new ObjectOutputStream( zout );
        } else {
        	
        	oout = new ObjectOutputStream( data );
        }
        oout.writeObject( inObject );
        oout.flush();
        if( compressFlag ) {

        	zout.finish();
        }
        data.close();

        return data.toByteArray();
	}

	private static int[] buildPrefixTable(byte p[]) {
		
		int prefix[] = new int[p.length];
		
		int j;
		int i;
		for(j = 0, i = 1; i < p.length;) {

			while (j > 0 && p[j] != p[i]) {

				j = prefix[j - 1];
			}
			if (p[j] == p[i]) {

				j++;
			}
			prefix[i++] = j;
		}

		return prefix;
	}
	public static String replaceOccurrence(String in, String find, String replace, boolean global, boolean ignoreCaseFlag) {
		
		int index;
		if( ignoreCaseFlag) {
			
			index = in.toLowerCase().indexOf( find.toLowerCase());
		} else {
			
			index = in.indexOf( find );
		}
		if ( index == -1 ) return in;
		
		String before = in.substring( 0, index );
		String after = in.substring( index + find.length());
		if( global ) {
		
			return before + replace + replaceOccurrence(after, find, replace, true, ignoreCaseFlag );
		}
		return before + replace + after;
	}
	
	public static String formatTime( int hour, int minute ) {
				
		if ( hour < 0 || hour > 24 ) return StringDecoder.decode("") + hour;
		if ( minute < 0 || minute > 59 ) return StringDecoder.decode("") + minute;

		String h = FileUtils.padLeft( "" + hour, 2, '0' );
		String m = FileUtils.padLeft( "" + minute, 2, '0' );
		
		String s;
		if ( hour < 13 ) {

			s = h + StringDecoder.decode("") + m + StringDecoder.decode("");
		} else {

			h = FileUtils.padLeft( "" + ( hour -12), 2, '0' );
			s = h + StringDecoder.decode("") + m + StringDecoder.decode("");
		}
		if ( s.startsWith( StringDecoder.decode("")) ) {
			
			return s = StringDecoder.decode("");
			
		} else if ( s.startsWith( StringDecoder.decode("")) ) {
			
			s = StringDecoder.decode("");
		}
		return s;
	}

	public static String joinList2( List<?> inList, String inSeparator ) {

		if ( inList == null ) return "";
		
		StringBuffer b = new StringBuffer();
		for( int index = 0; index < inList.size(); index++) {

			if ( index == 0 ) {
				b.append( inList.get( index).toString());
			} else {
				b.append( inSeparator).append( inList.get( index).toString());
			}
		}
		return b.toString();
	}
	
	public static InputStream toInputStream( String inString, String charSet ) {
		try {
			return new ByteArrayInputStream( inString.getBytes( charSet ));
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	public static String recodeString( String inString ) {

		byte[] array = inString.getBytes();
		array = FileUtils.reverseBytes( array );
		
		return new String( array );
	}

	public static int minOf(int a, int b, int c) {
		
		int mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;

	}

	/**
	 * Builds a name from the part of an e-mail address before the '@'. Digits and some symbols are
	 * dropped, separators become spaces and the result is title cased.
	 * 
	 * @param inEmailAddress
	 * @return
	 */
	public static String extractNameFromEmail(String inEmailAddress) {

		if ( inEmailAddress == null || inEmailAddress.trim().length() == 0 ) {
			
			return "";
		}
		
		int index = inEmailAddress.indexOf( '@' );
		if (  index == -1 ) {
			
			return inEmailAddress;
		}

		String s = inEmailAddress.substring( 0, index );
		
		char[] ca = s.toCharArray();
		StringBuffer sb = new StringBuffer( s.length());
		for( int i=0; i < s.length(); i++ ) {
		
			switch( ca[i]) {
			
				case '!' :
				case '\"' :
				case '%' :
				case '\'' :
				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
				case '8' :
				case '9' :
				case '<' :
				case '>' :
				case '^' :
				case '~' :
					
					// Dropped
					break;
					
				case ',' :
				case '-' :
				case '.' :
				case ':' :
				case ';' :
				case '_' :
					
					sb.append( ' ' );
					break;

				default :
					
					sb.append( ca[i] );
					break;
			}
		}
		
		return FileUtils.toTitleCase( sb.toString() );
	}
	
	/**
	 * Builds one line for every entry of a fixed list, marking the entry whose first two characters
	 * match the given value.
	 * 
	 * @param inMonth the value to mark. Null is allowed
	 */
	public static String buildMonthReport( String inMonth ) {
		
		StringBuffer reportBuffer = new StringBuffer();

		List<String> list = new ArrayList<String>();
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );
		list.add( StringDecoder.decode("") );

		if ( inMonth == null ) {
			inMonth = StringDecoder.decode("");
		}

		try {

			inMonth = FileUtils.padLeft( "" + FileUtils.parseIntStrict( inMonth ), 2, '0' );
		} catch ( VelroniaException e ) {
			
			LoggingFW.log( 30000, "", StringDecoder.decode("") + inMonth );
		}
		
		Iterator iterator = list.iterator();
		while( iterator.hasNext()) {
			
			String optionValue = (String)iterator.next();
			String selected = "";
			if( optionValue.substring( 0, TWO ).equalsIgnoreCase( inMonth )) {
				
				selected = StringDecoder.decode("");
			}
			reportBuffer.append( StringDecoder.decode("")).append( optionValue.substring( 0, TWO )).append( "" ).append( selected ).
			append( StringDecoder.decode("")).append( optionValue ).append( StringDecoder.decode("")).append( "\r\n" );
		}
		return reportBuffer.toString();
	}

	public static String lastToken( String inString ) {
		
		if ( inString == null ) return null;
		
		String[] sa = splitPath( inString );
		if ( sa == null ) return null; 
		if ( sa.length == 0 ) return "";
		
		return sa[ sa.length -1 ];
	}

	public static String formatDate( long inTime ) {
		
		try {

			DateFormat dateFormat;
			dateFormat = DateFormat.getDateInstance( DateFormat.SHORT );
			String s = dateFormat.format(  new Date( inTime ));

			return s;
		} catch ( Exception e ) {
			
			e.printStackTrace();
		}
		return "";
	}
	
	public static OutputStreamWriter writeFormBody( URLConnection inConnection, Map<String, String> inParameters ) throws IOException {
		
		inConnection.setRequestProperty("", StringDecoder.decode(""));
		  
		Set<String> set = inParameters.keySet();
		Iterator<String> iterator = set.iterator();
		StringBuffer data = new StringBuffer();

		while ( iterator.hasNext()) {
			
		    String key = (String)iterator.next();
		    String value = (String)inParameters.get( key );
		    if( data.length() > 0 ) {
		    	
		    	data.append( StringDecoder.decode(""));
		    }
		    data.append( URLEncoder.encode( key, "" )).append( StringDecoder.decode("")).append( URLEncoder.encode( value, "" ));
		}

		OutputStreamWriter out = new OutputStreamWriter( inConnection.getOutputStream());
		out.write( data.toString());
		out.flush();

		return out;
	}

	public static String replaceAll2( String inString, String inFind, String inReplace ) {
		return FileUtils.replaceTokens( inString, inFind, inReplace, true );
	}

	/**
	 * Removes all the text between the begin and end markers built from the given marker, markers
	 * included, or replaces it with spaces while keeping line breaks.
	 */
	public static String removeBetween( String inText, String inMarker, boolean inReplaceWithSpace ) {

		StringBuffer sb = new StringBuffer( inText.length());
		
		char[] ca = inText.toCharArray();
		
		String begin = StringDecoder.decode("") + inMarker + StringDecoder.decode("");
		String end = StringDecoder.decode("") + inMarker + StringDecoder.decode("");

		int i = RegexMatcher.findMarker( inText, begin );
		int j = RegexMatcher.findMarkerFrom( inText, end, i + begin.length());
		if ( i> 0 && j > 0 ) {
			
			if ( inReplaceWithSpace ) {
				
				for( int k = i; k < j + end.length(); k++) {
					
					if ( ca[ k ] > '\r'  ) {
						
						ca[ k ] = ' ';
					}
				}

				sb.append( ca );
				
			} else {
				
				sb.append( inText.substring( 0, i ));
				sb.append( inText.substring( j + end.length() , inText.length()));
			}
		} else {
			
			return inText;
		}	

		//Recursive
 		return FileUtils.removeBetween( sb.toString(), inMarker, inReplaceWithSpace );
	}
	
	/**
	 * Scans the input directory to collect the files that matches the criteria. Sub-directories are
	 * scanned as well.
	 * 
	 * @param inPath
	 * @param inFilter
	 * @param inFileAgeBegin
	 * @param inFileAgeEnd
	 * @param inCollector
	 * @return the size of the collector
	 */
	public static int collectFiles( File inPath, final FilenameFilter inFilter, long inFileAgeBegin, long inFileAgeEnd, List<File> inCollector ) {

		int count = 0;

		if ( inFilter == null ) return count;
		if ( inPath == null || ! inPath.exists()) {
			
			return count;
		}
		
		File[] files;
		if (( files = inPath.listFiles()) == null ) return count;

		for ( File file : files ) {

			if ( file.isFile() && inFilter.accept( file, file.getName())) {

				if ( isModifiedBetween( file, inFileAgeBegin, inFileAgeEnd )) {
					
					inCollector.add( file );
				}
			}

			if ( file.isDirectory()) {
				
				collectFiles( file, inFilter, inFileAgeBegin, inFileAgeEnd, inCollector );
			}
		}
		
		return inCollector.size();
	}

	public static void runInThread( final Component inParent, final boolean inFlag ) {

		Runnable worker = new Runnable() {
			
			public void run(){
				
				setWaitCursor( inParent, inFlag );
			}
		};
		
		Thread thread = new Thread( worker );
		thread.start();
	}
	
	public static String currentTimestamp() {
		
		return formatDateTime2( System.currentTimeMillis() );
	}

	public static String formatNumber( long inNumber ) {
		
		return java.text.NumberFormat.getInstance().format( inNumber );
	}

	public static int getTimeZoneOffset() {
		
		TimeZone tz = TimeZone.getDefault();
		
		return tz.getOffset( GregorianCalendar.getInstance( tz ).getTimeInMillis());
	}
	
	/**
	 * Returns the number of bytes that were read
	 * @param inStream
	 * @param inByteArray
	 */
	public static int readBytes( InputStream inStream, byte[] inByteArray ) {
		
		if ( inByteArray == null || inByteArray.length == 0 )return -1;
		
		BufferedInputStream bis = new BufferedInputStream( inStream );
		try {
			
			return  bis.read( inByteArray, 0, inByteArray.length );

		} catch (IOException e) {
			
			LoggingFW.log( 20000, "", StringDecoder.decode("") + e.getMessage());
		}
		
		return -1;
	}

	/**
	 * Creates a new string by combining the lines of a string, putting the separator between them. 
	 * 	  
	 * @param inString The string whose lines are to be joined
	 * @param inSeparator Use this separator to join the lines
	 * 
	 * @return String A new string whose lines have been joined
	 */
	public static String joinLines( String inString, String inSeparator ) {

		if ( inString == null || inString.length() ==0 ) return "";

		LineNumberReader reader = new LineNumberReader( new StringReader( inString ));

		StringBuffer joinedString = new StringBuffer( inString.length() );
		
		String strLine;
		while( true ) {
			
			try {
				if (( strLine = reader.readLine()) == null ) {
					
					return joinedString.toString();
				}

			} catch ( IOException e ) {
				
				return joinedString.toString();
			}
			
			
			if ( joinedString.length() > 0 && inSeparator != null && inSeparator.length() > 0  ) {
				
				joinedString.append( inSeparator );
			}
			
			joinedString.append( strLine );
		}
	}

	/**
	 * Converts an HTML text segment to plain text: the text between '<' and '>' is dropped and the
	 * line breaks are tidied up so that no more than three empty lines follow each other.
	 * 
	 * @param inString to convert
	 * @return the plain text version
	 */
	public static String htmlToText( String inString ) {

		if ( inString == null ) return "";

		// Drops the text before the marker, if found
		int index = RegexMatcher.findMarker(inString, StringDecoder.decode(""));
		if( index > 0 ) {

			inString = inString.substring( index );
		}

		StringBuffer buffer = new StringBuffer( inString.length());

		inString = inString.replaceAll( StringDecoder.decode(""), "");
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n\r\n" );
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n" );
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n");
		inString = inString.replaceAll( StringDecoder.decode(""), "\r\n");
		
		char[] ca = inString.toCharArray(); 
		int status = -1;
		int STARTED = 0;
		int ENDED = 1;
		for ( int k = 0; k < ca.length; k++ ) {
			
			switch( ca[ k ]) {
			
				case '<' :

					status = STARTED;
					break;
				case '>' :
					
					status = ENDED;
					break;
				default :
				
					if ( status == ENDED || status == -1 ) {
					
						buffer.append( ca[ k ]);
					}
					break;
			}
		}
		
		// Further replacements on the text without tags
		inString = buffer.toString();
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));
		inString = inString.replaceAll( StringDecoder.decode(""), StringDecoder.decode(""));

		LineNumberReader reader = new LineNumberReader( new StringReader( inString ));
		buffer.setLength( 0 );
		
		String strLine;
		int pageBreaksPending = 0;
		while( true ) {
			
			try {
				if (( strLine = reader.readLine()) == null ) {
					
					break;
				}

			} catch ( IOException e ) {
				
				return inString.replaceAll( StringDecoder.decode(""), "\r\n");
			}

			if ( strLine.trim().length() < 1 ) {

				if ( pageBreaksPending <= 2) {
				
					buffer.append( "\r\n" );
				}
				pageBreaksPending++;
				
			} else {
				
				pageBreaksPending = 0;	
				buffer.append( strLine ).append( "\r\n" );
			}
		}
		String previousLineSegment = buffer.toString();
		
		String nomalizedText = previousLineSegment.replaceAll( StringDecoder.decode(""), "\r\n");
			
		return nomalizedText;
	}
	
	// Manual checks of the helper methods; the early returns skip the later sections.
	public static void main(String[] args) {
		String xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}
		xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}
		xxx = StringDecoder.decode("");
		if( isValidHost(xxx, true) ){
			System.out.println( xxx + StringDecoder.decode("") );
		}else{
			System.out.println( xxx + StringDecoder.decode("") );
		}

		if( 1==1 ) return;
		
		System.out.println( System.currentTimeMillis() - startOfToday() );
		if( 1==1 ) return;

		long zzz = FileUtils.getLastModifiedTime( new File( StringDecoder.decode("") ) , (FilenameFilter) null, TWO );
		System.out.println( StringDecoder.decode("") + formatDateTime2( zzz ) );
		if( 1==1 ) return;

		xxx = StringDecoder.decode("");
		String[] xxxzzz = splitTokens( xxx );
		for (String string : xxxzzz) { System.out.println( string ); }
		
		
		xxx = StringDecoder.decode("");
		System.out.println( recodeString( xxx ) );
		if( !isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( !isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		if( isEnabled( xxx = StringDecoder.decode("") ) ){
			System.out.println( "" + xxx );
		}
		
		xxx = StringDecoder.decode("");
		System.out.println( xxx  );
		if( 1==1 ) return;
		
		
		System.out.println(unwrap(StringDecoder.decode(""), 0x10));
		if( 1==1 ) return;
		
		String source = StringDecoder.decode("");
		String converted = toPlainText( source, true  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode(""), true  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode(""), false  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		converted = toPlainText( source = StringDecoder.decode("") , false  );
		System.out.println( converted + StringDecoder.decode("") + source.length() + StringDecoder.decode("") + converted.length() );
		
		
		if( 1==1 ) return;

		System.out.println(	buildFileKey(new File(StringDecoder.decode("")), true, StringDecoder.decode("") ) );
		System.out.println(	buildFileKey(new File(StringDecoder.decode("")), true, StringDecoder.decode("") ) );
		
		
		
		try {
			System.out.println(unwrap(StringDecoder.decode(""), 0x08));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
			System.out.println( isUrlLike("") + StringDecoder.decode(""));
			System.out.println( isUrlLike(StringDecoder.decode("")) + StringDecoder.decode(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if( 1==1 ) return;

		source = StringDecoder.decode("");
		String target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );

		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );


		source = StringDecoder.decode("");
		target = StringDecoder.decode("");
		System.out.println( StringDecoder.decode("") );
		System.out.println( StringDecoder.decode("") + levenshteinDistance(source, target) );
		System.out.println( isSimilar( source, target, 85) ? StringDecoder.decode("") : StringDecoder.decode("") );
		
		
		if( 1==1 ) return;

		
		xxx = randomString2( 10 );
		System.out.println( xxx );
		
		if( 1==1 ) return;

		try {
			DataOutputStream dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( new File(StringDecoder.decode("")) ) ) );
			int x = writeFileList( new File(StringDecoder.decode("")), null , dos , true );
			System.out.println( StringDecoder.decode("") + x );
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String urlStr = StringDecoder.decode("");
		Notifier notifier = new Notifier( urlStr, StringDecoder.decode(""), true );
		for( int index = 0; index < notifier.count(); index++ ){
			System.out.println( StringDecoder.decode("") + index + StringDecoder.decode("") + notifier.get(index) + StringDecoder.decode("") + notifier.get(index).length() + StringDecoder.decode("") );
		}

		if( urlStr.length() > 0 ){
			return;
		}
		
		// Round trip: decoding the encoded value must give the input back
		String password = StringDecoder.decode("");
		if( decodePassword( encodePassword( password ) ).equals( password ) ){
			System.out.println( StringDecoder.decode("") );
		}else{
			System.out.println( StringDecoder.decode("") );
			System.out.println( password );
			System.out.println( decodePassword( encodePassword( password ) ) );
			System.out.println( encodePassword( password ) );
		}
		
		if( 1==1 ) return;
		
		System.out.println( generateKey() );
		for( int index = 0; index < 10; index++ ){
			String key = generateKey();
			if( !isValidKey( key ) ){
				System.out.println( StringDecoder.decode("") + key );
			}
		}
		
		System.out.println( StringDecoder.decode("") );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\'' ) );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\\' ) );
		System.out.println( escapeChar( StringDecoder.decode(""), '\'', '\\' ) );
		System.out.println( StringDecoder.decode("") + formatTime( 34.564242 ) );
		configureProxy( "", 8088, -1, null, null, null );
		
		try {
			String address = StringDecoder.decode("");
			String withProxy = getURLContent( address );
			System.out.println( withProxy );
			System.out.println( StringDecoder.decode("") );
			configureProxy( null, -1, -1, null, null, null );
			applySetting( StringDecoder.decode(""), "" );
			String withoutProxy = getURLContent( address );
			System.out.println( withoutProxy );
			if( withProxy.equals( withoutProxy ) ){
				System.out.println( StringDecoder.decode("") );
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		StringDecoder.decode("");
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		System.out.println( lookupValue( StringDecoder.decode("") ) + StringDecoder.decode("") );
		
		long size = directorySize( new File( StringDecoder.decode("") ) );
		System.out.println( StringDecoder.decode("") + formatBytes( size ) + StringDecoder.decode("") + size + StringDecoder.decode("") );
		
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			long copied = copyFile( new File( StringDecoder.decode("") ), stream );
			System.out.println( StringDecoder.decode("") + copied + StringDecoder.decode("") + stream.toByteArray().length );
			
			String entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			String empty = "";
			if( !processEntities( "", true ).equals( "" ) ){
				System.out.println( StringDecoder.decode("") + empty + StringDecoder.decode("") + processEntities( empty, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( empty, false ).equals( "" ) ){
				System.out.println( StringDecoder.decode("") + empty + StringDecoder.decode("") + processEntities( empty, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			entities = StringDecoder.decode("");
			if( !processEntities( entities, true ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, true ) + StringDecoder.decode("") );
			}
			if( !processEntities( entities, false ).equals( StringDecoder.decode("") ) ){
				System.out.println( StringDecoder.decode("") + entities + StringDecoder.decode("") + processEntities( entities, false ) + StringDecoder.decode("") );
			}
			
			System.out.println( StringDecoder.decode("") );
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
    public static final String STATIC_TEXT;
    public static final int NONE = 0;
    public static final String BLANK_TEXT = "";

    public static String[] getCipherSuites() {
        try {
            SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket s = (SSLSocket) sf.createSocket();
            String[] cs = s.getSupportedCipherSuites();
            return cs;
        } catch (IOException e) {
            LoggingFW.log(40000, "", unnamed.I.d("") + e.getMessage());

        }
        return null; // on error
    }

    /**
     * joins array element using the separator
     */
    public static String join(int i[], String delim) {
        StringBuffer sb = new StringBuffer(1024);

        if (i == null) {
            return "";
        }

        boolean first = true;
        for (int ii = 0; ii < i.length; ii++) {
            if (!first) {
                sb.append(delim);
            }
            sb.append(i[ii]);
            first = false;
        }

        return sb.toString();
    }

    /**
     * Serializes an object, and gzips it. The result is returned.
     *
     * @param object -
     *            is the object you wish to gzip and serialize
     * @return a byte array
     *
     * @throws IOException
     */
    public static byte[] toGzipBytes(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gz = null;
        ObjectOutputStream oos = null;
        gz = new GZIPOutputStream(bos);
        oos = new ObjectOutputStream(gz);
        oos.writeObject(object);
        oos.flush();
        gz.finish();
        bos.close();
        return bos.toByteArray();
    }

    public static String readAll(Reader r) {
        BufferedReader in = new BufferedReader(r);
        StringBuffer sb = new StringBuffer();
        try {
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void showMessage2(Component cmp, String msg) {

        JOptionPane.showMessageDialog(cmp, msg, "", JOptionPane.INFORMATION_MESSAGE);

    }

    public static int showOptionDialog(Component cmp, String title, String message, String[] buttons) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);

        JDialog dialog = pane.createDialog(cmp, title);
        dialog.setVisible(true);
        Object value = pane.getValue();
        if (value == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        for (int c = 0; c < buttons.length; c++) {
            if (value.equals(buttons[c])) {
                return c;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Concatenates <code>second</code> to <code>first</code>. If either
     * array is null, the other one is returned.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {

        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }

        byte[] concatbuf = new byte[first.length + second.length];
        System.arraycopy(first, 0, concatbuf, 0, first.length);
        System.arraycopy(second, 0, concatbuf, first.length, second.length);

        return concatbuf;
    }

    public static void configureProxy(String proxyHost, int proxyPort, int secondProxyPort, String proxyOption,
            final String proxyUser, final String proxyPassword) {

        if (proxyHost != null && proxyHost.length() > 0) {
            System.setProperty(unnamed.I.d(""), proxyHost);
            System.setProperty(unnamed.I.d(""), unnamed.I.d(""));
        } else {
            System.clearProperty(unnamed.I.d(""));
            System.clearProperty(unnamed.I.d(""));
        }

        if (proxyPort <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), "" + proxyPort);
        }

        if (proxyHost == null || proxyHost.length() <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), proxyHost);
        }

        if (secondProxyPort <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), "" + secondProxyPort);
        }

        if (proxyOption == null || proxyOption.length() <= 0) {
            System.clearProperty(unnamed.I.d(""));
        } else {
            System.setProperty(unnamed.I.d(""), proxyOption);
        }

        if (proxyUser != null && proxyPassword != null && proxyUser.length() > 0 && proxyPassword.length() > 0) {
            System.setProperty(unnamed.I.d(""), proxyUser);
            System.setProperty(unnamed.I.d(""), proxyPassword);

            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                }

            });

        }
    }

    /**
     * Returns reverse of the array
     */
    public static byte[] reverseBytes(byte[] list) {

        byte[] reverse = new byte[list.length];

        for (int c = 0, count = list.length - 1; count >= 0; c++, count--) {
            reverse[c] = list[count];
        }

        return reverse;
    }

    /**
     * Each item corresponds one file or a directory
     */
    public static List<FileItem> listFileItems(String pathname, FilenameFilter fnf, int subDirects,

    boolean recu) {

        List list = new ArrayList();

        File fl = new File(pathname);
        File[] listfiles = null;

        if (fnf == null) {
            listfiles = fl.listFiles();

        } else {
            listfiles = fl.listFiles(fnf);

        }

        for (int c = 0; c < listfiles.length; c++) {
            list.add(new FileItem(listfiles[c], subDirects, recu));
        }

        Collections.sort(list);
        return list;

    }

    public static String encodeEntities(String s, boolean alsoAscii) {

        int codePoint;
        StringBuffer sb = new StringBuffer(s.length());

        int len = s.length();
        for (int i = 0; i < len; i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);

            if (codePoint >= 'a' && codePoint <= 'z' || codePoint >= 'A' && codePoint <= 'Z'
                    || codePoint >= '0' && codePoint <= '9' || codePoint == ' ' || codePoint == '\t' || codePoint == '\r'
                    || codePoint == '\n' || codePoint == '\'' || codePoint == '"' || alsoAscii && codePoint < 128) {
                sb.append(s.charAt(i));
            } else {
                sb.append(unnamed.I.d("")).append(codePoint).append(unnamed.I.d(""));
            }
        }

        return sb.toString();

    }

    /**
     * Reads the stream line by line. The stream is not closed.
     * 
     * @param is -
     *            the stream to be processed
     * @param maxCharacters -
     *            maximum post-transcoded characters that should be read. If
     *            maxCharacters is <= 0, then no limit checks are performed.
     */
    public static String readLimited(InputStream is, long maxCharacters) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        try {
            String line = null;
            boolean firstLine = true;
            while ((line = in.readLine()) != null) {
                if (firstLine) {
                    sb.append(line);
                    firstLine = false;
                } else {
                    sb.append(separator);
                    sb.append(line);
                }
                if (maxCharacters > 0 && sb.length() > maxCharacters) {
                    break;
                }
            }
        } catch (IOException e) {
            LoggingFW.log(10000, "", unnamed.I.d("") + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Removes non-alphanumeric characters
     */
    public static String stripNonAlphanumeric(String s) {
        StringBuffer sb = new StringBuffer(512);
        char[] cc = s.toCharArray();

        for (int c = 0; c < s.length(); c++) {

            if (cc[c] >= '0' && cc[c] <= '9' || cc[c] >= 'a' && cc[c] <= 'z' || cc[c] >= 'A' && cc[c] <= 'Z') {
                sb.append(cc[c]);
            } else {
                sb.append("");
            }
        }
        return sb.toString();
    }

    /**
     * @param pathname
     * @return a byte array containing the file contents.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static byte[] readFileBytes(String pathname) throws IOException, FileNotFoundException {
        File f = new File(pathname);
        return readFileBytes(f);
    }

    public static String toTitleCase(String s) {

        if (s == null) {
            return "";
        }

        boolean nextTitleCase = true;
        char[] chaArray = s.toCharArray();
        StringBuffer sb = new StringBuffer(s.length());

        for (int c = 0; c < chaArray.length; c++) {

            if (nextTitleCase) {
                sb.append(Character.toUpperCase(chaArray[c]));
            } else {
                sb.append(Character.toLowerCase(chaArray[c]));
            }

            nextTitleCase = chaArray[c] < 'A' ? true : false;

        }

        return sb.toString();
    }

    public static String removeChar2(String s, char ch) {
        StringBuffer sb = new StringBuffer();
        char[] ca = s.toCharArray();
        for (int c = 0; c < ca.length; c++) {
            if (ca[c] != ch) {
                sb.append(ca[c]);
            }
        }
        return sb.toString();

    }

    public static boolean isSameHost(String name1, String name2) {
        try {
            InetAddress ip1 = InetAddress.getByName(name1);
            InetAddress ip2 = InetAddress.getByName(name2);
            return ip1.equals(ip2);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Dont show seconds and time zone
     */
    public static String formatDateTime3(long l) {
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            Date date = new Date(l);
            return df.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A value of 0 for either bound means that bound is not checked
     */
    public static boolean isModifiedBetween(File f, long since, long bet) {

        if (since == 0 && bet == 0) // Select all files
            return true;

        if (bet < since) { // Invalid range
            return false;
        }

        long lastModify = f.lastModified();

        if (since == 0 && lastModify < bet)
            return true; // Dont check beginning
        else if (bet == 0 && lastModify > since) // Dont check end
            return true;

        else if (since < lastModify && lastModify < bet)
            return true;
        else
            return false;
    }

    public static boolean isModifiedSince(File f, String since) {
        return writeText(f, since, null);
    }

    /**
     * Formats the date-time with a fixed pattern
     */
    public static String formatSimpleDate(long date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(unnamed.I.d(""));
            Date d = new Date(date);
            return sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String escapeText(String s) {
        String uescaped = soundex(s, 4);
        return uescaped;
    }

    public static String readInput(String msg, String defaultValue) {

        if (defaultValue.length() > 0) {
            System.out.print(msg + unnamed.I.d("") + defaultValue + unnamed.I.d(""));
        } else {
            System.out.print(msg + unnamed.I.d(""));
        }
        String strread = readConsoleLine();

        strread = strread.trim();
        if (strread.length() == 0) {
            strread = defaultValue;
        }
        return strread;
    }

    public static Object readSerializedObject(boolean gzip, String pathname) throws FileNotFoundException, IOException,
            ClassNotFoundException {
        InputStream in = new BufferedInputStream(new FileInputStream(pathname));
        GZIPInputStream gzIn = null;
        ObjectInputStream oos;

        if (gzip) {
            gzIn = new GZIPInputStream(in);
            oos = new ObjectInputStream(gzIn);
        } else {
            oos = new ObjectInputStream(in);
        }

        Object ret = null;
        try {
            ret = oos.readObject();

        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Invalid class etc.
            LoggingFW.log(40000, "", unnamed.I.d("") + pathname + unnamed.I.d("")
                    + t.getMessage());
        } finally {
            in.close();
        }
        return ret;
    }

    /**
     * Returns the date shifted by the raw offset of the default time zone,
     * formatted with a fixed pattern
     * 
     * @return a String representing local date
     */
    public static String formatLocalDate(long date) {

        date += TimeZone.getDefault().getRawOffset();

        SimpleDateFormat sdf = new SimpleDateFormat(unnamed.I.d(""));
        Date d = new Date(date);

        return sdf.format(d) + unnamed.I.d("");

    }

    /**
     * Removes HTML tags
     * 
     * @param unformatDoc -
     *            HTML document that needs to be normalized
     * @param retainSpaces
     * @param removeScript
     *            true removes script. false does not
     * @return normalized document
     */
    public static String normalizeText(String unformatDoc, boolean retainSpaces, boolean removeScript) {
        if (removeScript) {
            List ret = new ArrayList();
            RegexMatcher.findAll(unformatDoc, unnamed.I.d(""), ret);
            for (int counter = ret.size() - 1; counter >= 0; counter--) {
                RegexMatch rm = (RegexMatch) ret.get(counter);
                if (retainSpaces) {
                    unformatDoc = unformatDoc.substring(0, rm.start()) + padRight("", rm.end() - rm.start(), ' ')
                            + unformatDoc.substring(rm.end());
                } else {
                    unformatDoc = unformatDoc.substring(0, rm.start()) + unformatDoc.substring(rm.end());
                }
            }

            if (retainSpaces) {
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), unnamed.I.d(""), true);
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), unnamed.I.d(""), true);
            } else {
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), "", true);
                unformatDoc = replaceTokens(unformatDoc, unnamed.I.d(""), "", true);
            }

        }
        char[] chars = unformatDoc.toCharArray();
        StringBuffer sb = new StringBuffer(unformatDoc.length());

        int idle = 0, open = 1, dash = 2, content = 4, space = 5, dashed = 6, spaced = 7, closing = 8, other = 9;

        int state = content;
        StringBuffer tagName = new StringBuffer(10);
        for (int c = 0; c < chars.length; c++) {
            tagName.append(chars[c]);
            switch (chars[c]) {
            case '!':
                if (state == space) {
                    if (retainSpaces)
                        sb.append(' ');
                } else if (state == idle) {
                    state = dashed;
                } else {
                    state = other;
                }
                break;
            case '-':
                if (state == dashed) {
                    state = dash;
                } else if (state == dash) {
                    state = space;
                    if (retainSpaces) {
                        sb.append(unnamed.I.d(""));
                    }
                    tagName.setLength(0);
                } else if (state == space) {
                    if (retainSpaces)
                        sb.append(' ');
                    state = spaced;
                } else if (state == spaced) {
                    if (retainSpaces)
                        sb.append(' ');
                    state = closing;
                } else {
                    state = other;
                }
                break;
            case '<':
                if (state == space) {
                    if (retainSpaces)
                        sb.append(' '); // Some formatting was deleted
                } else {
                    state = idle;
                }
                break;
            case '>':
                if (state == space) {
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                } else if (state == closing) {
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                    tagName.setLength(0);
                    state = open;
                } else {
                    sb.append('>');
                    tagName.setLength(0);
                    state = open;
                }
                break;
            default:
                if (state == content) {
                    sb.append(chars[c]);
                } else if (state == spaced || state == closing) {
                    state = space;
                    if (retainSpaces) {
                        sb.append(' ');
                    }
                } else if (state == space) {
                    if (retainSpaces) {
                        if (chars[c] > '\r') { // Keep only control characters
                                               // up to carriage return
                            sb.append(' ');
                        } else {
                            sb.append(chars[c]);
                        }
                    }
                } else {
                    // This character indicates, that the tags are over
                    state = content;
                    sb.append(tagName);
                }
                tagName.setLength(0);
                break;
            }
        }

        if (removeScript) {
            return stripTags(sb.toString(), retainSpaces);
        }
        return sb.toString();
    }

	public static final int SELECT_DIRECTORIES = 2;

	public static final int SELECT_FILES = 1;

	public static final long SECOND_MILLIS = 1000L;

	/**
	 * Transposes character pairs
	 * 
	 * @param in
	 *            the input String
	 * @return the transposed String
	 */
	public static String transposeChars(String in) {
		char[][] dup = new char[][] {};
		char[] c = in.toCharArray();
		for (int i = 0; i < in.length(); i++) {
			for (int j = 0; j < dup.length; j++) {
				if (c[i] == dup[j][0]) {
					c[i] = dup[j][1];
					break;
				} else if (c[i] == dup[j][1]) {
					c[i] = dup[j][0];
					break;
				}
			}
		}
		return String.copyValueOf(c);
	}

	/**
	 * Converts a date into a compact format: year, month and day following each
	 * other in that order, month and day padded to two digits.
	 * 
	 * @param date
	 *            The date to convert
	 * @return String representing the <code>date</code> in the compact format.
	 */
	public static String toCompactDate(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return "" + cal.get(GregorianCalendar.YEAR) + padLeftWithZeros(cal.get(GregorianCalendar.MONTH) + 1, 2)
				+ padLeftWithZeros(cal.get(GregorianCalendar.DATE), 2);
	}

	/**
	 * Uses LEVENSHTEIN distance algorithm to determine whether two Strings are
	 * similar to the specified degree
	 * 
	 * @param s1
	 *            First String
	 * @param s2
	 *            Second String
	 * @param percentage
	 *            Degree of similarity
	 * @return Flag: True, if two strings are similar to the specified degree
	 */
	public static boolean isSimilar(String s1, String s2, int percentage) {
		if (s1 == null && s2 == null)
			return true;
		else if (s1 == null || s2 == null)
			return false;
		else {
			int maxLen = (s1.length() > s2.length() ? s1.length() : s2.length());

			/**
			 * NOTE: Because distance is expensive on CPU, we compute the distance only if
			 * the given strings are not pathologically large
			 */
			if (maxLen > 3000)
				return false;

			int distance = levenshteinDistance(s1, s2);
			if (distance > s1.length() || distance > s2.length())
				return false;

			// Percentage of similarity
			int pOfSimilarity = 100 - ((int) (distance * 100.0 / maxLen));
			return (pOfSimilarity > percentage);
		}
	}

	/**
	 * Removes a range from the specified <code>String</code>
	 * 
	 * @param in
	 *            The input String
	 * @param start
	 *            Zero-based beginning index to remove
	 * @param end
	 *            Zero-based non-inclusive index to remove
	 */
	public static String removeRange(String in, int start, int end) {
		StringBuffer sb = new StringBuffer();
		char[] cArray = in.toCharArray();
		for (int i = 0; i < cArray.length; i++) {
			if (i < start || i >= end) {
				sb.append(cArray[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Format a given date in a human readable format.
	 * 
	 * @param millis
	 *            Time in millis
	 * @return String represent the String value of the specified time
	 */
	public static String formatDateTime(long millis) {
		String dateFormatLong;
		SimpleDateFormat df;
		try {
			dateFormatLong = StringDecoder.decode("");
			df = new SimpleDateFormat(dateFormatLong);
			return df.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static int confirm(Component comp, String message, String title) {
		return JOptionPane.showConfirmDialog(comp, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	/**
	 * Returns true if the specified file is a Root
	 */
	public static boolean isRoot(File f) {
		if (f == null)
			return false;
		File rootDirs[] = File.listRoots();
		if (rootDirs == null)
			return false;
		for (int i = 0; i < rootDirs.length; i++)
			if (f.equals(rootDirs[i]))
				return true;
		return false;
	}

	/**
	 * Return the list of lines from the given file
	 */
	public static List<String> readLines(String fileName) throws IOException {
		return readLines(new File(fileName));
	}

	public static long copyFile(File f, OutputStream out, SizeListener listener) throws IOException {

		FileInputStream iStream = new FileInputStream(f);
		BufferedInputStream inStream = new BufferedInputStream(iStream);

		// while there are bytes to be read, copy them to output stream
		byte buffer[] = new byte[8192];
		int bytesRead = -1;
		long fileSizeCopied = 0;
		int count = 0;

		try {

			while ((bytesRead = inStream.read(buffer)) > 0) {
				fileSizeCopied += bytesRead;
				out.write(buffer, 0, bytesRead);

				// Stop after a read that did not fill the buffer
				if (bytesRead < 8192) {
					break;
				}
				if (count % 3000 == 0 && listener != null)
					listener.onSize(fileSizeCopied);

				count++;
			}
		} catch (IOException ioe) {
			LoggingFW.log(30000, StringDecoder.decode(""),
					new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath())
							.append(StringDecoder.decode("")).append(ioe.getMessage())
							.append(StringDecoder.decode("")).append(fileSizeCopied)
							.append(StringDecoder.decode("")).toString());
			throw ioe;

		} finally {
			inStream.close();
			iStream.close();
		}
		if (listener != null)
			listener.onSize(fileSizeCopied);
		return fileSizeCopied;
	}

	/**
	 * Encode the given string, URL style
	 * 
	 * @param s
	 *            the string to encode
	 * @return the encoded string, if successful; fails gracefully by returning the
	 *         original string
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Returns the first available file in the specified directory. When you need a
	 * file and don't care which one you get, you can use this method
	 * 
	 * @param parent
	 *            The parent folder
	 * @return First file found in <code>parent</code> file
	 */
	public static File findFirstFile(File parent) {
		if (parent.isFile()) {
			return parent;
		}

		File ret = null;
		if (parent.exists() && parent.isDirectory()) {
			File files[] = parent.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					ret = files[i];
					break;
				}
				if (files[i].isDirectory()) {
					File f = findFirstFile(files[i]);
					if (f != null) {
						ret = f;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Count the number of occurrences of a character
	 */
	public static int countChar(String s, char c) {
		if (s != null && !s.isEmpty()) {
			int count = 0;
			for (char cc : s.toCharArray()) {
				if (cc == c)
					count++;
			}
			return count;
		}
		return 0;
	}

	/**
	 * Read line from the console (STDIN)
	 * 
	 * @return the line read; in the event of error reading from STDIN, this method
	 *         returns null
	 */
	public static String readConsoleLine() {
		String response = null;
		/** Read user input */
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			response = in.readLine();
			if (response == EMPTY)
				response = EMPTY;
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return response;
	}

	/**
	 * Shift the character range '1' to 'z' up by one and reverse the String
	 * 
	 * @param in
	 *            The String to encode
	 */
	public static String shiftForward(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i = in.length() - 1; i >= 0; i--) {
			// 'Ð' is mapped onto '1'
			if (in.charAt(i) == 'Ð')
				sb.append('1');
			else if (in.charAt(i) >= '0' && in.charAt(i) <= 'z' && in.charAt(i) != '0')
				sb.append((char) (in.charAt(i) + 1));
			else
				sb.append(in.charAt(i));
		}
		return sb.toString();
	}

	/** Format the given time as a time stamp */
	public static String formatTimestamp(long millis) {
		String format = StringDecoder.decode("");
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/**
	 * Split the specified file or directory path into its elements.
	 * 
	 * @param target
	 *            File or directory path
	 * @return Array of path elements
	 */
	public static String[] splitPath(String target) {
		if (target == null)
			return null;

		// Replace \ with /
		target = target.replace('\\', '/');

		// Drop the first character if the path starts with the prefix
		if (target.startsWith(""))
			target = target.substring(1);

		return target.split(Matcher.quoteReplacement(""));
	}

	/**
	 * Shift the character range '2' to 'z' down by one and reverse the String
	 * 
	 * @param in
	 *            The String to decode
	 */
	public static String shiftBackward(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i = in.length() - 1; i >= 0; i--) {
			// '1' is mapped onto 'Ð'
			if (in.charAt(i) == '1')
				sb.append('Ð');
			else if (in.charAt(i) >= '0' && in.charAt(i) <= 'z' && in.charAt(i) != '0')
				sb.append((char) (in.charAt(i) - 1));
			else
				sb.append(in.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Describe the duration.
	 * 
	 * @param duration
	 *            The duration in milliseconds
	 */
	public static String describeDuration(long duration) {
		int hr = (int) (duration / HOUR_MILLIS);
		int min = (int) ((duration - (hr * HOUR_MILLIS)) / 60000L);

		// For anything over 24 hours, describe the duration in days
		if (hr > 24) {
			long days = hr / 24;
			if (days == 1) {
				return StringDecoder.decode("");
			} else {
				return days + StringDecoder.decode("");
			}
		} else if (hr > 1) {
			return hr + StringDecoder.decode("");
		} else if (hr == 1) {
			return StringDecoder.decode("");
		} else if (min > 1) {
			return min + StringDecoder.decode("");
		} else if (min == 1) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * Format a date stamp in a human readable format, without the time.
	 * 
	 * @param millis
	 *            Time to format in millis
	 */
	public static String formatShortDate(long millis) {
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Copy all the bytes from the specified input stream to the output stream
	 * 
	 * @param in
	 *            The input stream
	 * @param out
	 *            The output stream
	 * @return Total number of bytes copied
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, null);
	}

	/**
	 * Copy one directory to another
	 * 
	 * @param source
	 *            The source directory to copy contents from
	 * @param target
	 *            The target directory to copy contents to
	 */
	public static int copyTree(File source, File target, FileFilter filter, boolean overwrite) throws IOException {
		return copyDirectory(source, target, filter, overwrite, -1, false);
	}

	/**
	 * Find the substring within the specified string and return the string with
	 * its first occurrence removed
	 * 
	 * @param in
	 *            The string to search in
	 * @param substr
	 *            The substring to look for
	 * @param matchCase
	 *            Flag: Whether to respect case while searching
	 * @return the string without the substring, or null if it was not found
	 */
	public static String findSubstring(String in, String substr, boolean matchCase) {
		if (in == null || substr == null || substr.trim().isEmpty()) {
			return null;
		}

		int index = -1;
		if (!matchCase)
			index = in.toLowerCase().indexOf(substr.toLowerCase());
		else
			index = in.indexOf(substr);

		return (index == -1) ? null : removeRange(in, index, index + substr.length());
	}

	/**
	 * Encode a string, URL style
	 * 
	 * @param s
	 *            the string to encode
	 * @param charset
	 *            the character set to use for encoding. This should be the
	 *            character set for the original documents
	 * @return the encoded string in case of success; fails gracefully by returning
	 *         the original string
	 */
	public static String encodeUrlComponent(String s, String charset) {
		if (s == null)
			return EMPTY;
		String as = encodeEntities(s, false);
		if (charset != null) {
			try {
				return URLEncoder.encode(as, charset);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, EMPTY, e.getMessage());
			}
		}
		return as;
	}

	/**
	 * Format a date stamp in a human readable format, without the time.
	 * 
	 * @param millis
	 *            Time to format in millis
	 */
	public static String formatDateStamp(long millis) {
		String dateFormateShort;
		SimpleDateFormat df;
		try {
			dateFormateShort = StringDecoder.decode("");
			df = new SimpleDateFormat(dateFormateShort);
			return df.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Convert the binary representation as byte converted to Hex
	 * 
	 * @param in
	 *            The binary input
	 * @return the Hex string
	 */
	public static String toHex(byte[] in) {
		if (in == null || in.length == 0)
			return EMPTY;

		StringBuffer hex = new StringBuffer(in.length * 2);
		for (int i = 0; i < in.length; i++) {
			String h = Integer.toHexString(in[i] & 0xFF);
			if (h.length() == 1)
				hex.append("").append(h);
			else
				hex.append(h);
		}
		return hex.toString();
	}

	/**
	 * Prompt user to select one or more files or directories
	 * 
	 * @param component
	 *            reference to the parent component
	 * @param path
	 *            The initial folder (or directory) to start from
	 * @param extensions
	 *            Each entry holds the extension of the files to select from and
	 *            its description.
	 * @param option
	 *            Option for selection: 1 files, 2 directories, 3 both
	 * @return the selected files, or null if the dialog was not approved
	 */
	public static File[] chooseFiles(Component component, String path, String extensions[], int option) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		String[] extention;
		switch (option) {
		case 1:
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			extention = extensions;
			break;
		case 2:
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			extention = extensions;
			break;
		case 3:
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			// falls through
		default:
			extention = extensions;
			break;
		}
		if (extention != null)
			for (int i = 0; i < extensions.length; i++) {
				final StringTokenizer buffer0 = new StringTokenizer(extensions[i], "");
				final String ext = buffer0.nextToken();
				final String description = buffer0.nextToken();
				javax.swing.filechooser.FileFilter fileFilter = new javax.swing.filechooser.FileFilter() {
					private String extension = ext;
					private String description0 = description;

					@Override
					public boolean accept(File f) {
						if (f.isDirectory())
							return true;
						if (f.getName().endsWith(extension))
							return true;
						else
							return false;
					}

					@Override
					public String getDescription() {
						return description0;
					}
				};
				chooser.setFileFilter(fileFilter);
			}

		// Without a path, start from the last directory or a default one
		if (path == null || path.trim().length() == 0) {
			if (lastDirectory != null)
				path = lastDirectory;
			else
				path = System.getProperty(StringDecoder.decode(""));
		}

		if (path != null && path.trim().length() > 0)
			// else assume current directory
			chooser.setCurrentDirectory(new File(path));

		chooser.setMultiSelectionEnabled(true);
		boolean selection = (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION);

		if (selection == true) {

			lastDirectory = chooser.getSelectedFile().getPath();
			return chooser.getSelectedFiles();

		}
		return null;

	}

	public static void writeLines(List<String> lines, File file) throws IOException {
		if (file == null)
			return;

		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "");
		String lineBreak = LINE_BREAK;

		Iterator it;
		for (it = lines.iterator(); it.hasNext();) {
			String s = (String) it.next();
			osw.write(s);
			osw.write(lineBreak);
		}
		osw.close();
		fos.close();
	}

	/**
	 * Recursively list all the files found in the given folder and sub-folders
	 * 
	 * @param folder
	 *            The folder to start the list with.
	 * @param il
	 *            List of file name(s). If null, a list with an initial size of
	 *            1,000 is created.
	 * @return List of files, including the given folder itself
	 */
	public static Collection<String> listFilesRecursive(File folder, Collection<String> il) {
		if (il == null)
			il = new ArrayList<String>(1000);

		if (folder.isFile()) {
			il.add(folder.getPath());
			return il;
		}

		/** Add the parent */
		il.add(folder.getPath());
		File files[] = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File subfolder = files[i];
				listFilesRecursive(subfolder, il);
			}
			return il;
		} else {
			return il;
		}
	}

	/**
	 * Escape HTML characters for presentation.
	 */
	public static String escapeHtml(String source) {

		StringBuilder sb = new StringBuilder();
		boolean lastWhiteSpace = false;

		for (char c : source.toCharArray()) {
			/** Avoid unnecessary white spaces */
			if (c == ' ') {
				if (lastWhiteSpace) {
					sb.append(StringDecoder.decode(""));
					/** Alternate between a plain space and its replacement */
					lastWhiteSpace = false;
					continue;
				}
				lastWhiteSpace = true;
			} else {
				lastWhiteSpace = false;
			}
			switch (c) {
			case '&':
				sb.append(StringDecoder.decode(""));
				break;
			case '<':
				sb.append(StringDecoder.decode(""));
				break;
			case '>':
				sb.append(StringDecoder.decode(""));
				break;
			case '\n':
				sb.append(StringDecoder.decode(""));
				break;
			case '\t':
				sb.append(StringDecoder.decode(""));
				break;
			case '"':
				sb.append(StringDecoder.decode(""));
				break;
			default:
				sb.append(c);
				break;
			}
		}

		// Apply a final pattern replacement to the escaped text
		String escaped = sb.toString();
		String regex = StringDecoder.decode("");
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(escaped);
		escaped = matcher.replaceAll(StringDecoder.decode(""));

		return escaped;

	}
	
	public static File chooseFile(Component aWindow, String aStartDirectory, String[] aExtensions, boolean readOnLoad, int selMode){
		
		int dialogButtonType = readOnLoad ? JFileChooser.OPEN_DIALOG : JFileChooser.CUSTOM_DIALOG;
		JFileChooser aFC = new JFileChooser ();
		
		switch(dialogButtonType) {
		case JFileChooser.OPEN_DIALOG:
			aFC.setDialogType(JFileChooser.OPEN_DIALOG);
			aFC.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			break;
		case JFileChooser.CUSTOM_DIALOG:
			aFC.setDialogType(JFileChooser.SAVE_DIALOG);
			aFC.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			break;
		}
		
		switch(selMode) {
		case 1:
			aFC.setFileSelectionMode(JFileChooser.FILES_ONLY);
			break;
		case 2:
			aFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			break;
		case 3:
			aFC.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			break;
		}

		String aDesc, aExt;
		if (aExtensions != null){
			for (int i=0; i<aExtensions.length; i++){
				StringTokenizer st = new StringTokenizer(aExtensions[i], "");
				aExt = st.nextToken();
				aDesc = st.nextToken();
				final String ext = aExt;
				final String desc = aDesc;
				javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter (){
					public boolean accept(File pathname) {
						if (pathname.isDirectory()) return true;
						return pathname.getName().endsWith(ext);    
					}
					public String getDescription () {
						return desc;
					}
				};
				aFC.setFileFilter(filter);
			}
		}
		
		if (aStartDirectory == null || aStartDirectory.trim().length() == 0){
			if (lastDirectory != null){
				aStartDirectory = lastDirectory;
			}else {
				aStartDirectory = System.getProperty(StringDecoder.decode(""));
			};
		};
		
		if (aStartDirectory != null && aStartDirectory.trim().length()>0) aFC.setCurrentDirectory(new File(aStartDirectory));
		
		// Show open dialog; this method does not return until the dialog is closed
		if (aFC.showOpenDialog(aWindow) == JFileChooser.APPROVE_OPTION) {
			lastDirectory = aFC.getSelectedFile().getPath(); 
			return aFC.getSelectedFile();
		};
		
		return null;
	}
	
	public static String charCodesOf(String str) {
	    StringBuffer sb = new StringBuffer();
	    for (char c: str.toCharArray())
	        sb.append(StringDecoder.decode("")).append((int)c).append(StringDecoder.decode(""));
	    return sb.toString();
	}

	public static long startOfDay(long timestamp) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	public static boolean isEnabled(String strValue) {
		return isValidHost(strValue, false);
	}
	
	public static String currentTimestamp2() {
		return getDayOfWeekName(System.currentTimeMillis());
	}
	
	public static int parseIntOrDefault(String str, int defaultValue) {
		try {
			return parseIntStrict(str);
		} catch (VelroniaException e) {
			return defaultValue;
		}
	}
	
	public static String toHexString(int[] buffer) {
		StringBuffer sb = new StringBuffer(buffer.length);
		for (int i=0; i<buffer.length; i++) {
			sb.append(Integer.toHexString(buffer[i]));
		}
		return sb.toString();
	}
	
	public static String[] splitTokens(String str) {
		return tokenize2(str).toArray(new String[0]);
	}
	
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}
	
	public static String readString(InputStream is) {
		return readStreamToString2(is, -1L); 
	}
	
	// Keep reading until the requested range of the byte array is filled or EOF is reached; return count read
    // Returns 0 if EOF at start of read     
    public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
      int bytesRead;
      int totalRead = 0;
      if (len<0) throw new IllegalArgumentException(StringDecoder.decode("") + len);
      while(len>0) {
        bytesRead = in.read(buf, off + totalRead, len);
        if (-1 == bytesRead) break;
        totalRead += bytesRead;
        len -= bytesRead;
      }
      return totalRead;
    }

	
    public static String replaceTokens(String source, String tokenName, String tokenValue, boolean matchCase) {
    	return replaceOccurrence(source, tokenName, tokenValue, matchCase, false);
    }
    	
    public static String decodeValue(String src) throws VelroniaException{
    	return FileCipher.encryptToken(src);
    }
    
	public static boolean isValidToken(String token, long maxDrift) {
		
		if (token == null || token.length()<10) return false; // String is too short for it to be a valid challenge token
		int separatorIndex = token.indexOf('.');
		if (separatorIndex==-1) return false; // Token is missing the separator
		long currentTime = System.currentTimeMillis();
		long timeInToken = parseLongOrDefault(token, 0);
		if (Math.abs(timeInToken - System.currentTimeMillis()) > maxDrift) return false; // Invalid token, too old to be interesting or highly unlikely to be real 
		if ((currentTime + EMPTY).length() != separatorIndex) return false; // Length of system time  and the separator marker is out of sync
		String middle = token.substring(0, 11 + (currentTime + EMPTY).length());
		long pseudoHash = middle.hashCode() * 19L;
		String last = token.substring(middle.length());
		long lastAmount = parseLongOrDefault(last, 0);
		if ( lastAmount  != pseudoHash) return false;
		return true;
	}
	
	public static String freeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / 1024000L + StringDecoder.decode(""); 
	}
	
	public static long startOfToday() {
		GregorianCalendar cal = new GregorianCalendar(); 
		cal.set(Calendar.HOUR_OF_DAY, 0); 
		cal.set(Calendar.MINUTE, 0); 
		cal.set(Calendar.SECOND, 0); 
		cal.set(Calendar.MILLISECOND, 0); 
		return cal.getTimeInMillis();
	}
	
	public static byte[] downloadUrl(String url, StringBuffer contentType) throws VelroniaException {
		
		URL aUrl;
		try {
			aUrl = new URL(url);
			URLConnection urlConnection = aUrl.openConnection();
			// an optional request property taken from the system properties
			String requestValue = System.getProperty("", "");
			if (requestValue.length()>0) urlConnection.setRequestProperty(StringDecoder.decode(""), requestValue);
			if (contentType != null) contentType.append(urlConnection.getContentType() != null ? urlConnection.getContentType():EMPTY);
			InputStream inputStream = urlConnection.getInputStream();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte bufBytes[] = new byte[1024];
	        int read;
	        while((read = inputStream.read(bufBytes, 0, bufBytes.length)) != -1) {
	            outputStream.write(bufBytes, 0, read);
	        }
			
			return outputStream.toByteArray();
		}catch (FileNotFoundException e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}catch (UnknownHostException e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}catch (IOException e){
			throw new VelroniaException(e.getMessage());
		}
	}
	
	public static String substringAfter(char ch, String str) {
		if (str == null) return null;
		int index = str.indexOf(ch);
		if (index == -1) return str;
		return str.substring(index+1);
	}
	
	public static List<String> readLines(File file, boolean ignoreBlankLines) throws IOException {
		List<String> lines = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(fis, EMPTY));
		LineNumberReader lnr = new LineNumberReader(aBufferedReader);
		String nextLine = null;
		try {
			while ((nextLine = lnr.readLine()) != null) {
				if (nextLine.trim().startsWith(StringDecoder.decode(""))) continue;
				if (ignoreBlankLines && nextLine.trim().length() == 0) continue; // skip blank lines
				lines.add(nextLine);
			}
		}finally {
			lnr.close();
			fis.close();
		}
		return lines;
	}	
	
	
	public static String randomString2(int textLength) {
		if (textLength < 1) return EMPTY;
		char[] theseChars = new char[62];
		StringBuffer sb = new StringBuffer(textLength);
		int index = 0;
		for (char i=0x30; i <= 0x7A; i++) {
			if ((i>=0x3A && i<=0x40) || (i>=0x5B && i<=0x60)) continue;
			theseChars[index++] = i;
		}
		for (int i=0; i<textLength; i++) {
			index = randomInRange(0, theseChars.length - 1);
			sb.append(theseChars[index]);
		}
		return sb.toString();
	}
	
	public static String joinWithSeparator(String path, boolean preserveSeparator) {
		
		boolean startsWithSeparator = false;
		
		if (path == null) return path;
		if (path.startsWith(EMPTY) || path.startsWith(StringDecoder.decode(""))) startsWithSeparator = true;
		
		String[] tokens = splitPath(path);
		if (tokens == null) return null;
		if (tokens.length == 0) return EMPTY;
		
		String sep = preserveSeparator ? EMPTY : separator;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<tokens.length-1; i++) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(tokens[i]);
		}
		
		if (!startsWithSeparator) return sb.toString();
		else return sep + sb.toString();
	}
	
	public static String substituteVariables(String templateText, Hashtable<String, String> values){
		return replacePlaceholders(templateText, values, StringDecoder.decode(""));
	}

	public static byte[] readBytes(InputStream inputStream) {
		// this is dangerous for large files
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int c;
			while ((c = inputStream.read()) != -1) {
				bos.write(c);
			}
		} catch (IOException e) {
			LoggingFW.log(20000, EMPTY, StringDecoder.decode("") + e.getMessage(), e);
			return null;
		}
		return bos.toByteArray();
	}
	
	public static boolean copyFile(File src, File dest) {
		return copyFileLimited(src, dest, 1000);
	}

	public static String expandTemplate(Map<?, ?> hashtable, String template) {
		return mapToString(hashtable, template, true);
	}
	
    public static void copyFileToStream(File inputFile, OutputStream outputStream) throws IOException {
    	copyFileWithProgress(inputFile, outputStream, (ByteRangeListener)null);
    }
	
	public static List<String> tokenize2(String command) {

		StringTokenizer aToken = new StringTokenizer (command, StringDecoder.decode(""));
		List<String> tokens = new ArrayList<String>();

		String tempToken;
		while(aToken.hasMoreTokens()){
			tempToken = aToken.nextToken();
			if (tempToken.trim().length()>0) tokens.add(tempToken.trim());
		};
		return tokens;
	}

	
	public static int indexOfBytes(byte[] source, byte[] needle, int beginIndex) {
		// Created using an algorithm by Knuth, Morris and Pratt
		
		int lenSource = source.length;
		int lenTarget = needle.length;
		
		int[] pi = buildPrefixTable(needle);
		int m = beginIndex; // Start m
		int i = 0; // Start i
		
		while ( m < lenSource ) {
			while (i > 0 && needle[i] != source[m]) {
				i = pi[i-1];
			}
			if (needle[i] == source[m]) {
				i = i + 1;
			}
			if (i == lenTarget) {
				return m - lenTarget + 1;
			}
			m = m + 1;
		}
		
		return -1;
	}
	
	public static String formatDateOffset(int dayOffset) {
		
		GregorianCalendar gc = new GregorianCalendar();
		if (dayOffset != 0) gc.add(Calendar.DATE, dayOffset);
		return 
			gc.get(Calendar.YEAR) + 
			padLeftWithZeros(gc.get(Calendar.MONTH) + 1, 2) +
			padLeftWithZeros(gc.get(Calendar.DATE), 2);
	}
	
	public static String formatDateTime2(long timestamp) {
		try {
			java.text.DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			return df.format(new Date(timestamp));
		} catch (Exception e) {
			return EMPTY;
		}
	}

	
	public static boolean writeStreamToFile(File outputFile, InputStream inputStream) {
		BufferedOutputStream fos = null;
	    try {
	    	fos = new BufferedOutputStream( new FileOutputStream(outputFile));
    		byte bufBytes[] = new byte[1024];
	        int read;
	        while((read = inputStream.read(bufBytes, 0, bufBytes.length)) != -1) {
	            if(read == -1) break;
	            fos.write(bufBytes, 0, read);
	        }
	    }catch (Exception e) {
	    	LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
	    	return false;
	    }finally{
	    	try{
	    		if (fos != null) fos.close();
	    	}catch (IOException ioe) {
	    		// IGNORE
	    	}
	    }
	    return true;
	}
	
	public static String escapeBytes(byte[] encodedString, String separator) {
		StringBuffer sb = new StringBuffer(1024);
		if (encodedString == null) return EMPTY;
		boolean lastValueEmpty = true;
		for (int i=0; i<encodedString.length; i++) {
			if (!lastValueEmpty) sb.append (separator);
			if (encodedString[i] == 0x00) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x0A) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x0D) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else 
			if (encodedString[i] == 0x09) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == 0x08) { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] == ' ') { sb.append(StringDecoder.decode("")); lastValueEmpty = false;}
			else
			if (encodedString[i] >= '!' && encodedString[i] <= '~') { sb.append((char)encodedString[i]); lastValueEmpty = false;}
			else {
				sb.append(StringDecoder.decode("")).append((int)encodedString[i]).append(StringDecoder.decode(""));
				lastValueEmpty = false;
			}
		}
		return sb.toString();
	}
	
	public static String joinList(List<? extends Object> list, String separator) {
		if (list == null) return EMPTY;
		int valueCount = list.size();
		StringBuffer sb = new StringBuffer(valueCount * 20);
		String value;
		for (int i=0; i<valueCount; i++) {
			if (i == valueCount-1) {
				value = list.get(i).toString();
				sb.append(value);
			}else{
				value = list.get(i).toString();
				sb.append(value).append(separator);
			};
		};
		return sb.toString();	
	}
	
	public static String promptInput(Component aWindow, String label) {
		return JOptionPane.showInputDialog(
			aWindow,
			label,
			StringDecoder.decode(""),
		    JOptionPane.QUESTION_MESSAGE);
	}
	
	public static String unescapeHtml(String escaped) {
		String unescapedHTML = StringEscapeUtils.unescapeHtml(escaped);
		return unescapedHTML;
	}
	
	public static String collapseBlankLines(String src) {
		StringBuffer sb = new StringBuffer();
		boolean isPrevLineEmpty = false;
		if (src == null) return null;
		LineNumberReader lnr = new LineNumberReader(new StringReader(src));
		try {
			String line;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().isEmpty()) {
					if (!isPrevLineEmpty) {
						sb.append(LINE_SEPARATOR);
						isPrevLineEmpty = true;
					}
				}else{
					isPrevLineEmpty = false;
					sb.append(line).append(LINE_SEPARATOR);
				}
			}
		} catch (IOException e) {

		}
		return sb.toString().trim();
	}
	
	/**
	 * Center the window on its parent, or on the desktop when there is no parent
	 * @param window
	 * @param parent
	 */
	public static void centerOn(Container window, Container parent){
		
		if (parent != null){
			Dimension windowSize = window.getPreferredSize();
			Dimension parentSize = parent.getSize();
			Point p = parent.getLocationOnScreen();

			int x = p.x + (parentSize.width - windowSize.width) / 2;
			int y = p.y + (parentSize.height - windowSize.height) / 2;
			window.setLocation(x, y);
			
		}else{

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension windowSize = window.getSize();

			if (windowSize.height > screenSize.height) {
				windowSize.height = screenSize.height;
			}
			if (windowSize.width > screenSize.width) {
				windowSize.width = screenSize.width;
			}

			window.setLocation((screenSize.width - windowSize.width) / 2,
					(screenSize.height - windowSize.height) / 2);
		}
	}

	/**
	 * Opens the specified URL in browser.
	 * @param url the URL
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void openInBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}

	/**
	 * Writes the given bytes to the specified file.
	 * @param f the file
	 * @param bytes the bytes to write
	 * @return true or false
	 */
	public static boolean writeBytes(File f, byte[] bytes) {
		return writeBytesToFile(f, bytes, false);
	}

	/**
	 * Given two numbers [a, b] where a < b, this function returns a value x such that x >= a AND x =< b
	 * @param a a number
	 * @param b a number
	 * @return the value.
	 */
	public static int randomInRange(int a, int b) {
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		return (int) (Math.random() * (b - a + 1)) + a;
	}

	/**
	 * Returns true if the user said "yes".
	 * @param parent the parent window.
	 * @param message the message to be displayed.
	 * @return true or false
	 */
	public static boolean confirm(Component parent, String message) {
		if (JOptionPane.showConfirmDialog(parent, message, StringDecoder.decode(""), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) { return (true); }
		return false;
	}

	/**
	 * Splits into words.
	 * @param text the text.
	 * @param useBreakIterator
	 * @return list of words.
	 */
	public static List<String> splitWords(String text, boolean useBreakIterator) {
		List<String> l = new ArrayList<String>();
		if (text == null || text.isEmpty()) { return (l); }

		if (useBreakIterator) {

			BreakIterator iterator = BreakIterator.getWordInstance();
			iterator.setText(text);
			int start = iterator.first();
			for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
				// text.substring(start, end) is a word
				if (Character.isLetterOrDigit(text.charAt(start))) {
					l.add(text.substring(start, end));
				}
			}

		} else {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				if (Character.isLetterOrDigit(text.charAt(i))) {
					b.append(text.charAt(i));
				} else {
					if (b.length() > 0) {
						l.add(b.toString());
						b.setLength(0);
					}
				}
			}
			if (b.length() > 0) {
				l.add(b.toString()); // Last word
			}
		}

		return (l);
	}

	/**
	 * Returns the map in string form.
	 * @param m
	 * @param s an optional message. If specified, the output will have this text added to it.
	 */
	public static String mapToString(Map<?, ?> m, String s, boolean sort) {
		StringBuffer b = new StringBuffer();
		if (s == null) {
			b.append(StringDecoder.decode(""));
		} else {
			b.append(StringDecoder.decode("")).append(s).append(StringDecoder.decode(""));
		}
		List<String> keys = new ArrayList<String>();
		for (Iterator<?> iter = m.keySet().iterator(); iter.hasNext();) {
			keys.add(iter.next().toString());
		}

		if (sort) {
			Collections.sort(keys);
		}

		for (Iterator<?> iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Object obj = m.get(key);
			b.append(StringDecoder.decode("")).append(key.toString()).append(StringDecoder.decode("")).append(obj.toString()).append(StringDecoder.decode(""));
		}
		b.append(StringDecoder.decode(""));
		return (b.toString());
	}

	/**
	 * Formats a number with the given number of digits. E.g.<p>
	 * <pre>
	 * long a = 123;
	 * String s = FileUtils.formatWithDigits(a, 6 );
	 * s = 000123
	 * </pre>
	 * @param num the number that needs to be formatted into a string of digits.
	 * @param digits the number of digits desired.
	 * @return the formatted string.
	 */
	public static String formatWithDigits(long num, int digits) {
		NumberFormat j = NumberFormat.getInstance();
		j.setMinimumIntegerDigits(digits);
		j.setGroupingUsed(false);
		return (j.format(num));
	}

	/**
	 * Extracts the origin part (protocol, host and, if set, port) of the given URL.
	 * @param s the url.
	 * @return the origin path, or null if the URL cannot be parsed.
	 */
	public static String getOrigin(String s) {
		String result = null;
		try {
			URL tempUrl = new URL(s);
			int port = tempUrl.getPort();
			if (port <= 0) {
				result = tempUrl.getProtocol() + StringDecoder.decode("") + tempUrl.getHost();
			} else {
				result = tempUrl.getProtocol() + StringDecoder.decode("") + tempUrl.getHost() + StringDecoder.decode("") + port;
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + s + StringDecoder.decode("") + ex.getMessage());
		}
		return (result);
	}

	/**
	 * Builds time options for every 30 minutes of the day.
	 * @param selectedTime Selected time in HHmm form. Can be null.
	 * @return the time options
	 */
	public static String buildTimeOptions(String selectedTime) {
		StringBuffer result = new StringBuffer();
		int intervalInMinutes = 30;
		String selected = EMPTY;
		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < (60 / intervalInMinutes); j++) {
				String K = padLeft(i + "", 2, '0') + padLeft((intervalInMinutes * j) + "", 2, '0');
				String V = FileUtils.formatTime(i, intervalInMinutes * j);
				if (selectedTime != null) {
					if (K.equals(selectedTime)) {
						selected = StringDecoder.decode("");
					} else {
						selected = "";
					}
				} else {
					selected = "";
				}
				result.append(StringDecoder.decode("")).append(K).append(StringDecoder.decode("")).append(selected).append(StringDecoder.decode("")).append(V)
						.append(StringDecoder.decode("")).append("\r\n");
			}
		}
		return (result.toString());
	}

	/**
	 * Joins the non-null elements of the array, separated by the given separator.
	 * @param array the elements. Can be null.
	 * @param separator the separator.
	 * @return the joined string, or an empty string if the array is null.
	 */
	public static String joinArray(Object[] array, String separator) {
		StringBuffer b = new StringBuffer(1024);
		if (array == null) { return (""); }
		boolean first = true;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				if (!first) {
					b.append(separator);
				}
				b.append(array[i].toString());
				first = false;
			}
		}
		return (b.toString());
	}

	/**
	 * Copies the files from source to destination without a limit on the number of files.
	 * @param src path to the source directory.
	 * @param dest path to the destination directory.
	 * @param f the file filter.
	 * @param isrc true if the directories need to be copied recursively(sub directory)
	 * @return total no. of files copied.
	 * @throws IOException
	 */
	public static int copyFiles(File src, File dest, FileFilter f, boolean isrc) throws IOException {
		return (copyFilesFiltered(src, dest, f, isrc, -1));
	}

	/**
	 * Removes the part of the text matched by the pattern from the beginning of the text.
	 * @param pattern the pattern.
	 * @param text the text.
	 * @return the remaining text, or the text itself if nothing matched.
	 */
	public static String removeMatchedPrefix(String pattern, String text) {
		String match = PatternUtil.findMatch(text, pattern);
		if (match.length() == 0) { return (text); }
		return (text.substring(match.length()));
	}

	/**
	 * Extracts the string between the prefix and the postfix. Text before the prefix is ignored; if the prefix is never found, all text except
	 * postfix characters is returned.
	 * @param s String in format apple{computers}seattle
	 * @param prefix the opening character.
	 * @param postfix the closing character.
	 * @param trim if true the result is trimmed.
	 * @return computers
	 */
	public static String extractWithin(String s, char prefix, char postfix, boolean trim) {
		StringBuffer b = new StringBuffer();
		char[] arr = s.toCharArray();
		boolean seenprefix = false;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == prefix) {
				if (postfix == prefix && seenprefix) {
					break;
				}
				if (!seenprefix) {
					seenprefix = true;
					b = new StringBuffer();
				}
			} else if (arr[i] == postfix) {
				if (seenprefix) {
					break;
				}
			} else {
				b.append(arr[i]);
			}
		}
		if (trim) { return (b.toString().trim()); }
		return (b.toString());
	}

	/**
	 * Removes sections that start with "&lt;![" and end with "&gt;" from the text. When keepLayout is set, the removed characters are replaced
	 * by spaces, while line breaks and other control characters are kept.
	 * @param s the text.
	 * @param keepLayout true to keep the layout of the removed sections.
	 * @return the text without those sections.
	 */
	private static String stripBracketedSections(String s, boolean keepLayout) {
		final int TAG_OPEN = 0;
		final int TEXT = 4;
		final int SECTION = 5;
		final int DECLARATION = 6;
		final int OTHER = 9;

		char[] arr = s.toCharArray();
		StringBuffer b = new StringBuffer(s.length());
		// Characters read since the last decision on whether to keep them.
		StringBuffer pending = new StringBuffer(10);
		int state = TEXT;
		for (int i = 0; i < arr.length; i++) {
			pending.append(arr[i]);
			switch (arr[i]) {
			case '!':
				if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else if (state == TAG_OPEN) {
					state = DECLARATION;
				} else {
					state = OTHER;
				}
				break;

			case '<':
				if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else {
					state = TAG_OPEN;
				}
				break;

			case '>':
				if (state == SECTION) {
					state = TEXT;
					if (keepLayout) {
						b.append(' ');
					}
				} else if (state == TEXT) {
					b.append(pending);
					pending.setLength(0);
				}
				break;

			case '[':
				if (state == DECLARATION) {
					state = SECTION;
					if (keepLayout) {
						b.append(StringDecoder.decode(""));
					}
					pending.setLength(0);
				} else if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else {
					state = OTHER;
				}
				break;

			default:
				if (state == TEXT) {
					b.append(arr[i]);
				} else if (state == SECTION) {
					if (keepLayout) {
						if (arr[i] <= '\r') {
							b.append(arr[i]);
						} else {
							b.append(' ');
						}
					}
				} else {
					state = TEXT;
					b.append(pending);
				}
				pending.setLength(0);
				break;
			}
		}
		return (b.toString());
	}

	/**
	 * Generates unique list of words.
	 * @param s
	 * @return
	 */
	public static String uniqueWords(String s) {
		StringBuffer words = new StringBuffer(s.length());
		Tokenizer t = new Tokenizer(s, StringDecoder.decode(""));
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < t.countTokens(); i++) {
			String word = t.tokenAt(i);
			if (!set.contains(word.toLowerCase())) {
				set.add(word.toLowerCase());
				words.append(word).append(StringDecoder.decode(""));
			}
		}
		return (words.toString().trim());
	}

	/**
	 * Returns the date in the milliseconds. If the format of the date string provided is invalid, a 0 is returned.
	 * @param s. The string representing the date.
	 * @return the date.
	 */
	public static long parseDateToMillis(String s) {
		if (s == null) { return (0); }

		Date d = null;

		try {
			d = java.sql.Date.valueOf(s);
			return (d.getTime());
		} catch (Exception ex) {
			// not a JDBC date, try the next format
		}

		try {
			Timestamp t = Timestamp.valueOf(s);
			return (t.getTime());
		} catch (Exception ex) {
			// not a JDBC timestamp, try the patterns below
		}

		String continent = null;
		String divider = null;

		if (s.indexOf("") > 0) {
			continent = "";
			divider = s;

		} else if (s.indexOf("") > 0) {

			continent = "";
			divider = s;
		} else if (s.indexOf(StringDecoder.decode("")) > 0) {
			continent = StringDecoder.decode("");
			divider = s;

		} else {
			return (0);

		}

		String divisionConsistentTime = divider.toLowerCase().indexOf(StringDecoder.decode("")) > 0
				|| s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 ? StringDecoder.decode("") : "";

		ParsePosition position = new ParsePosition(0);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("" + continent + StringDecoder.decode("") + continent + StringDecoder.decode("") + divisionConsistentTime);
		simpleDateFormat.setLenient(true);
		d = simpleDateFormat.parse(s, position);
		if (d == null) {

			position = new ParsePosition(0);
			simpleDateFormat = new SimpleDateFormat(StringDecoder.decode("") + continent + "" + continent + StringDecoder.decode("") + divisionConsistentTime);
			simpleDateFormat.setLenient(true);
			d = simpleDateFormat.parse(s, position);

			if (d == null) {

				position = new ParsePosition(0);
				simpleDateFormat = new SimpleDateFormat("" + continent + StringDecoder.decode("") + continent + StringDecoder.decode(""));
				simpleDateFormat.setLenient(true);
				d = simpleDateFormat.parse(s, position);

				if (d == null) {

					position = new ParsePosition(0);
					simpleDateFormat = new SimpleDateFormat(StringDecoder.decode("") + continent + "" + continent + StringDecoder.decode(""));
					simpleDateFormat.setLenient(true);
					d = simpleDateFormat.parse(s, position);
				}
			}
		}

		if (d == null) { return (0); }
		return (d.getTime());
	}

	/**
	 * Returns the value of a system property, or an empty string if it is not set.
	 * @return the value of the property.
	 */
	public static String getSystemPropertyOrEmpty() {
		return (System.getProperty(StringDecoder.decode(""), ""));
	}

	/**
	 * Sleeps for the given time. An interruption ends the sleep silently.
	 * @param millis the time in milliseconds.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Copies the given text to the system clipboard.
	 * @param text the text.
	 * @return true if the clipboard was available, false otherwise.
	 */
	public static boolean copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clipboard != null) {
			clipboard.setContents(selection, new ClipboardOwner() {
				@Override
				public void lostOwnership(Clipboard c, Transferable contents) {}
			});
			return (true);
		}
		return (false);
	}

	/**
	 * Returns the name of the day of the week for the given time.
	 * @param millis the time in milliseconds.
	 * @return the name of the day, or an empty string.
	 */
	public static String getDayOfWeekName(long millis) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		int day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		if (day == 1) { return (StringDecoder.decode("")); }
		if (day == 2) { return (StringDecoder.decode("")); }
		if (day == 3) { return (StringDecoder.decode("")); }
		if (day == 4) { return (StringDecoder.decode("")); }
		if (day == 5) { return (StringDecoder.decode("")); }
		if (day == 6) { return (StringDecoder.decode("")); }
		if (day == 7) { return (StringDecoder.decode("")); }
		return ("");
	}

	/**
	 * Returns the list in string form, with no separator between the elements.
	 * @param list the list.
	 * @return the string.
	 */
	public static String listToString(List<?> list) {
		return joinList(list, "");
	}

	/**
	 * Returns a soundex code of the word.
	 * @param word the word for which the soundex code needs to be calculated.
	 * @param len the length of the code. By specifying a higher length, higher precision can be obtained.
	 * @return soundex of the word.
	 */
	public static String soundex(String word, int len) {

		char sndx[] = word.toUpperCase().toCharArray();
		char f = sndx[0];

		for (int i = 0; i < sndx.length; i++) {
			switch (sndx[i]) {

			case 'B':
			case 'F':
			case 'P':
			case 'V':
				sndx[i] = '1';
				break;

			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				sndx[i] = '2';
				break;

			case 'D':
			case 'T':
				sndx[i] = '3';
				break;

			case 'L':
				sndx[i] = '4';
				break;

			case 'M':
			case 'N':
				sndx[i] = '5';
				break;

			case 'R':
				sndx[i] = '6';
				break;

			default:
				sndx[i] = '0';
			}
		}

		StringBuffer encodedCode = new StringBuffer(10);
		encodedCode.append(f);
		char last = sndx[0];

		for (int i = 1; i < sndx.length; i++) {
			if (sndx[i] == '0') {
				continue;
			}

			// Skip the group if it is identical to the last group coded.
			// This is done to group together similar letters and/or
			// letters separated by vowels in the word.

			if (sndx[i] == last) {
				continue;
			}
			encodedCode.append(last = sndx[i]);
		}

		for (int i = encodedCode.length(); i < len; i++) {
			encodedCode.append('0');
		}
		return (encodedCode.toString().substring(0, len));
	}

	/**
	 * Prompt the user.
	 * @param parent the parent window.
	 * @param message the message that needs to be displayed.
	 * @param initialValue the initial value to be displayed as input
	 * @return the user's input. If user pressed cancel, null will be returned.
	 */
	public static String promptInput(Component parent, String message, String initialValue) {
		return JOptionPane.showInputDialog(parent, message, initialValue);

	}

	/**
	 * Returns true if the property is set.
	 * @return true or false
	 */
	public static boolean isPropertySet() {
		if (System.getProperty(StringDecoder.decode("")) == null) { return (false); }
		return (true);
	}

	/**
	 * Reads the contents of the text file line by line.
	 * @param file the file.
	 * @return the contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile(File file) throws FileNotFoundException, IOException {
		StringBuffer b = new StringBuffer(2048);
		Reader stream = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), Charset.forName(""));

		BufferedReader reader = new BufferedReader(stream);
		String s = null;
		while ((s = reader.readLine()) != null) {
			b.append(s).append(LINE_SEPARATOR);
		}
		stream.close();
		return (b.toString());
	}

	/**
	 * Reads the contents of the file. Please note that the file must be a text file. For binary files, this method will cause problems and return
	 * character.
	 * @param file the file.
	 * @param charset the name of the character set.
	 * @return the contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileWithCharset(File file, String charset) throws FileNotFoundException, IOException {
		StringBuffer b = new StringBuffer(2048);

		InputStreamReader stream = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), charset);

		LineNumberReader reader = new LineNumberReader(stream);
		String s = null;
		while ((s = reader.readLine()) != null) {
			b.append(s).append(LINE_SEPARATOR);
		}
		stream.close();
		return (b.toString());
	}

	/**
	 * Writes out the paths of the file and, for a directory, of its contents.
	 * @param file the file
	 * @param filter the filter. Can be null.
	 * @param out the stream
	 * @param includeDirectories true to write the directory path before its contents.
	 * @return number of paths written.
	 * @throws IOException in case of any IO error.
	 */
	public static int writeFileList(File file, FilenameFilter filter, DataOutputStream out, boolean includeDirectories) throws IOException {

		int count = 0;
		File files[] = null;
		if (file.isDirectory()) {
			if (includeDirectories) {
				count++;
				out.writeUTF(file.getPath());
			}

			if (filter == null) {
				files = file.listFiles();
			} else {
				files = file.listFiles(filter);
			}

			if (files != null) {
				count++;
				out.writeUTF(file.getPath());

				for (int i = 0; i < files.length; i++) {
					count += writeFileList(files[i], filter, out, includeDirectories);
				}
			}
		} else {
			count++;
			out.writeUTF(file.getPath());
		}
		return (count);
	}

	/**
	 * Format a double number.
	 * @param d the number
	 * @return the number as a string
	 */
	public static String formatDouble(double d) {

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		String pattern = StringDecoder.decode("");
		df.applyPattern(pattern);
		return (df.format(d));
	}

	public static String padLong(long num, int n) {
		return FileUtils.padLeftWithZeros((int) num, n);
	}

	public static String formatPercent(double percent) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format( percent / 100);
	}
	
	public static boolean appendToFile(File file, String msg)
	{
	    try
	    {
	    	// Open the file in append mode
	        FileWriter fstream = new FileWriter(file, true);
	        
	        BufferedWriter out = new BufferedWriter(fstream);
	        PrintWriter write = new PrintWriter(out);
	        write.write(msg);
	        write.flush();
	        
	        //Close the output stream
	        write.close();
	        fstream.close();
	    }
	    catch (IOException e) {
	    	LoggingFW.log(40000, "", e.getMessage());
	    	return false;
	    }	
	    
	    return true;
	}

	/**
	 * Parses a signed decimal integer from the start of the string. An
	 * optional leading minus sign is followed by digits; parsing stops at the
	 * first other character or when the length limit is reached.
	 * 
	 * @param s
	 *            a string representation of an integer.
	 * @exception VelroniaException
	 *                if the string is null or does not start with a parseable integer.
	 */
	public static int parseIntStrict(String s) throws VelroniaException 
	{
		if (s == null)
			throw new VelroniaException(StringDecoder.decode(""));

		final int MAX_LENGTH = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < s.length(); i++)
		{
			if (sb.length() == 0 && s.charAt(i) == '-')
				sb.append('-');
			else if (Character.isDigit(s.charAt(i)) && sb.length() < MAX_LENGTH)
				sb.append(s.charAt(i));
			else
				break;
		}
		
		int ret = 0;
        try {
        	ret = Integer.parseInt(sb.toString());
		} catch (NumberFormatException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + s + StringDecoder.decode(""), e);
		}
		return ret;
	}

	/**
	 * Returns the number of milliseconds since date given as the parameter
	 * 
	 * @param date
	 * @throws IllegalArgumentException if date is null
	 * @return the number of milliseconds since date given as the parameter
	 */
	public static long millisSince(java.util.Date date) throws IllegalArgumentException
	{
		java.util.Date today = new java.util.Date(System.currentTimeMillis());
		return dateDifference(today, date);
	}
	
	/**
	 * Returns the 1st token from specified String given a delimiter.
	 * 
	 * <p>
	 * If the str or the delimiter is null, then returns an empty String. If
	 * the str has no token, then the specified str is returned back as is.
	 * 
	 * @param str
	 * @param delim
	 * @return the first token of str
	 */
	public static String firstToken(String str, String delim) 
	{
		if (str == null || delim == null)
			return "";

		StringTokenizer st = new StringTokenizer(str, delim);
		if (st.hasMoreTokens())
			return st.nextToken();

		return str;
	}

	/**
	 * Removes the given number of characters from the end of the string.
	 * Returns an empty String if that number is negative or larger than the
	 * length of the string.
	 * @param fullString
	 * @param endIndex number of characters to remove from the end
	 * @return the shortened string, or null if fullString is null
	 */
	public static String removeSuffixLength(String fullString, int endIndex)
	{
		if (fullString == null) return null;
		if (endIndex > fullString.length())	return "";
		if (endIndex < 0) return "";
		return fullString.substring(0, fullString.length() - endIndex);
	}	
	
	/**
	 * @return a random ID: its length prefix, a random part and a part computed from it.
	 */
	public static String randomId()
	{
		int leftLen = randomInRange(10, 15);
		
		String left = FileUtils.randomString2(leftLen);
		
		String middle = FileUtils.computePermutation(left, StringDecoder.decode(""));
		String ret = String.valueOf(leftLen) + left + middle;
		return ret;
	}
	
    /**
     * Parses a signed long from the start of the string. An optional leading
     * minus sign is followed by digits; parsing stops at the first other
     * character or when the length limit is reached.
     * @param val
     * @return the parsed long value
     * @throws VelroniaException if the string is null or does not start with a parseable long
     */
    public static long parseLongStrict(String val) throws VelroniaException
    {
		if (val == null)
			throw new VelroniaException(StringDecoder.decode(""));

		final int MAX_LENGTH = StringDecoder.decode("").length();
		StringBuffer sb = new StringBuffer(20);
		for (int i = 0; i < val.length(); i++)
		{
			if (sb.length() == 0 && val.charAt(i) == '-')
				sb.append('-');
			else if (Character.isDigit(val.charAt(i)) && sb.length() < MAX_LENGTH)
				sb.append(val.charAt(i));
			else
				break;
		}
		
		long ret = 0;
        try {
        	ret = Long.parseLong(sb.toString());
		} catch (NumberFormatException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + val + StringDecoder.decode(""), e);
		}
		return ret;
    }	

    /**
     * Returns a formatted timestamp, or an empty String on error.
     * @param dateLong
     * @return the formatted timestamp
     */
    public static String formatTimestamp3(long dateLong)
    {
		try
		{
			//Convert long date to date string format
			Date date = new Date(dateLong);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
			return simpleDateFormat.format(date);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
    }
    
    /**
     * Converts all the backslashes in file path to a forward slash
     * @param in
     * @return Converts all the backslashes in file path to a forward slash
     */
    public static String toForwardSlashes(String in)
    {
    	if (in == null) return null;
    	
		StringBuffer sb = new StringBuffer(in.length());
		char c;
		for (int i = 0; i < in.length(); i++) {
			c = in.charAt(i);
			if (c == '\\') sb.append('/');
			else sb.append(in.charAt(i));
		}
		
		return sb.toString();	
    }

    /**
     * Removes every character that is not a letter or a digit
     * @param in input String
     * @return the letters and digits of the input, or an empty String for null or empty input
     */
    public static String stripNonAlphanumeric2(String in)
    {
    	if (in == null || in.length() == 0) return "";
    	
		StringBuffer sb = new StringBuffer(in.length());
		char c;
		for (int i = 0; i < in.length(); i++) 
		{
			c = in.charAt(i);
			
			if (!Character.isLetterOrDigit(c)) continue;
			sb.append(in.charAt(i));
		}
		
		return sb.toString();	
    }

	/**
	 * Reads the input stream and returns it as a string
	 * @param in
	 * @param sizeLimit limit on the number of bytes read; 0 or less for no limit
	 */
	public static String readStreamToString2(InputStream in, long sizeLimit)
	{
		// We would read the byte matrix
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;

		// Read data from the stream and write it to our byte buffer
		long count = 0;
		try {
			while ((c = in.read()) != -1) 
			{
				if (sizeLimit > 0 && count > sizeLimit) 
					break;
				
				count++;
				baos.write(c);
			}
		} catch (IOException e) 
		{
			// keep whatever was read before the error
			;
		}

		byte[] html_byte = baos.toByteArray();
		
		String html = null;
		try {
			html = new String(html_byte, "");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
		}
		return (html == null) ? "" : html;
	}
	
	/**
	 * Returns true if the class is available in the JVM
	 * @param className
	 * @return true if the class is available in the JVM
	 */
	public static boolean isClassAvailable(String className)
	{
		if (className == null || className.isEmpty())
			return false;
		
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) 
		{
			return false;
		} catch (Throwable th)
		{
			LoggingFW.log(40000, "", StringDecoder.decode("") + th.getClass().getName() + 
					StringDecoder.decode("") + className + 
					StringDecoder.decode(""));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true if n is a prime number. Values below 4 are treated as prime.
	 * @param num
	 * @return true if n is a prime number 
	 */
	public static boolean isPrime(int num)
	{
		// 2 or 3 is a prime number
		if (num < 4) return true;
		
		for (int i=2; i<num; i++)
		{
			if ((num % i) == 0)
				return false;
		}
		return true;
	}

	
	/**
	 * This method takes a string and salts it with random characters on both
	 * sides specified by <code>saltLength</code>
	 * 
	 * @param str
	 * @param saltLength
	 * @return
	 */
	public static String saltAndHash(String str, int saltLength)
	{

		char[] randomChars = new char[62];

		int index = 0;
		for (char ch = '0'; ch <= 'z'; ch++) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')
					|| (ch >= 'a' && ch <= 'z')) {
				randomChars[index++] = ch;
			}
		}

		StringBuffer hash = new StringBuffer(str.length() + (saltLength * 2));

		// Build the left salt...
		for (int i = 0; i < saltLength; i++) 
		{
			// A number between 0 and 61 indexes the array of characters.
			int rrr = FileUtils.randomInRange(0, 61);
			hash.append(randomChars[rrr]);
		}

		// append the 'str'
		hash.append(str);

		// build the right salt...
		for (int i = 0; i < saltLength; i++) 
		{
			// A number between 0 and 61 indexes the array of characters.
			int rrr = FileUtils.randomInRange(0, 61);
			hash.append(randomChars[rrr]);
		}

		return transposeChars(hash.toString());
	}

	/**
	 * 
	 * @param str
	 * @return
	 */
	public static String cleanString(String str) {
		return joinLines(str, "");
	}

	public static String substringBeforeChar(char token, String text)
	{
		if (text == null)
			return null;

		int index = text.indexOf(token);
		if (index == -1) return text;
		else return text.substring(0, index);
	}

	/**
	 * Converts a string (hex) to a byte array of length str.length()/2 
	 * @param hex
	 * @return
	 */
	public static byte[] hexToBytes(String hex)
	{
		byte [] val = new byte[hex.length()/2];
		for (int i = 0; i < hex.length(); i+=2)
		{
			int token = Integer.parseInt(hex.substring(i, i+2), 16);
			val[i/2] = (byte)token;
		}
		return val;
	}
	
	/**
	 * Pops up an error message dialog
	 * 
	 * @param parent
	 * @param str
	 */
	public static void showMessage(Component parent, String str) {
		int type = JOptionPane.ERROR_MESSAGE;
		JOptionPane.showMessageDialog(parent, str, StringDecoder.decode(""), type);
	}
	
	/**
	 * Looks up the file in each directory listed in an environment variable.
	 * 
	 * @param fileName
	 * @return the first existing file, or null if none is found or the variable is not set
	 */
	public static File findFileInEnvDirectories(String fileName)
	{
		String pathEnv = System.getenv(StringDecoder.decode(""));
		if (pathEnv == null || pathEnv.trim().length() == 0)
			return null;
		
		Tokenizer tokenizer = new Tokenizer(pathEnv, FileUtils.SYSTEM_PROPERTY_VALUE);
		for (int i=0; i < tokenizer.countTokens(); i++)
		{
			File file = new File(tokenizer.tokenAt(i), fileName);
			if (file.exists())
				return file;
		}
			
		return null;
	}
	
    /**
     * Returns a formatted date, or an empty String on error.
     * @param dateLong
     * @return the formatted date
     */
    public static String formatDate3(long dateLong)
    {
		try
		{
			//Convert long date to date string format
			Date date = new Date(dateLong);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
			return simpleDateFormat.format(date);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
    }    
	
	
	/**
	 * If for some reason you have stderr not redirected and you need to redirect it,
	 * then this method would do it for you.
	 * @param outStream
	 * @param errStream
	 */
	public static void redirectOutputStreams(String outStream, String errStream)
	{
		try {
			PrintStream consoleStream = new PrintStream(new FileOutputStream(outStream));
			System.setErr( new PrintStream(new FileOutputStream(errStream)) );
			System.setOut(consoleStream);
		} catch (IOException e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
			return;
		}
	}
	
	/**
	 * Internally the method creates a Tokenizer and then returns a List containing the trimmed Strings
	 * @param text
	 * @param delim
	 * @return
	 */
	public static List<String> splitTrimmed(String text, String delim)
	{
		List<String> ret = new ArrayList<String>();
		Tokenizer tokenizer = new Tokenizer(text, delim);
		for (int i=0; i<tokenizer.countTokens(); i++)
		{
			ret.add(tokenizer.tokenAt(i).trim());
		}
		
		return ret;
	}

	/**
	 * Returns current hours, minutes, seconds and milliseconds, joined by
	 * delim if one is given.
	 * 
	 * @return
	 */
	public static String buildTimeKey(String delim)
	{
		GregorianCalendar c = new GregorianCalendar();
		StringBuffer ret = new StringBuffer();
		
		if (delim == null || delim.length() == 0)
		{
			ret.insert(0, FileUtils.padLeftWithZeros(c.get(Calendar.HOUR), 2));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MINUTE), 2));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.SECOND), 2));
			ret.append(StringDecoder.decode(""));
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MILLISECOND), 3));
		} else
		{
			ret.insert(0, FileUtils.padLeftWithZeros(c.get(Calendar.HOUR), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MINUTE), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.SECOND), 2));
			ret.append(delim);
			ret.append(FileUtils.padLeftWithZeros(c.get(Calendar.MILLISECOND), 3));
		}
		return ret.toString();
	}
	
	/**
	 * Remove trailing white space from the input String
	 * @param input
	 * @return input with trailing white space removed
	 */
	public static String trimTrailingWhitespace(String input)
	{
		if (input == null) return null;
		
		int i = input.length() -1;
		while (i >= 0 && Character.isWhitespace(input.charAt(i))) i--;
		return input.substring(0, i+1);
	}
	
	/**
	 * Tries to parse a Long from an input
	 * @param input
	 * @return long as parsed from the input.
	 * @throws InvalidInputException if the input could not be parsed into a long
	 */
	public static long parseLongFromText(String input) throws InvalidInputException
	{
		if (input == null)
			throw new InvalidInputException(StringDecoder.decode(""));
		
		// Filter through the content...
		String filteredContent = RegexMatcher.extract(input, StringDecoder.decode(""));

		// Try parsing it into a long value...
		try {
			return Long.parseLong(filteredContent);
		} catch (NumberFormatException e)
		{
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Read input data from InputStream for the specified length and save it to magicFile
	 * @param magicFile
	 * @param length
	 * @param in
	 * @return true if the file is created, false otherwise.
	 */
	public static boolean writeStreamToFile(File magicFile, long length, InputStream in)
	{
		long reachedBytes = 0;
		BufferedOutputStream bout = null;
		try
		{
			bout = new BufferedOutputStream(new FileOutputStream(magicFile));

			int bytesRead;
			byte[] buff = new byte[8192];
			int requestBytes = (length >= buff.length) ? buff.length : (int) length;
			while (((bytesRead = in.read(buff, 0, requestBytes)) != -1))
			{
				reachedBytes += bytesRead;
				bout.write(buff, 0, bytesRead);

				if (reachedBytes >= length)
					break;

				if ((reachedBytes + requestBytes) > length)
				{
					requestBytes = (int) (length - reachedBytes);
				}
			}
		} catch (Exception e)
		{
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
			return false;
		} finally
		{
			try
			{
				if (bout != null)
					bout.close();
			} catch (IOException e)
			{
				;
			}
		}

		return true;		
	}
	
	/**
	 * Returns the directory size, recursively
	 * 
	 * @param path
	 *            the file or the directory
	 * @return size in bytes of the directory or the file
	 */
	public static long directorySize(File path)
	{
		if (!path.exists())
			return 0;

		if (path.isDirectory())
		{
			long sum = 0L;
			File[] fileList = path.listFiles();
			if (fileList == null)
				return 0L;

			for (int i = 0; i < fileList.length; i++)
			{
				// Recursive call if it's a directory
				if (fileList[i].isDirectory())
				{
					sum += directorySize(fileList[i]);
				} else
				{
					// Sum the file size in bytes
					sum += fileList[i].length();
				}
			}
			return sum;
		} else
		{
			return path.length();
		}
	}
	
	/**
	 * Returns file contents as a String, read without a length limit.
	 * 
	 * @param encoding
	 *            the encoding of the file
	 * @param file
	 *            The source file
	 * @return returns content of file as a String
	 */
	public static String readFileText(String encoding, File file)
	{
		return readCachedText(encoding, file, 0);
	}
	
	/**
	 * Returns a String that terminates just before the last token.
	 * @param content
	 * @return Returns a String that terminates just before the last token
	 */
	public static String dropLastToken(String content)
	{
		if (content == null)
			return null;
		
		String[] token = splitPath(content);
		if (token == null)
			return null;
		
		StringBuffer newPath = new StringBuffer();
		for (int i=0; i < token.length - 1; i++)
			newPath.append(token[i]).append("");
		
		return newPath.toString();
	}
	
	/**
	 * Checks with isEnabled the part of the line before the first
	 * essentialPrefix, or the whole line if it does not contain it.
	 * @param line
	 * @param essentialPrefix
	 * @return false for null or empty input, otherwise the result of isEnabled
	 */
	public static boolean isValidPrefix(String line, char essentialPrefix)
	{
		// Can't be null...
		if (line == null || line.length() == 0)
			return false;	
		
		// Finds the first occurrence
		int index = line.indexOf(essentialPrefix);
		if (index >=0)
		{
			String substring = line.substring(0, index);
			return isEnabled(substring);
		} 

		// If you did not find prefix, might as well try it...
		return isEnabled(line);
	}
}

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
}

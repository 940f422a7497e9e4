package com.velronia.commons.util;

import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.PatternMatcher;
import com.velronia.commons.util.regex.RegexHelper;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import unnamed.StringDecoder;

/**
 * General purpose string, date, number and file helpers.
 */
public class CommonUtil {

	public static final long BYTES_PER_GB     = 1024 * 1024 * 1024;
	public static final int TWO = 2;

	private static String lastDirectory = null; // Last directory picked in chooseFiles, used as the start directory of the next call.
	public static int     counter = 0;
	private static final String EMPTY = "";
	public static final int ONE = 1;
	public static final String 	SEPARATOR;
	public static final String DEFAULT_CHARSET;
	public static final long MILLIS_PER_HOUR = 3600000L;
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long BYTES_PER_KB = 1024L;
	public static final long BYTES_PER_MB = 1048576L;



	/**
	 * Checks if the given string holds a whole number that fits into a long. Only digits
	 * and a leading minus sign are accepted.
	 *
	 * @param s String to check
	 *
	 * @return True if the string is a long value, otherwise false
	 */
	public static boolean isLong(String s) {
		try {
			if ( s == null ) {
				return false;
			}
			if ( s.length() > StringDecoder.xorDecode("").length() ) {
				return false;
			}

			char[] ca = s.toCharArray();
			for ( int a = 0 ; a < ca.length ; a++ ) {
				if ( (a != 0 || ca[a] != '-') && !Character.isDigit(ca[a]) ) {
					return false;
				}
			}
			Long.parseLong(s);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}



	/**
	 * Replaces a fixed set of special characters in the given string. Null or empty strings are returned as they are.
	 */
	public static String escapeSpecialChars(String s) {
		if ( s != null && s.length() != 0 ) {
			return s.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
					.replaceAll("", StringDecoder.xorDecode(""));
		}
		return s;
	}



	/**
	 * Converts the given HTML into plain text. Tags are removed and runs of empty lines are shortened.
	 *
	 * @param html HTML to convert
	 *
	 * @return Plain text or empty string if null is passed
	 */
	public static String htmlToText(String html) {
		if ( html == null ) {
			return "";
		}

		int start = RegexHelper.indexOf(html, StringDecoder.xorDecode(""));
		if ( start > 0 ) {
			html = html.substring(start);
		}

		StringBuffer sb = new StringBuffer(html.length());
		html = html.replaceAll(StringDecoder.xorDecode(""), "")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), "\r\n")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), "\r\n")
				.replaceAll(StringDecoder.xorDecode(""), "\r\n");

		// -1: no tag seen yet, 0: inside a tag, 1: after the end of a tag
		int state = -1;
		char[] ca = html.toCharArray();
		for ( int a = 0 ; a < ca.length ; a++ ) {
			switch ( ca[a] ) {
				case '<':
					state = 0;
					break;
				case '>':
					state = 1;
					break;
				default:
					if ( state == 1 || state == -1 ) {
						sb.append(ca[a]);
					}
					break;
			}
		}

		html = sb.toString().replaceAll(StringDecoder.xorDecode(""), " ")
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))
				.replaceAll(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		// Keep at most three empty lines in a row
		LineNumberReader reader = new LineNumberReader(new StringReader(html));
		sb.setLength(0);
		int emptyLines = 0;
		try {
			String line;
			while ( (line = reader.readLine()) != null ) {
				if ( line.trim().length() > 0 ) {
					emptyLines = 0;
					sb.append(line).append("\r\n");
					continue;
				}
				if ( emptyLines <= 2 ) {
					sb.append("\r\n");
				}
				emptyLines++;
			}
			html = sb.toString();
		}
		catch (IOException e) {
			// Reading from a StringReader; the unshortened text is used
		}
		return html.replaceAll(StringDecoder.xorDecode(""), "\r\n");
	}



	/**
	 * Returns the start of the day that is the given number of days away from today, in milliseconds.
	 */
	public static long startOfDayMillis(int numOfDaysFromToday) {
		return dayStartMillis(numOfDaysFromToday, false);
	}



	/**
	 * Downloads the contents of the given URL and returns as a byte array.
	 *
	 * @param url Location of the file to be read from
	 * @param contentType			If this is passed, content-type header in the returned value will be copied. Ignored if null is passed.
	 *
	 * @return byte array
	 *
	 * @throws VelroniaException
	 */
	public static byte[] downloadUrl(String url, StringBuffer contentType) throws VelroniaException {
		try {

			URL urlObj = new URL(url);
			URLConnection urlConnection = urlObj.openConnection();

			// set user-agent if exists
			String userAgent = System.getProperty("", "");
			if ( userAgent.length() > 0 ) {
				urlConnection.setRequestProperty(StringDecoder.xorDecode(""), userAgent);
			}
			if ( contentType != null ) {
				contentType.append((urlConnection.getContentType() == null) ? "" : urlConnection.getContentType());
			}


			InputStream   in = urlConnection.getInputStream();

			// Transfer bytes from in to out
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			int len;
			byte[] buf = new byte[1024];
			while ((len = in.read(buf, 0, buf.length)) != -1){
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		}
		catch (FileNotFoundException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		catch (UnknownHostException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}




	/**
	 * Removes duplicate words from the given string. It uses space as the delimiter and compares
	 * the words without regard to case.
	 *
	 * @param words List of words
	 *
	 * @return List of words that have no duplicates or zero length if empty string passed
	 */
	public static String removeDuplicateWords(String words) {
		StringBuffer sb = new StringBuffer(words.length());
		DelimitedFields df = new DelimitedFields(words, " ");
		String t = null;
		Set<String> s = new HashSet<String>();

		for ( int a = 0 ; a < df.getCount() ; a++ ) {
			t = df.getField(a);
			if ( !s.contains( t.toLowerCase() ) ) {
				s.add( t.toLowerCase() );
				sb.append(t).append(" ");
			}
		}
		return sb.toString().trim();
	}



	public static void copyFileToStream(File src, OutputStream out) throws IOException {
		copyFile(src, out, (DownloadStatusListener) null);
	}



	/**
	 * Formats the given time with a fixed date pattern.
	 */
	public static String formatDate5(long date) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));
			return sdf.format(new Date(date));
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}



	/**
	 * Returns the value of a system property, or empty if it is not set.
	 */
	public static String getSystemPropertyValue() {
		return System.getProperty(StringDecoder.xorDecode(""), "");
	}



	/**
	 * Returns the crc32 value of the given file
	 *
	 * @param filePath Path to the file to compute crc
	 * @return crc32 value, or zero if the file cannot be read
	 */
	public static long getFileCrc(String filePath) {
		long crc32 = 0;

		try {
			byte[]	b = fileBytes(filePath);
			CRC32 crc = new CRC32();
			crc.update(b);
			crc32 = crc.getValue();
		} catch (IOException e) {
			// Unreadable file: zero is returned
		}
		return crc32;
	}



	/**
	 * Adds one year to the given date in milliseconds. The current time is used if the date is not positive.
	 */
	public static long addOneYear(long fromDate) {
		Calendar c = GregorianCalendar.getInstance();
		if ( fromDate > 0 ) {
			c.setTimeInMillis(fromDate);
		}
		c.add(Calendar.YEAR, 1);
		return c.getTimeInMillis();
	}



	/**
	 * Copies src file to dst file.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		copyFile(src, dst, src.length());
	}



	/**
	 * Parses the given date string and returns it in milliseconds, or defaultVal if it cannot be parsed.
	 */
	public static long parseDateMillis(String date, long defaultVal) {
		SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.xorDecode(""));

		try {
			Date d = sdf.parse(date);
			return d.getTime();
		}
		catch (ParseException e) {
			return defaultVal;
		}
	}



	/**
	 * Splits the given line into a list. It trims leading and trailing spaces.
	 */
	public static List<String> splitWords(String filesLine) {
		return CommonUtil.splitAndTrim(filesLine, StringDecoder.xorDecode(""));
	}



	/**
	 * Returns the last element of the given path, empty if the path has no elements or null if it cannot be split.
	 */
	public static String getLastPathElement(String path) {
		if ( path == null ) {
			return null;
		}

		String[] parts = splitPath(path);
		if ( parts == null ) {
			return null;
		}
		if ( parts.length == 0 ) {
			return "";
		}
		return parts[parts.length - 1];
	}



	/**
	 * Removes HTML comments from the given text. Other tags and text are kept.
	 *
	 * @param html				Text to process
	 * @param keepSpacing		If true, removed characters are replaced with spaces (line breaks inside comments are kept)
	 * @param removeMatches	If true, parts matching a fixed pattern are removed first and the result is post-processed
	 *
	 * @return Text without comments
	 */
	public static String stripHtmlComments(String html, boolean keepSpacing, boolean removeMatches) {
		if ( removeMatches ) {
			List list = new ArrayList();
			RegexHelper.findAll(html, StringDecoder.xorDecode(""), list);

			// Go backwards so that earlier positions stay valid
			for ( int a = list.size() - 1 ; a >= 0 ; a-- ) {
				PatternMatcher m = (PatternMatcher) list.get(a);
				if ( keepSpacing ) {
					html = new StringBuilder(String.valueOf(html.substring(0, m.getStart())))
							.append(padRight("", m.getEnd() - m.getStart(), ' '))
							.append(html.substring(m.getEnd())).toString();
				}
				else {
					html = new StringBuilder(String.valueOf(html.substring(0, m.getStart())))
							.append(html.substring(m.getEnd())).toString();
				}
			}

			if ( keepSpacing ) {
				html = replaceAll2(replaceAll2(html, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true),
						StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), true);
			}
			else {
				html = replaceAll2(replaceAll2(html, StringDecoder.xorDecode(""), "", true),
						StringDecoder.xorDecode(""), "", true);
			}
		}

		char[] ca = html.toCharArray();
		StringBuffer sb = new StringBuffer(html.length());
		StringBuffer pending = new StringBuffer(10);   // Characters held back until it is known whether a comment starts

		int TAG_START     = 0;   // after '<'
		int TAG_END       = 1;   // after '>'
		int COMMENT_DASH  = 2;   // after "<!-"
		int TEXT          = 4;
		int IN_COMMENT    = 5;
		int BANG          = 6;   // after "<!"
		int END_DASH      = 7;   // after '-' inside a comment
		int END_DASH_DASH = 8;   // after "--" inside a comment
		int OTHER         = 9;

		int state = TEXT;
		for ( int a = 0 ; a < ca.length ; a++ ) {
			pending.append(ca[a]);
			switch ( ca[a] ) {
				case '!':
					if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else if ( state == TAG_START ) {
						state = BANG;
					}
					else {
						state = OTHER;
					}
					break;
				case '-':
					if ( state == BANG ) {
						state = COMMENT_DASH;
					}
					else if ( state == COMMENT_DASH ) {
						state = IN_COMMENT;
						if ( keepSpacing ) {
							sb.append(StringDecoder.xorDecode(""));
						}
						pending.setLength(0);
					}
					else if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
						state = END_DASH;
					}
					else if ( state == END_DASH ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
						state = END_DASH_DASH;
					}
					else {
						state = OTHER;
					}
					break;
				case '<':
					if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else {
						state = TAG_START;
					}
					break;
				case '>':
					if ( state != IN_COMMENT ) {
						if ( state == END_DASH_DASH ) {
							if ( keepSpacing ) {
								sb.append(' ');
							}
							pending.setLength(0);
						}
						else {
							sb.append('>');
							pending.setLength(0);
						}
						state = TAG_END;
					}
					else if ( keepSpacing ) {
						sb.append(' ');
					}
					break;
				default:
					if ( state == TEXT ) {
						sb.append(ca[a]);
					}
					else if ( state == END_DASH || state == END_DASH_DASH ) {
						state = IN_COMMENT;
						if ( keepSpacing ) {
							sb.append(' ');
						}
					}
					else if ( state == IN_COMMENT ) {
						if ( keepSpacing ) {
							if ( ca[a] <= '\r' ) {
								sb.append(ca[a]);
							}
							else {
								sb.append(' ');
							}
						}
					}
					else {
						state = TEXT;
						sb.append(pending);
					}
					pending.setLength(0);
					break;
			}
		}

		// Characters still held back at the end are not part of a comment
		if ( state == TAG_START || state == BANG || state == COMMENT_DASH || state == OTHER ) {
			sb.append(pending);
		}

		if ( removeMatches ) {
			return htmlToTextCore(sb.toString(), keepSpacing);
		}
		return sb.toString();
	}



	/**
	 * Checks for the presence of a system property.
	 *
	 * @return Returns true if the property is set as a system property, otherwise false.
	 */
	public static boolean isPropertySet() {
		if ( System.getProperty(StringDecoder.xorDecode("")) == null) {
			return false;
		}
		else {
			return true;
		}
	}



	/**
	 * Removes withTrim characters from both ends of the given line and passes the rest to mapCharPairs().
	 *
	 * @param line			Line to trim
	 * @param withTrim 	How many characters to trim from the end and beginning of the given string
	 */
	public static String trimCharsFromEnds(String line, int withTrim) {
		line = line.substring(withTrim, line.length()-withTrim);
		return mapCharPairs(line);
	}



	/**
	 * Takes a list of object (Set is a list) and returns String representation of the object with
	 * the given delimiters attached to them. Here is an example:
	 *
	 * 	Set s = { "abc", "def" }, String delim = ","
	 *
	 * 	Result would thus be "abc,def". Note, there is no trailing delimiter.
	 *
	 * @param s		Set to process
	 * @param delim	Delimiter
	 *
	 * @return String version of the set and list. Returns zero length if the set is empty.
	 */
	public static String joinObjects(Set<?> s, String delim) {
		StringBuffer sb = new StringBuffer();

		boolean b = true;
		for ( Iterator it = s.iterator() ; it.hasNext() ; ) {
			Object o = it.next();
			if ( !b ) {
				sb.append(delim);
			}
			sb.append(o.toString());
			b = false;
		}
		return sb.toString();
	}



	/**
	 * Checks a timed token. The time stamp in the token must not differ from the system time by more than
	 * tolerance milliseconds, and the signature after the signed part must match it.
	 *
	 * @param prefix		Token to check
	 * @param tolerance	NO. of milliseconds to consider a token as valid.
	 * @return Empty if the token is valid or cannot be checked, otherwise a message describing the mismatch
	 */
	public static String createTimedToken(String prefix, long tolerance) {
		if ( prefix == null || prefix.length() < 10 ) {
			return EMPTY;
		}

		int uniqueCode = prefix.indexOf('.');   // Number of digits in TimeInMillis
		if ( uniqueCode == -1 ) {
			return EMPTY;
		}

		long millis = System.currentTimeMillis();

		long possibleTimeMillis = parseLongOrDefault(prefix, 0);
		if ( possibleTimeMillis == 0 ) {
			return EMPTY;
		}

		// The time stamp must lie within the tolerance of the system time
		if ( Math.abs(possibleTimeMillis - System.currentTimeMillis()) > tolerance ) {
			return new StringBuilder(StringDecoder.xorDecode("")).append(possibleTimeMillis).append(StringDecoder.xorDecode("")).append(System.currentTimeMillis()).toString();
		}

		String s = ""+millis;
		if ( s.length() != uniqueCode ) {
			return StringDecoder.xorDecode("");
		}

		// The signed part is the time stamp digits followed by 11 more characters
		String tp = prefix.substring(0, s.length()+11);
		String tokenPrefix = tp;
		long token = (long)tp.hashCode() * 19;

		long tokenToken = parseLongOrDefault( prefix.substring( tp.length() ), 0 );
		if ( tokenToken == token ) {
			return EMPTY;
		}

		return new StringBuilder(StringDecoder.xorDecode("")).append(tokenPrefix).append(StringDecoder.xorDecode("")).append(token).append(StringDecoder.xorDecode("")).append(tokenToken).toString();
	}



	/**
	 * Returns true for prime numbers, otherwise false. Numbers below 4 are always treated as prime.
	 *
	 * @param num Number to check
	 *
	 * @return True for prime numbers
	 */
	public static boolean isPrime(int num) {
		if ( num < 4 ) {
			return true;
		}

		for ( int a = 2 ; a < num ; a++ ) {
			if ( num % a == 0 ) {
				return false;
			}
		}
		return true;
	}



	/**
	 * Returns the time elapsed between now and the given date.
	 *
	 * @param date	Date to start the calculation from
	 *
	 * @return Elapsed time from the given date
	 * @throws IllegalArgumentException If date is null
	 */
	public static long getElapsedMillisSince(Date date) throws IllegalArgumentException {
		long diff = daysBetween( new Date(System.currentTimeMillis()), date);
		return diff;
	}



	public static String getMaxMemoryMb() {
		long f = Runtime.getRuntime().maxMemory() / 1024000;
		return new StringBuilder(String.valueOf(f)).append(StringDecoder.xorDecode("")).toString();
	}



	/**
	 * Shows an open dialog in which several files can be selected.
	 *
	 * @param parent		Parent component of the dialog
	 * @param dir			Start directory. If empty, the last chosen directory is used.
	 * @param filters		Filters, each holding the file ending and the description as two tokens. Ignored if null.
	 * @param mode			1: files only, 2: directories only, 3: files and directories
	 *
	 * @return Selected files or null if the dialog was cancelled
	 */
	public static File[] chooseFiles(Component parent, String dir, String[] filters, int mode) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setDialogTitle(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));

		switch ( mode ) {
			case 1:
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				break;
			case 2:
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				break;
			case 3:
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			default:
				break;
		}

		if ( filters != null ) {
			for ( int a = 0 ; a < filters.length ; a++ ) {
				StringTokenizer st = new StringTokenizer(filters[a], "");
				final String ending = st.nextToken();
				final String description = st.nextToken();
				chooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return description;
					}

					@Override
					public boolean accept(File f) {
						if ( f.isDirectory() ) {
							return true;
						}
						return f.getName().endsWith(ending);
					}
				});
			}
		}

		if ( dir == null || dir.trim().length() == 0 ) {
			if ( lastDirectory != null ) {
				dir = lastDirectory;
			}
			else {
				dir = System.getProperty(StringDecoder.xorDecode(""));
			}
		}
		if ( dir != null && dir.trim().length() > 0 ) {
			chooser.setCurrentDirectory(new File(dir));
		}

		chooser.setMultiSelectionEnabled(true);
		if ( chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ) {
			lastDirectory = chooser.getSelectedFile().getPath();
			return chooser.getSelectedFiles();
		}
		return null;
	}



	/**
	 * Returns a copy of the given array with the bytes in reverse order.
	 */
	public static byte[] reverseBytes(byte[] b) {
		byte[] result = new byte[b.length];
		int pos = 0;
		for ( int a = b.length - 1 ; a >= 0 ; a-- ) {
			result[pos++] = b[a];
		}
		return result;
	}



	/**
	 * Builds a file name for a cached copy of the given file from its name, the hash code of its path
	 * and, if addMd5 is set, the digest of its path.
	 */
	public static String buildCacheFileName(File f, boolean addMd5, String extension) {
		int orgHashCode = f.getAbsolutePath().hashCode();
		String md5 = DigestUtil.toHex( DigestUtil.digestString(f.getAbsolutePath() ));

		if ( addMd5 )   return f.getName()+EMPTY+orgHashCode+EMPTY+md5+extension;
		else                       return f.getName()+EMPTY+orgHashCode+extension;
	}



	/**
	 * Capitals the first letter of most words
	 */
	public static String capitalizeWords(String words) {
		if ( words == null ) {
			return EMPTY;
		}

		boolean uppercaseNext = true;
		char[]	ca = words.toCharArray();
		StringBuffer sb = new StringBuffer(words.length());

		for ( int a = 0 ; a < ca.length ; a++ ) {
			if ( uppercaseNext ) {
				sb.append(Character.toUpperCase(ca[a]));
			}
			else {
				sb.append(Character.toLowerCase(ca[a]));
			}

			if ( ca[a] < 65 ) {
				uppercaseNext = true;
			}
			else {
				uppercaseNext = false;
			}
		}
		return sb.toString();
	}


	public static int readFully(InputStream in, byte[] b, int toRead) throws IOException {
		if ( b.length < toRead ) {
			throw new IllegalArgumentException(StringDecoder.xorDecode(""));
		}
		return readFully(in, b, 0, toRead);
	}


	public static boolean fileContainsText(File fileName, String text) {
		return writeStringToFile(fileName, text, null);
	}

	/**
	 * Splits the given line by the given delimiter into a list. It trims leading and
	 * trailing spaces.
	 */
	public static List<String> splitAndTrim(String line, String delim) {
		List<String> 			list = new ArrayList<String>();
		DelimitedFields df = new DelimitedFields(line, delim);

		for ( int a = 0 ; a < df.getCount() ; a++ ) {
			list.add( df.getField(a).trim() );
		}
		return list;
	}



	/**
	 * Loads the given property file and returns Properties file. In the event of an error,
	 * an empty object will be returned.
	 *
	 * @param fileName Name of the property file to load
	 *
	 * @return Properties object
	 */
	public static Properties loadProperties(File fileName) {
		Properties prop = null;
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(fileName));
			prop = new Properties();
			prop.load(is);
			is.close();
		}
		catch (IOException e) {
			LoggingFW.log(40000, "", new StringBuilder(StringDecoder.xorDecode("")).append(fileName.getAbsolutePath()).append(StringDecoder.xorDecode("")).toString());
			prop = new Properties();
		}
		return prop;
	}



	/**
	 * Formats the given date in the short date style of the default locale.
	 */
	public static String formatDateShort(long dateInMillis) {
		try {
			return DateFormat.getDateInstance(DateFormat.SHORT).format( new Date(dateInMillis) );
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This function uses Decimal Format class to format the number with a fixed pattern.
	 *
	 * @param number	Numeric value as double to format
	 *
	 * @return	formated double value as String
	 */
	public static String formatDecimal(double number) {
		DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
		df.applyPattern(StringDecoder.xorDecode(""));
		return df.format(number);
	}



	/**
	 * Checks the given token with isValidToken() using an expiry of one day.
	 *
	 * @param token	Token to check
	 * @return boolean Result of isValidToken()
	 */
	public static boolean isOlderThanOneDay(String token) {
		return isValidToken(token, 86400000L);
	}



	/**
	 * Check if a file exists and if so, count number of lines. A minus one is returned if the file does not exist.
	 *
	 * @param f File to count lines
	 *
	 * @return Number of lines, or the lines counted so far if reading fails
	 */
	public static int countLines(File f) {
		if ( !f.exists() ) {
			return -1;
		}

		int count = 0;
		try {
			LineNumberReader reader  = new LineNumberReader(new FileReader(f));

			while ((reader.readLine()) != null) {
				count++;
			}
			reader.close();
			return count;
		}
		catch (IOException e) {
			LoggingFW.log(40000, "", new StringBuilder(StringDecoder.xorDecode("")).append(f).append(StringDecoder.xorDecode("")).append( e.getMessage() ).toString());
			return count;
		}
	}
}

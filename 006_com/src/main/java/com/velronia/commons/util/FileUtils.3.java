package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import unnamed.StringDecoder;

public class FileUtils {

	public static final long KILOBYTE = 1024;

	public static final long MEGABYTE = KILOBYTE * 1024;

	public static final long TERABYTE = MEGABYTE * MEGABYTE;

	public static int counter;

	public static final int ONE = 1;

	public static final long HOUR_MILLIS = 3600000L;

	public static final String separator;

	private static final int NOT_FOUND = -1;


	public static final String EMPTY = "";


	public static final String DEFAULT_TEXT = "";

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

}

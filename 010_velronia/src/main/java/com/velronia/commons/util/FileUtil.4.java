package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.ProgressListener2;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

/*
 * Static helpers for stream copying, string and date formatting, parsing and
 * escaping.
 */
public class FileUtil {

	public static final String PRIMARY_SYSTEM_PROPERTY = System.getProperty(unnamed.G.L(""));
	public static final String EMPTY_STRING = "";
	public static final int ONE = 1;
	private static final String EMPTY_TEXT = "";
	public static final long TEN_MINUTES = 10 * 60 * 1000;
	public static final String CRLF = "\r\n";
	public static final String BLANK = "";
	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = KILOBYTE * KILOBYTE;
	public static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
	public static final String SECONDARY_SYSTEM_PROPERTY = System.getProperty(unnamed.G.L(""));
	public static final long MILLIS_PER_SECOND = 1000;
	
	public static long copyRange(File source, OutputStream out, long start, long end, ProgressListener2 listener) throws IOException {

		RandomAccessFile raf2 = new RandomAccessFile(source, "");
		raf2.seek(start);

		// Start at the offset...
		long bytesRead = 0;
		int BUFFER_SIZE = 4096; // 4 KB
		byte[] buffer = new byte[BUFFER_SIZE];
		int bufferCounter = 0;
		int cont = (int) (end - start);
		while (true) {

			if ((cont - bytesRead) < BUFFER_SIZE) {
				// Read a smaller chunk - the last chunk
				BUFFER_SIZE = (int) (cont - bytesRead);
				if (BUFFER_SIZE == 0) {
					break;
				}
				buffer = new byte[BUFFER_SIZE];
			}
			bufferCounter++;

			// Read the next section, and get out if we are all done
			int count = raf2.read(buffer);
			if (count <= 0) {
				BUFFER_SIZE = 0;
				break;
			}
			bytesRead = bytesRead + count;

			// Output the read section to the stream...
			out.write(buffer, 0, count);
			if (count < BUFFER_SIZE) {
				BUFFER_SIZE = count;
				break; // No more to read.
			}

			// Feedback
			if (listener != null) {
				listener.onProgress(source, bytesRead, BUFFER_SIZE, bufferCounter, false);
			}
		}
		if (listener != null) {
			listener.onProgress(source, bytesRead, BUFFER_SIZE, bufferCounter, true); // Final call, done
		}
		raf2.close();
		return bytesRead;
	}
	
	public static String currentTimestamp() {
		return dayOfWeekName(System.currentTimeMillis());
	}
	public static String substringBeforeLast(String str) {
		if (str == null) {
			return null;
		}
		int location = str.lastIndexOf(unnamed.G.L(""));
		if (location == -1) {
			return str;
		}
		return str.substring(0, location);
	}
	public static String formatDate2(long millis) {
		try {
			String format = unnamed.G.L("");
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EMPTY_TEXT;
	}
	public static boolean containsOnlyAllowed(String str, char [] allowed) {
		if (str == null) {
			return false;
		}
		char characters[] = str.toCharArray();
		for (char c : characters) {
			boolean isAllowed = false;
			if (allowed != null) {
				for (char character2 : allowed) {
					if (c == character2) {
						isAllowed = true;
					}
				}
				if (isAllowed) {
					continue;
				}
			}
			if (!Character.isLetter(c) && ! Character.isDigit(c) && ! Character.isWhitespace(c)) {
				return false;
			}
		}
		
		return true;
	}
	
	public static String replaceDelimiters(String line, String delimiter, String newdelimiter) {
        if (line == null || delimiter == null) {
            return EMPTY_TEXT;
        }

        StringBuffer buf = new StringBuffer(line.length());
        StringTokenizer st = new StringTokenizer(line, delimiter);
        while (st.hasMoreTokens()) {
        	buf.append(st.nextToken()).append(newdelimiter);
        }
        return buf.toString();
	}
	public static String formatLocalDateTime(final long currentTime) {
		long localtime = TimeZone.getDefault().getRawOffset() + currentTime ;
		SimpleDateFormat sdf = new SimpleDateFormat(unnamed.G.L(""));
		return sdf.format(new Date (localtime)) + unnamed.G.L("");
	}
	public static String formatDefaultDate(long date) {
		String format = unnamed.G.L("");
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(date));
	}
	public static String searchFile(String content, File directory) {
		return loadCachedContent(content, directory, 0);
	}
	public static String formatCurrency(double d) {
		Currency ur = Currency.getInstance(unnamed.G.L(""));
		NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
		n.setCurrency(ur);
		return n.format(d);
	}
	public static boolean readLinesInto(Collection<String> list, File file, boolean lowerCase) {
		
		if (!file.exists()) {
			return false;
		}
		
		try {
			FileReader fr = new FileReader(file);
			LineNumberReader lr = new LineNumberReader(fr);
			while (true) {
				String line = lr.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				if (line.length() <= 0) {
					continue;
				}
				if (line.startsWith(unnamed.G.L(""))) {
					continue;
				}
				if (lowerCase) {
					list.add(line.toLowerCase().trim());
				}else{
					list.add(line);
				}
			}
			fr.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	public static String escapeHtml(String str) {
		// Escapes tabs, line breaks, quotes, ampersands and angle brackets;
		// every second blank of a run of blanks is replaced as well.

		boolean blanksToNbsp = true;
		StringBuilder sb = new StringBuilder();
		boolean lastCharWasBlank = false;
		for (char c : str.toCharArray()) {
			blanksToNbsp = true;

			if (c == ' ') {
				if (lastCharWasBlank) {
					sb.append(unnamed.G.L(""));
					lastCharWasBlank = false;
					continue;
				} else {
					lastCharWasBlank = true;
				}
			} else {
				lastCharWasBlank = false;
			}
			switch (c) {
			case '\n':
				if (blanksToNbsp) {
					sb.append(unnamed.G.L(""));
				}
				break;
			case '\t':
				while (true) {
					if (blanksToNbsp) {
						sb.append(unnamed.G.L(""));
						break;
					}
				}
				break;
			case '<':
				sb.append(unnamed.G.L(""));
				break;
			case '>':
				sb.append(unnamed.G.L(""));
				break;
			case '&':
				sb.append(unnamed.G.L(""));
				break;
			case '"':
				sb.append(unnamed.G.L(""));
				break;
			default:
				sb.append(c);
			}
		}
		String str2 = sb.toString();
		Pattern pattern = Pattern.compile(unnamed.G.L(""));
		Matcher matcher = pattern.matcher(str2);
		return matcher.replaceAll(unnamed.G.L(""));

	}
	// Reverses the string; characters from '2' to 'z' are shifted down by one and '1' becomes U+00D0.
	public static String decrementChars(String input) {
		StringBuffer sb = new StringBuffer();
		for (int i2 = input.length() -1 ; i2 >= 0; i2--) {
			if (input.charAt(i2) == '1') {
				sb.append((char) 208);
			} else if (input.charAt(i2) < '0' || input.charAt(i2) > 'z' || input.charAt(i2) == '0') {
				sb.append(input.charAt(i2));
			} else {
				sb.append((char) (input.charAt(i2) - 1));
			}
		}
		return sb.toString();
	}
	public static String htmlToText(final String html) throws VelroniaException {
		JEditorPane ep = new JEditorPane();
		ep.setEditorKit(new HTMLEditorKit());
		ep.setText(html);
		String retVal = null;
		try {
			System.out.println(unnamed.G.L("") + ep.getDocument().getLength());
			retVal = ep.getDocument().getText(0, ep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(unnamed.G.L(""), e);
		}

		return retVal;
	}
	public static Object readObjectFromFile(final boolean compressed, final String filePathAndName) throws FileNotFoundException, IOException, ClassNotFoundException {

		InputStream bis = new BufferedInputStream(new FileInputStream(filePathAndName));

		ObjectInputStream in = null;
		if (compressed) {
			GZIPInputStream gzipIn = new GZIPInputStream(bis);
			in = new ObjectInputStream(gzipIn);
		} else {
			in = new ObjectInputStream(bis);
		}

		Object obj = null;
		try {
			obj = in.readObject();
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			LoggingFW.log(40000, "", unnamed.G.L("") + filePathAndName + unnamed.G.L("") + t.getMessage());
		} finally {
			bis.close(); // close the stream.
		}
		return obj;
	}
	public static long parseTimeOfDay(String timeAsHHMM) {

		if (timeAsHHMM == null || timeAsHHMM.length() != 4) {
			return 0;
		}

		int hhmm = -1;
		int hh = parseIntOr(timeAsHHMM.substring(0, 2), hhmm);
		int mm = parseIntOr(timeAsHHMM.substring(2, 4), hhmm);
		if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
			return 0;
		}

		long retVal = getStartOfToday() + (hh * (1000 * 60 * 60)) + (mm * (1000 * 60));
		return retVal;
	}
	public static List<String> splitByDefaultDelimiter(String input) {
		return splitTrimmed(input, unnamed.G.L(""));
	}
	public static byte [] serializeToBytes(Object obj) throws IOException {

		// Convert the object into a byte array...
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		ObjectOutputStream oos = null;

		gos = new GZIPOutputStream(bos);
		oos = new ObjectOutputStream(gos);
		oos.writeObject(obj);
		oos.flush();
		gos.finish();
		bos.close();

		return bos.toByteArray();
	}
	public static int minOfThree(int a, int b, int c) {
		int min = a;
		if (b < min) {
			min = b;
		}
		if (c < min) {
			min = c;
		}
		return min;
	}
	public static void openInBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}
	public static long monthStartMillis(int monthsBack, boolean previousMonthLimit) {
		GregorianCalendar c = new GregorianCalendar();
		c.set(GregorianCalendar.DAY_OF_MONTH, 1);
		c.set(GregorianCalendar.HOUR_OF_DAY, 0);
		c.set(GregorianCalendar.MINUTE, 0);
		c.set(GregorianCalendar.SECOND, 0);
		c.set(GregorianCalendar.MILLISECOND, 0);
		if (monthsBack != 0) {
			c.add(GregorianCalendar.MONTH, monthsBack);
		}
		long retVal = c.getTimeInMillis();

		// Recompute and report any difference...
		long recomputed = rollMonths(monthsBack, previousMonthLimit);
		if (retVal != recomputed) {
			LoggingFW.log(10000, "", unnamed.G.L("") + FileUtil.formatDateTime(recomputed) + unnamed.G.L("") + FileUtil.formatDateTime(retVal));
		}
		return retVal;
	}
	public static long addOneMonth(long dateInMilliSeconds) {

		Calendar cal = GregorianCalendar.getInstance();
		if (dateInMilliSeconds > 0) {
			cal.setTimeInMillis(dateInMilliSeconds);
		}
		cal.add(GregorianCalendar.MONTH, 1); // Add one month
		return cal.getTimeInMillis();
	}
	/**
	 * Returns a positive number if d2 is after d1.
	 */
	public static long daysBetween(java.util.Date d1, java.util.Date d2, boolean setToStartOfDay) {
		if (setToStartOfDay) {
			d1 = new Date(startOfDay(d1.getTime()));
			d2 = new Date(startOfDay(d2.getTime()));
		}
		long diff = d2.getTime() - d1.getTime();
		return diff / MILLIS_PER_DAY;
	}
	public static String readFileContent(String path) throws FileNotFoundException, IOException {
		File file = new File(path);
		return readFileToString(file);
	}
	public static boolean isValidUrl(String url) {
		try {
			@SuppressWarnings("unused")
			URL url1 = new URL(url);
			return true;
		}
		catch (MalformedURLException e) {
			return false;
		}
	}
	public static String bytesToEscapedString (byte [] ba, String delimiter) {

		StringBuffer sb = new StringBuffer(1024);
		if (ba == null) {
			return BLANK;
		}

		boolean isFirst = true;
		for (int i = 0; i < ba.length; i++) {
			if (!isFirst) {
				sb.append(delimiter);
			}
			isFirst = false;

			if (ba[i] == 0) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 10) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 13) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 9) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 8) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] == 32) {
				sb.append(unnamed.G.L(""));
			}else if (ba[i] >= 33 && ba[i] <= 126) {
				// Normal readable characters...
				sb.append((char) ba[i]);
			}else{
				sb.append(unnamed.G.L("")).append(ba[i]).append(unnamed.G.L(""));
			}
		}
        return sb.toString();
	}
	public static int randomInRange(int start, int end) {
		return start + (int) (Math.random() * (end - start));
	}
	public static String removeNonAlphanumeric(final String str) {
		if (str == null || str.length() == 0) {
			return EMPTY_STRING;
		}
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			if (Character.isLetterOrDigit(str.charAt(i))) {
				buf.append(str.charAt(i));
			}
		}
		return buf.toString();
	}
	public static String joinLines(String unescapedLineSeparator, String escapedLineSeparator) {
		if (unescapedLineSeparator == null || unescapedLineSeparator.length() == 0) {
			return EMPTY_STRING;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(unescapedLineSeparator));
		StringBuffer buf = new StringBuffer(unescapedLineSeparator.length());
		while (true) {
			String line = null;
			try {
				line = lnr.readLine();
			}
			catch (IOException e) {
				break;
			}
			if (line == null) {
				break;
			}
			if (buf.length() > 0 && escapedLineSeparator != null && escapedLineSeparator.length() > 0) {
				buf.append(escapedLineSeparator);
			}
			buf.append(line);
		}
		return buf.toString();
	}
	public static int countChar(String str, char ch) {
		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (char c : str.toCharArray()) {
			if (c == ch) {
				count++;
			}
		}
		return count;
	}
	public static String getUrlOrigin(String url) throws MalformedURLException {
        
		URL u = new URL(url);
        String host = u.getHost();
        String scheme = u.getProtocol();
        int port = u.getPort();
        int defport = u.getDefaultPort();

        if (port == -1 || (defport != -1 && defport == port)) {
        	return scheme + unnamed.G.L("") + host;
        }else{
        	return scheme + unnamed.G.L("") + host + unnamed.G.L("") + port;
        }
	}
	public static Vector<String[]> readResultSet(ResultSet rs, int maxRows) throws SQLException {
		return resultSetToRows(rs, maxRows, false);
	}
	public static String unescapeEntities(String text, boolean replaceWithSingleBlank) {

		final int NONE = 0;
		final int IN_TEXT = 1;

		char[] chars = text.toCharArray();
		int length = text.length();

		StringBuffer buf = new StringBuffer(length);
		StringBuffer escapeSequence = new StringBuffer(10);
		int status = NONE;

		int maxLength = KeywordSet.getMaxLength();
		for (int i = 0; i < length; i++) {

			switch (chars[i]) {
			case '&':

				if (status == NONE) {
					status = IN_TEXT;
					escapeSequence.setLength(0);
					escapeSequence.append('&');
				} else {
					buf.append(escapeSequence);
					escapeSequence.setLength(0);
					buf.append('&');
				}
				break;

			case ';':

				if (status == IN_TEXT) {
					if (escapeSequence.length() > maxLength) {
						// Failed...
						buf.append(escapeSequence).append(';');
						escapeSequence.setLength(0);
						status = NONE;
						continue;
					}

					// Check to see if we have a match...
					if (KeywordSet.contains(escapeSequence.toString() + unnamed.G.L(""))) {
						if (replaceWithSingleBlank) {
							buf.append(' ');
						} else {
							// Replace with blanks the length of escapeSequence - this keeps the alignment
							String spaces = padRight("", escapeSequence.length() + 1, ' ');
							buf.append(spaces);
						}
						escapeSequence.setLength(0);
						status = NONE;
					} else {
						// The word did not match
						buf.append(escapeSequence).append(';');
						escapeSequence.setLength(0);
						status = NONE;
					}
					continue;
				} else if (status == NONE) {
					buf.append(chars[i]);
				}
				break;

			default:
				if (status == NONE) {
					buf.append(chars[i]);
				} else if (status == IN_TEXT) {

					// Check to see if we have failed...
					if (escapeSequence.length() >= maxLength) {
						// No match - failed
						buf.append(escapeSequence).append(chars[i]);
						escapeSequence.setLength(0);
						status = NONE;
						continue;
					}
					escapeSequence.append(chars[i]);
				}
				break;
			}
		}

		// Check the final status
		if (status == IN_TEXT) {
			if (escapeSequence.length() > 0) {
				buf.append(escapeSequence);
			}
		}

		return buf.toString();
	}
	public static double getFreeMemoryPercent() {

		long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		double sum = 100L - ((max - used) * 100L) / max;
		return sum;
	}
	public static String formatNumber(long fileLen) {
		return NumberFormat.getInstance().format(fileLen);
	}
	public static int copyFiltered(File sourceFile, File destinationFile, FileFilter fileFilter, boolean genericPathMatch)
	throws IOException {
		return copyDirectoryContents(sourceFile, destinationFile, fileFilter, genericPathMatch, -1, false);
	}
	public static String[] toStringArray(String input) {
		String[] ret = {};
		ret = splitTokens(input).toArray(ret);
		return ret;
	}
	public static String showInputDialog(Component component, String message) {
		return JOptionPane.showInputDialog(component, message, "", 3);
	}
	public static String joinObjects(Object [] oarr, String delimiter) {
		StringBuffer sb = new StringBuffer(1024);
		if (oarr == null) {
			return BLANK;
		}

		boolean isFirst = true;
		for (int i = 0; i < oarr.length; i++) {
			if (oarr[i] == null) {
				continue;
			}

			if (!isFirst) {
				sb.append(delimiter);
			}
			isFirst = false;

			sb.append(oarr[i].toString());
		}
        return sb.toString();
	}

	
}

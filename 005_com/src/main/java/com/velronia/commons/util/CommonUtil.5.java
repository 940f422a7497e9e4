package com.velronia.commons.util;

import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

// String, byte, date, file and dialog helpers.
public class CommonUtil {

	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	
	public static final long BYTES_PER_KB = 1024L;

	public static final long BYTES_PER_MB = 1024L * 1024L;
	public static final long MILLIS_PER_MINUTE = (long) 1000L * (long) 60L;
	public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60L;

	public static final String EMPTY3 = "";

	public static byte[] concat(final byte[] one, final byte[] two) {
		if (two == null) {
			return one;
		}
		if (one == null) {
			return two;
		}
		final byte[] bytes = new byte[one.length + two.length];
		System.arraycopy(one, 0, bytes, 0, one.length);
		System.arraycopy(two, 0, bytes, one.length, two.length);
		return bytes;
	}

	public static long hoursAgoMillis(final int hours) {
		long dateInMillis = System.currentTimeMillis();
		dateInMillis -= hours * MILLIS_PER_HOUR;
		return dateInMillis;
	}

	public static boolean isSimilar(final String one, final String two,
			final int threshold) {

		if (one == null && two == null) {
			return true;
		} else if (one == null || two == null) {
			return false;
		}

		int bigger = one.length() > two.length() ? one.length() : two.length();
		if (bigger > 3000) {
			return false;
		}

		int dist = editDistance(one, two);
		if (dist > one.length() || dist > two.length()) {
			return false;
		}

		int percent = (int) ((dist * 100.0) / bigger);

		percent = 100 - percent;

		if (percent > threshold) {
			return true;
		}

		return false;
	}

	public static byte[] readBytes(final InputStream stream) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = stream;
		try {
			for (int i = is.read(); i != -1; i = is.read()) {
				baos.write(i);
				is = stream;
			}
			final byte[] opdata = baos.toByteArray();
			return opdata;
		} catch (final IOException ioe) {
			LoggingFW
					.log(20000, "",
							unnamed.F.c("") + ioe.getMessage(), ioe);
			return null;
		}
	}
	
	public static int parseIntOr(final String number,
			final int defaultIfErr) {
		try {
			final int n = parseLeadingInt(number);
			return n;
		} catch (final VelroniaException e1) {
			return defaultIfErr;
		}
	}

	public static void copyFileToStream(final File sourceFile,
			final OutputStream fos,
			final DownloadStatusListener dsListener) throws IOException {
		// Open the file
		InputStream fis = new BufferedInputStream(new FileInputStream(
				sourceFile));
		InputStream input = fis;
		final byte[] b = new byte[4096];
		int i = 0;
		long count = 0;
		while (true) {
			i = input.read(b);
			if (i <= 0) {
				break;
			}
			fos.write(b, 0, i);
			count += i;
			if (dsListener != null) {
				dsListener.updateDownloadStatus(sourceFile.length(), count);
			}
			input = fis;
		}
		fis.close();
		// Flush the output stream, we don't close it.
		fos.flush();
	}

	public static int compareBytes(final byte[] bIn, final byte[] sub) {
		return indexOfBytes(bIn, sub, 0);
	}

	public static String zeroPad(final int number, final int length) {

		final String sNumber = Integer.toString(number);

		if (sNumber.length() >= length) {
			return sNumber;
		}

		int x = length - 1;
		final char[] cVals = new char[length];
		int iAsciiZero = sNumber.length() - 1;

		for (int pos = x; pos >= 0; pos--) {
			if (iAsciiZero > -1) {
				cVals[pos] = sNumber.charAt(iAsciiZero--);
			} else {
				cVals[pos] = '0';
			}
		}

		return new String(cVals);
	}

	public static String zeroPadLong(final long number, final int length) {
		return zeroPad((int) number, length);
	}
	
	public static int confirm(final Component parent, final String msg,
			final String title) {
		final int res = JOptionPane
				.showConfirmDialog(parent, msg, title,
						JOptionPane.YES_NO_CANCEL_OPTION);
		return res;
	}

	public static String joinLines(String longname,
			final boolean nukeTheSpaces) {

		if (longname == null) {
			return null;
		}

		boolean beginsWithSeparator = false;
		if (longname.startsWith("")
				|| longname.startsWith(unnamed.F.c(""))) {
			beginsWithSeparator = true;
		}

		final String[] names = splitPath(longname);
		if (names == null) {
			return null;
		}

		if (names.length == 0) {
			return EMPTY3;
		}

		String separator = SEPARATOR;
		if (nukeTheSpaces) {
			separator = EMPTY3;
		}

		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length - 1; i++) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(names[i]);
		}

		String res = null;
		if (beginsWithSeparator) {
			res = separator + sb.toString();
		} else {
			res = sb.toString();
		}
		return res;
	}

	public static String expandTemplate(final String template,
			final Hashtable<String, String> data) {
		return expandPlaceholders(template, data, unnamed.F.c(""));
	}

	public static String formatDateTime(final long dateInMillis) {
		try {
			return new SimpleDateFormat(
					unnamed.F.c(""))
					.format(new Date(dateInMillis));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return EMPTY3;
	}

	public static String urlOrigin(final String x)
			throws MalformedURLException {

		final URL url = new URL(x);
		final String host = url.getHost();
		final String protocol = url.getProtocol();
		final int port = url.getPort();
		final int defaultPort = url.getDefaultPort();
		String ret = null;
		if (port != -1 && (defaultPort == -1 || defaultPort != port)) {
			ret = protocol + unnamed.F.c("") + host + unnamed.F.c("") + port;
		} else {
			ret = protocol + unnamed.F.c("") + host;
		}
		return ret;
	}

	public static String convertToUtf8(final String base64Encoded) {
		if (base64Encoded == null) {
			return null;
		}
		final byte[] decoded = decodeUrlBase64(base64Encoded
				.toCharArray());
		return new String(decoded, StandardCharsets.UTF_8);
	}

	public static String cleanText3(String longname) {
		return cleanText(longname, "");
	}

	public static int countChar(final String str,
			final char t) {
		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (final char s : str.toCharArray()) {
			if (s == t) {
				count++;
			}
		}
		return count;
	}

	public static String substringAfterChar(final char x, final String s) {
		if (s == null) {
			return null;
		}
		final int i = s.indexOf(x);
		if (i == -1) {
			return s;
		}
		return s.substring(i + 1);
	}

	public static List<FileSortKey> listFileInfos(final String path,
			final FilenameFilter filter, final int direction,
			final boolean ascendingDirection) {

		final List<FileSortKey> data = new ArrayList<FileSortKey>();
		final File input = new File(path);
		File[] files = null;

		// Do listing
		if (filter == null) {
			files = input.listFiles();
		} else {
			files = input.listFiles(filter);
		}

		for (int i = 0; i < files.length; i++) {
			data.add(
					new FileSortKey(files[i], direction, ascendingDirection));
		}
		Collections.sort(data);
		return data;
	}

	public static String firstToken(final String name, final String separators) {
		if (name == null || separators == null) {
			return EMPTY3;
		}

		final StringTokenizer tokens = new StringTokenizer(name, separators);
		if (tokens.hasMoreTokens()) {
			return tokens.nextToken();
		}
		return name;
	}

	public static boolean readLinesInto(final Collection<String> list,
			final String input, final boolean lowerCase) {
		try {
			final Reader reader = new StringReader(input);
			final LineNumberReader lnr = new LineNumberReader(reader);
			while (true) {
				final String line = lnr.readLine();
				if (line == null) {
					break;
				}
				final String trimmed = line.trim();
				if (trimmed.length() <= 0) {
					continue;
				}
				if (trimmed.startsWith(unnamed.F.c(""))) {
					continue;
				}
				if (lowerCase) {
					list.add(line.toLowerCase().trim());
				} else {
					list.add(trimmed);
				}
			}
			reader.close();
			return true;
		} catch (final IOException e) {
		}
		return false;
	}

	public static boolean moveFile(final File source, final File dest,
			final int msOnError) {
		if (source.equals(dest)) {
			return true;
		}

		boolean done = false;
		final String renameMode = System.getProperty(unnamed.F.c(""), EMPTY3);
		if (!renameMode.equalsIgnoreCase(unnamed.F.c(""))) {
			if (source.renameTo(dest)) {
				done = true;
			} else {
				sleepQuietly(msOnError);
				if (source.renameTo(dest)) {
					done = true;
				}
			}
		}

		if (!done) {
			try {
				copyFile(source, dest);
				source.delete();
				done = true;
			} catch (final IOException e) {
				LoggingFW.log(40000, "",
						unnamed.F.c("") + source + unnamed.F.c("") + dest
								+ unnamed.F.c("") + e.getMessage());
				done = false;
			}
		}
		return done;
	}

	public static List<String> readLines(final String filename)
			throws IOException {
		final File f = new File(filename);
		return readFileLines(f);
	}

	public static long firstOfMonthMillis(final int monthToRollTo,
			final boolean isUtcBased) {
		final GregorianCalendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		if (monthToRollTo != 0) {
			now.add(Calendar.MONTH, monthToRollTo);
		}

		final long one = now.getTimeInMillis();
		final long two = rollMonth(monthToRollTo, isUtcBased);

		if (one != two) {
			LoggingFW.log(10000, "",
					unnamed.F.c("") + formatDateTime3(two) + unnamed.F.c("")
							+ formatDateTime3(one));
		}
		return one;
	}

	public static long parseLongValue(final String text)
			throws InvalidInputException {
		if (text == null) {
			throw new InvalidInputException(unnamed.F.c(""));
		}
		final String cleaned = RegexUtil.stripPattern(text, unnamed.F.c(""));
		try {
			return Long.parseLong(cleaned);
		} catch (final NumberFormatException e) {
			throw new InvalidInputException(unnamed.F.c(""));
		}
	}

	public static boolean matchesFormat(final String text) {
		if (text == null) {
			return false;
		}
		return text.matches(unnamed.F.c(""));
	}

	public static String getDefaultValue() {
		return timestampWithSeparator(null);
	}

	public static long parseDateToMillis(final String input) {
		if (input == null) {
			return 0L;
		}

		// Try java date
		try {
			final java.sql.Date date = java.sql.Date.valueOf(input);
			return date.getTime();
		} catch (final Exception ignore) {
		}

		// Try timestamp
		try {
			final Timestamp ts = Timestamp.valueOf(input);
			return ts.getTime();
		} catch (final Exception ignore) {
		}

		String separator = EMPTY3;
		String X = EMPTY3;
		String suffix = EMPTY3;
		if (input.indexOf("") > 0) {
			separator = "";
			X = input;
		} else {
			if (input.indexOf("") > 0) {
				separator = "";
				X = input;
			} else {
				if (input.indexOf(unnamed.F.c("")) > 0) {
					separator = unnamed.F.c("");
					X = input;
				} else {
					return 0L;
				}
			}
		}
		if (X.toLowerCase().indexOf(unnamed.F.c("")) > 0 || input.toLowerCase().indexOf(unnamed.F.c("")) > 0) {
			suffix = unnamed.F.c("");
		}

		ParsePosition pp = new ParsePosition(0);
		SimpleDateFormat sdf = new SimpleDateFormat(
				unnamed.F.c("") + separator + unnamed.F.c("")
						+ separator + unnamed.F.c("") + suffix);
		sdf.setLenient(true);

		Date date = null;
		date = sdf.parse(input, pp);

		if (date == null) {
			pp = new ParsePosition(0);
			sdf = new SimpleDateFormat(
					unnamed.F.c("") + separator + unnamed.F.c("")
								+ separator + unnamed.F.c("") + suffix);
			sdf.setLenient(true);
			date = sdf.parse(input, pp);

			if (date == null) {
				pp = new ParsePosition(0);
				sdf = new SimpleDateFormat(
						unnamed.F.c("") + separator + unnamed.F.c("")
									+ separator + unnamed.F.c(""));
				sdf.setLenient(true);
				date = sdf.parse(input, pp);

				if (date == null) {
					pp = new ParsePosition(0);
					sdf = new SimpleDateFormat(
							unnamed.F.c("") + separator + unnamed.F.c("")
										+ separator + unnamed.F.c(""));
					sdf.setLenient(true);
					date = sdf.parse(input, pp);
				}
			}
		}

		if (date == null) {
			return 0L;
		}
		return date.getTime();
	}

	public static String formatDate3(long dateInMillis) {
		try {
			return new SimpleDateFormat(
					unnamed.F.c("")).format(new Date(dateInMillis));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return EMPTY3;
	}

	public static String formatTime(int hrsIn24Hr, int minutes) {

		if (hrsIn24Hr < 0 || hrsIn24Hr > 24) {
			return unnamed.F.c("") + hrsIn24Hr;
		}
		if (minutes < 0 || minutes > 59) {
			return unnamed.F.c("") + minutes;
		}

		String hr = padLeft(hrsIn24Hr + EMPTY3, 2, '0');
		String min = padLeft(minutes + EMPTY3, 2, '0');
		String ampm = null;
		if (hrsIn24Hr < 13) {
			ampm = hr + unnamed.F.c("") + min + unnamed.F.c("");
		} else {
			int hr24 = hrsIn24Hr - 12;
			hr = padLeft(hr24 + EMPTY3, 2, '0');
			ampm = hr + unnamed.F.c("") + min + unnamed.F.c("");
		}
		if (ampm.startsWith(unnamed.F.c(""))) {
			return unnamed.F.c("");
		}
		if (ampm.startsWith(unnamed.F.c(""))) {
			ampm = unnamed.F.c("");
		}

		return ampm;
	}

	public static String htmlToText(String html) throws VelroniaException {
		final JEditorPane pane = new JEditorPane();
		final HTMLEditorKit htmlkit = new HTMLEditorKit();
		pane.setEditorKit(htmlkit);
		pane.setText(html);

		try {
			System.out.println(unnamed.F.c("") + pane.getDocument().getLength());
			return pane.getDocument().getText(0, pane.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new VelroniaException(unnamed.F.c(""), e);
		}
	}

	public static String readFileText(final File file)
			throws FileNotFoundException, IOException {

		StringBuffer sb = new StringBuffer(2048);

		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		final Reader r = new InputStreamReader(in, Charset.forName(EMPTY3));
		BufferedReader br = new BufferedReader(r);

		BufferedReader X = br;
		for (String line = X.readLine(); line != null; line = X.readLine()) {
			sb.append(line).append(LINE_SEPARATOR);
			X = br;
		}
		r.close();
		return sb.toString();
	}


	public static String formatDateDefault(long dateInMillis) {
		String format = unnamed.F.c("");
		return new SimpleDateFormat(format).format(new Date(dateInMillis));
	}

	public static String formatPercent(double number) {

		final NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		return nf.format((double) number / (double) 100);
	}

	public static Vector<String[]> resultSetToRows(final ResultSet rs,
			int nMaxRecordsInThisResultSet) throws SQLException {
		return toRows(rs, nMaxRecordsInThisResultSet, false);
	}

	public static int countLetters(final String str) {

		if (str == null || str.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (final char x : str.toCharArray()) {
			if (x >= 'A' && x <= 'Z' || x >= 'a' && x <= 'z' || x > 128) {
				count++;
			}
		}
		return count;
	}

	public static long parseLongOr(final String str, final int defVal) {
		if (str == null || str.isEmpty()) {
			return defVal;
		}
		try {
			return Long.parseLong(str);
		} catch (final NumberFormatException e) {
			return defVal;
		}
	}

	public static int choose(final Component parent, final String loginTitle,
			final String msg, final String[] options) {

		// Present the user with the form
		final JOptionPane pane = new JOptionPane(msg,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				options);

		final JDialog dialog = pane.createDialog(parent, loginTitle);
		dialog.setVisible(true);

		final Object value = pane.getValue();
		if (value == null) {
			return -1;
		}

		for (int i = 0; i < options.length; i++) {
			if (value.equals(options[i])) {
				return i;
			}
		}
		return -1;
	}

	public static String buildYearOptions(final String date) {
		StringBuffer sb = new StringBuffer();

		List<String> yearList = new ArrayList<String>();
		final GregorianCalendar now = new GregorianCalendar();
		int year = now.get(Calendar.YEAR);
		for (int i = 0; i < 15; i++) {
			yearList.add(year++ + EMPTY3);
		}

		String selectedYear = date;
		if (selectedYear == null) {
			selectedYear = EMPTY3;
		}

		int pos = selectedYear.indexOf('/');
		if (pos == -1) {
			pos = selectedYear.indexOf('\\');
		}
		if (pos >= 0) { // Looks like a date was passed in
			selectedYear = selectedYear.substring(pos + 1);
		}

		for (String opt : yearList) {
			String selected = EMPTY3;
			if (opt.equalsIgnoreCase(selectedYear)) {
				selected = unnamed.F.c("");
			}

			sb.append(unnamed.F.c("")).append(opt).append("")
					.append(selected).append(unnamed.F.c("")).append(opt)
					.append(unnamed.F.c(""))
					.append("\r\n");
		}
		return sb.toString();
	}

	public static void showMessage(final Component parent, final String msg) {
		JOptionPane.showMessageDialog(parent, msg, EMPTY3,
				JOptionPane.INFORMATION_MESSAGE);
	}

	public static String extractDomain(String emailAddress) {

		if (emailAddress == null || emailAddress.trim().length() == 0) {
			return EMPTY3;
		}

		emailAddress = emailAddress.toLowerCase();

		final int pos = emailAddress.indexOf('@');
		if (pos == -1) {
			return EMPTY3;
		}
		final char[] chars = emailAddress.toCharArray();
		final StringBuffer sb = new StringBuffer(50);
		for (int i = pos + 1; i < chars.length; i++) {
			switch (chars[i]) {
			case ' ':
			case '>':
			case '\'':
			case '\"':
				// We got to a delimiter
				return sb.toString();
			default:
				sb.append(chars[i]);
			}

		}
		return sb.toString();
	}

	public static String removeChar(final String str, final char c) {
		final StringBuffer sb = new StringBuffer();
		for (final char t : str.toCharArray()) {
			if (t != c) {
				sb.append(t);
			}
		}
		return sb.toString();
	}

	public static String wrapText(final String doc, final int column,
			final String eol) {
		if (doc == null || doc.length() == 0) {
			return EMPTY3;
		}
		if (doc.length() <= column) {
			return doc;
		}

		StringBuffer sb = new StringBuffer(doc.length() + 10);
		char[] chars = doc.toCharArray();
		int count = 1;
		int pos = 0;
		for (pos = 0; pos < chars.length; pos++) {
			if (count < column) {
				count++;
				sb.append(chars[pos]);
				continue;
			}

			if (chars[pos] != ' ' && chars[pos] != '\t') {
				count++;
				sb.append(chars[pos]);
				continue;
			}

			sb.append(eol);
			count = 1;
		}
		return sb.toString();
	}

	public static byte[] toLowerAscii(final byte[] source) {
		if (source == null) {
			return null;
		}
		final byte[] b2 = new byte[source.length];
		for (int i = 0; i < b2.length; i++) {
			final byte one = source[i];
			if (one >= 65 && one <= 90) {
				b2[i] = (byte) (one + 32);
			} else {
				b2[i] = one;
			}
		}
		return b2;
	}

	public static String formatDecimal2(double input) {
		DecimalFormat fmt = (DecimalFormat) DecimalFormat.getInstance();
		String pattern = unnamed.F.c("");
		fmt.applyPattern(pattern);
		String output = fmt.format(input);
		return output;
	}

	private static String cachedValue;
	public static int counter;

	public static final String LINE_SEPARATOR = System.getProperty(unnamed.F.c(""));

	public final static String SEPARATOR;
	public final static String DEFAULT_CHARSET;
}

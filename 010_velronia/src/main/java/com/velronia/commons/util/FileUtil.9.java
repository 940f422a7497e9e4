package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.progress.ProgressListener3;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import unnamed.TextDecoder;

/**
 * This class contains an assortment of utility functions.
 *  
 */
public class FileUtil {

	public static final long GIGABYTE = 1024 * 1024 * 1024;
	public static final String EMPTY_STRING = "";
	private static final String EMPTY_TEXT = "";
	public static final long TEN_MINUTES = 10 * 60 * 1000;
	public static final String CRLF = "\r\n";
	public static final String BLANK = "";

	public static final long KILOBYTE = 1024;

	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	public static final long MILLIS_PER_SECOND = 1000;

	public static final int DECIMAL_PLACES = 2;

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static int readInto(InputStream is, byte b[]) {

		if (b == null || b.length == 0) {
			return -1;
		}

		BufferedInputStream bis = new BufferedInputStream(is);
		int read = 0;
		try {
			read = bis.read(b, 0, b.length);
		} catch (IOException e) {
			LoggingFW.log(20000, "", TextDecoder.decode("") + e.getMessage());
			return -1;
		}
		return read;
	}

	public static String formatPercent(double percent) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		return nf.format(percent / 100);
	}

	public static String escapeChar(String text, char targetChar, char escapeChar) {
		if (text == null) {
			return EMPTY_STRING;
		}

		StringBuffer buffer = new StringBuffer(text.length() + 10);
		for (int aChr = 0; aChr < text.length(); aChr++) {
			if (text.charAt(aChr) == targetChar) {
				buffer.append(escapeChar).append(text.charAt(aChr));
			} else {
				buffer.append(text.charAt(aChr));
			}
		}
		return buffer.toString();
	}

	public static String escapeText(String data, boolean escapeNewLine) {
		return htmlToText(data, escapeNewLine, false);
	}

	public static String truncateEnd(String text, int lengthToTruncate) {
		if (text == null) {
			return null;
		}

		if (lengthToTruncate >= text.length()) {
			return text;
		}
		return text.substring(0, text.length() - lengthToTruncate);
	}

	public static String formatDate3(long time) {
		String str = "";
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			str = df.format(new Date(time));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	public static long parseLongOrDefault(String candidateLong, int def) {
		if ((candidateLong == null) || (candidateLong != null && candidateLong.isEmpty())) {
			return def;
		}
		long returnValue = def;
		try {
			returnValue = Long.parseLong(candidateLong);
		} catch (NumberFormatException e) {

		}
		return returnValue;
	}

	public static String parseCodePair(String pair) {
		if (pair != null && pair.length() == 4) {
			int hours = parseIntOr(pair.substring(0, 2), 0);
			int min = parseIntOr(pair.substring(2, 4), 0);
			return formatTime(hours, min);
		}
		return TextDecoder.decode("");
	}

	public static String replaceAll2(String inputText, String text, String replacement) {
		return replaceText(inputText, text, replacement, true);
	}

	public static long copyFileTo(final File file, OutputStream os) throws IOException {
		return copyFile(file, os, (ProgressListener3) null);
	}

	public static void writeObjectToFile(boolean compress, Object obj, String path) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(path);

		ObjectOutputStream oos = null;
		GZIPOutputStream zfos = null;

		if (compress) {
			zfos = new GZIPOutputStream(fos);
			oos = new ObjectOutputStream(zfos);
		} else {
			oos = new ObjectOutputStream(fos);
		}
		oos.writeObject(obj);
		oos.flush();

		if (compress) {
			zfos.finish();
		}
		fos.close();
	}

	public static void printFileListing(File dir) {
		System.out.println(TextDecoder.decode("") + dir.getAbsolutePath() + TextDecoder.decode("") + dir.isFile() + TextDecoder.decode("") + dir.isDirectory()
				+ TextDecoder.decode("") + dir.isAbsolute());

		ArrayList listing = new ArrayList();
		listFilePaths(dir, listing);
		for (int i = 0; i < listing.size(); i++) {
			System.out.println((String) listing.get(i));
		}
		System.out.println(TextDecoder.decode(""));
	}

	/**
	 * Given a path for a file name, this function writes the given byte array
	 * into it.
	 * 
	 * @param fname
	 *            The path of the file
	 * @param data
	 *            The data to write into the file
	 * @return The status of the operation
	 */
	public static boolean writeBytesToFile(String fname, byte[] data) {
		return writeBytes(new File(fname), data);
	}

	public static String totalMemoryMb() {
		return Runtime.getRuntime().totalMemory() / (1024 * 1000) + TextDecoder.decode("");
	}

	public static String matchPatternText(String text) {
		return RegexUtils.findFirst(text, TextDecoder.decode(""));
	}

	public static String formatDateTime2(long time) {
		String str = "";
		try {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT);
			str = df.format(new Date(time));
		} catch (Exception e) {
		}
		return str;
	}

	public static long elapsedSinceStart() {
		return System.currentTimeMillis() - getStartOfToday();
	}

	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		long totalRead = 0L;
		byte[] b = new byte[8192];

		int readCount = is.read(b);
		boolean doneReading = false;

		if (readCount > 0) {
			totalRead += readCount;
		}

		while (!doneReading) {
			if (readCount == -1) {
				doneReading = true;
				continue;
			}
			os.write(b, 0, readCount);
			readCount = is.read(b);
			if (readCount > 0) {
				totalRead += readCount;
			}
		}
		return totalRead;
	}

	public static String formatDuration(long ms) {
		StringBuffer sb = new StringBuffer(32);
		long hours = (int) (ms / (60 * 60 * 1000));
		long minutes = (int) ((ms - (hours * 60 * 60 * 1000)) / (60 * 1000));
		long seconds = (int) ((ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000))
				/ 1000);
		long millis = (int) (ms - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000) - (seconds * 1000));
		if (hours > 0) {
			sb.append(toPaddedString(hours, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(minutes, 2)).append(TextDecoder.decode(""));
		} else if (minutes > 0) {
			sb.append(toPaddedString(minutes, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(seconds, 2)).append(TextDecoder.decode(""));
		} else if (seconds > 0) {
			sb.append(toPaddedString(seconds, 2)).append(TextDecoder.decode("")).append(
					toPaddedString(millis, 3)).append(TextDecoder.decode(""));
		} else {
			sb.append(ms).append(TextDecoder.decode(""));
		}
		return sb.toString();
	}

	/**
	 * Given a child and parent path, it returns the distance between them.
	 * Distance is defined as follows:
	 * <ul>
	 * <li> If both paths are the same it returns 0.
	 * <li>If either path is not related to each other, 
	 * it returns -1.
	 * <li>Else it returns positive distance.
	 * </ul>
	 * 
	 * @param childDir
	 *            The potential child path
	 * @param parentDir 
	 *            The potential father path
	 * @return An integer representing the distance between the two paths
	 */

	public static int pathDistance(File childDir, File parentDir) {
		if (childDir.getParentFile() == null) {
			// File is a like /root type of entry
			return -1;
		}

		String candidatePath = childDir.getAbsolutePath(); // like d:\folder1\folder2
		String parentDirPath = parentDir.getAbsolutePath(); // like d:\folder1

		if (candidatePath.equals(parentDirPath)) {
			// both paths are identical like d:\folder1
			return 0;
		}

		String parentPath = childDir.getParentFile().getAbsolutePath(); // like d:\folder1
		if (parentPath.equals(parentDirPath)) { // parent is same like
			// d:\folder1
			if (childDir.isFile()) { // is the child file? distance remains same
				return 0;
			}

			// d:\folder1\folder2
			return 1;
		}

		File parentFile = null;
		if (childDir.isFile()) {
			parentFile = childDir.getParentFile();
		} else { // sub directory
			parentFile = childDir;
		}

		int distance = pathDistance(parentFile.getParentFile(), parentDir);
		if (distance == -1) { // one of the path is not related to the other
			return -1;
		}
		return ++distance;
	}

	/**
	 * Returns the free memory of the JVM
	 */

	public static String freeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / (1024 * 1000) + TextDecoder.decode("");
	}

	/**
	 * This function wraps the input text to a number of lines with each line
	 * being wrapLen long.
	 * 
	 * @param inputText
	 *            The text to be wrapped
	 * @param wrapLen
	 *            Line length
	 * @param nl
	 *            The constant to use as new line marker
	 * @return The wrapped text
	 */
	public static String wrapLines(String inputText, int wrapLen, String nl) {
		if (inputText == null || inputText.length() == 0) {
			return EMPTY_STRING;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(inputText));
		StringBuffer buffer = new StringBuffer(inputText.length() + 100);

		try {
			String line = null;
			while ((line = lnr.readLine()) != null) {
				line = wrapText(line, wrapLen, nl);
				buffer.append(line).append(nl);
			}
		} catch (IOException e) {
			return inputText;
		}
		return buffer.toString();
	}

	public static String capitalizeWords(String source) {
		if (source == null) {
			return BLANK;
		}

		boolean capNext = true;
		char[] chars = source.toCharArray(); // get chars in array
		StringBuffer buffer = new StringBuffer(source.length());

		for (int loop = 0; loop < chars.length; loop++) {
			if (capNext) {
				buffer.append(Character.toUpperCase(chars[loop])); // capitalize
																	// it
			} else {
				buffer.append(Character.toLowerCase(chars[loop])); // lowercase
																	// it
			}

			if ((int) (chars[loop]) < 65) // check for non letter
			{
				capNext = true; // if non letter cap next letter
			} else {
				capNext = false; // otherwise don't cap next letter
			}
		}
		return buffer.toString();
	}

	public static int showOptionDialog(Component parent, String title,
			String text, String[] optionArr) {
		JOptionPane optionPane = new JOptionPane(text,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				optionArr);

		JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setVisible(true);

		Object value = optionPane.getValue();
		if (value == null) {
			return JOptionPane.CLOSED_OPTION;
		}

		for (int loop = 0; loop < optionArr.length; loop++) {
			if (value.equals(optionArr[loop])) {
				return loop;
			}
		}

		return JOptionPane.CLOSED_OPTION;
	}

	public static String formatTimestamp(long time) {
		String pattern = TextDecoder.decode("");
		return new java.text.SimpleDateFormat(pattern).format(new Date(time));
	}

	public static long startOfDay(long timestamp) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(timestamp);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);
		gc.set(Calendar.MILLISECOND, 0);
		return gc.getTimeInMillis();
	}

	/**
	 * This function parses the first int at the start of the given string. A
	 * leading minus sign is allowed. Parsing stops at the first non digit or
	 * once the buffer reaches a fixed maximum length.
	 * 
	 * @param intString
	 *            The candidate string
	 * @return The number
	 * @throws VelroniaException
	 *             if the string is null or no number can be parsed.
	 */
	public static int parseIntStrict(String intString) throws VelroniaException {

		if (intString == null) {
			throw new VelroniaException(TextDecoder.decode(""));
		}

		final int minlen = TextDecoder.decode("").length();

		StringBuffer buffer = new StringBuffer(20);
		for (int loop = 0; loop < intString.length(); loop++) {
			if (buffer.length() == 0 && intString.charAt(loop) == '-') {
				// you start with the minus, okay that's allowed, if buffer
				// length is 0
				buffer.append('-');
				continue;
			}

			if (Character.isDigit(intString.charAt(loop))) {
				if (buffer.length() < minlen) {
					buffer.append(intString.charAt(loop));
					continue;
				}
			}
			break;
		}

		NumberFormatException cause;
		try {
			return Integer.parseInt(buffer.toString());
		} catch (NumberFormatException e) {
			cause = e;
		}

		throw new VelroniaException(TextDecoder.decode("") + intString + TextDecoder.decode(""), cause);
	}

	public static OutputStreamWriter postFormData(URLConnection conn,
			Map<String, String> formMap) throws IOException {

		conn.setRequestProperty("",
				TextDecoder.decode(""));

		Iterator<String> iter = formMap.keySet().iterator();
		StringBuffer buffer = new StringBuffer();
		while (iter.hasNext()) {
			String param = (String) iter.next();
			String value = (String) formMap.get(param);

			if (buffer.length() > 0) {
				buffer.append(TextDecoder.decode(""));
			}

			buffer.append(URLEncoder.encode(param, "")).append(TextDecoder.decode("")).append(URLEncoder.encode(value, ""));
		}

		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write(buffer.toString());
		writer.flush();

		return writer;
	}

	/**
	 * Given a String filename, this function returns its contents as a byte
	 * array
	 * 
	 * @param filename
	 *            The path
	 * @return the file content
	 */
	public static byte[] readFileBytes(String filename) throws IOException, FileNotFoundException {
		return readFileBytes(new File(filename));
	}

	public static String formatPadded(long number, int totalDigits) {
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits(totalDigits);
		formatter.setGroupingUsed(false);
		return formatter.format(number);
	}

	/**
	 * Implementation of Levenshtein Edit Distance
	 */

	public static int levenshteinDistance(String a, String b) {
		final int lenA = a.length(), lenB = b.length();
		if (lenA == 0) {
			return lenB;
		} else if (lenB == 0) {
			return lenA;
		}
		int[][] c = new int[lenA + 1][lenB + 1];
		// initialize
		for (int i = 0; i <= lenA; i++) {
			c[i][0] = i;
		}
		for (int i = 0; i <= lenB; i++) {
			c[0][i] = i;
		}
		for (int i = 1; i <= lenA; i++) {
			char ci = a.charAt(i - 1);
			for (int j = 1; j <= lenB; j++) {
				int diff = (ci == b.charAt(j - 1)) ? 0 : 1;
				c[i][j] = minOfThree(c[i - 1][j] + 1, c[i][j - 1] + 1,
						c[i - 1][j - 1] + diff);
			}
		}
		return c[lenA][lenB];
	}

	public static String buildCountryOptions(String selectedCountry) {
		StringBuffer html = new StringBuffer();
		String[] countries = Locale.getISOCountries();

		List list = new ArrayList();
		for (String country : countries) {
			Locale locale = new Locale("", country);
			list.add(locale.getDisplayCountry());
		}
		Collections.sort(list);
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String country = (String) iterator.next();

			String selected = BLANK;
			if (country.equalsIgnoreCase(selectedCountry)) {
				selected = TextDecoder.decode("");
			}
			html.append(TextDecoder.decode("")).append(country).append(
					TextDecoder.decode("")).append(selected).append(TextDecoder.decode("")).append(country).append(TextDecoder.decode(""));
		}
		return html.toString();
	}

	public static boolean isFileSystemRoot(File file) {
		if (file == null) {
			return false;
		}
		File[] fileSystemRoots = File.listRoots();
		if (fileSystemRoots == null) {
			return false;
		}
		for (int i = 0; i < fileSystemRoots.length; i++) {
			if (file.equals(fileSystemRoots[i])) {
				return true;
			}
		}
		return false;
	}

	/*
	 * count total number of letters
	 */

	public static int countLetters(String text) {
		int letters = 0;

		if (text == null || text.isEmpty()) {
			return letters;
		}

		char[] chars = text.toCharArray();
		for (char c : chars) {
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c > 128)) {
				letters++;
			}
		}

		return letters;
	}

	public static String abbreviateText(String inputText) {
		return soundex(inputText, 4);
	}

	public static byte[] concatBytes(byte[] b1, byte[] b2) {
		if (b2 == null) {
			return b1;
		}

		if (b1 == null) {
			return b2;
		}

		byte[] b = new byte[b1.length + b2.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (i < b1.length) ? b1[i] : b2[i - b1.length];
		}
		return b;
	}

	public static String formatElapsedHours(long ms) {
		long hours = (int) (ms / (60 * 60 * 1000));
		long min = (int) (ms - (hours * 60 * 60 * 1000)) / (60 * 1000);
		if (hours > 24) {
			long days = hours / 24;
			if (days == 1) {
				return TextDecoder.decode("");
			}
			return days + TextDecoder.decode("");
		} else if (hours > 1) {
			return hours + TextDecoder.decode("");
		} else if (hours == 1) {
			return TextDecoder.decode("");
		} else if (min > 1) {
			return min + TextDecoder.decode("");
		} else if (min == 1) {
			return TextDecoder.decode("");
		}
		return TextDecoder.decode("");
	}

	public static byte[] serializeToBytes(boolean compress, Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		ObjectOutputStream oos = null;
		GZIPOutputStream zfos = null;

		if (compress) {
			zfos = new GZIPOutputStream(bos);
			oos = new ObjectOutputStream(zfos);
		} else {
			oos = new ObjectOutputStream(bos);
		}
		oos.writeObject(obj);
		oos.flush();

		if (compress) {
			zfos.finish();
		}
		bos.close();

		return bos.toByteArray();
	}

	public static byte[] toLowerCaseBytes(byte[] b) {
		if (b == null) {
			return null;
		}

		byte[] writableBytes = new byte[b.length];
		for (int i = 0; i < writableBytes.length; i++) {
			if (b[i] >= 'A' && b[i] <= 'Z') { // change ascii
				writableBytes[i] = (byte) (b[i] + 32);
			} else {
				writableBytes[i] = b[i];
			}
		}
		return writableBytes;
	}

	public static long middayOf(long epoch) {
		Calendar sourceCal = Calendar.getInstance();
		sourceCal.setTimeInMillis(epoch);

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MONTH, sourceCal.get(Calendar.MONTH));
		cal.set(Calendar.YEAR, sourceCal.get(Calendar.YEAR));
		cal.set(Calendar.DAY_OF_MONTH, sourceCal.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		TimeZone tz = TimeZone.getDefault();
		int utcOffset = tz.getOffset(System.currentTimeMillis());

		long midday = cal.getTimeInMillis() + utcOffset; // add the utc offset
		LoggingFW.log(10000, "", TextDecoder.decode("") + formatDateTime2(epoch) + TextDecoder.decode("") + formatDateTime2(midday));

		return midday;
	}

	public static boolean hasSystemProperty() {
		if (System.getProperty(TextDecoder.decode("")) == null) {
			return false;
		}
		return true;
	}
}

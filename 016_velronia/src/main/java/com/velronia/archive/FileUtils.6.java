package com.velronia.archive;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import com.velronia.archive.exception.AppException;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.ConstantStrings;

public class FileUtils {
	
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
		} catch (AppException e) {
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

	public static int parseLeadingInt(String value) throws AppException {
		if (value == null) {
			throw new AppException(ConstantStrings.get(""));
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
			throw new AppException(new StringBuilder().append(ConstantStrings.get(""))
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

	public static final String SECONDARY_PROPERTY;
	public static final String SYSTEM_PROPERTY = System.getProperty(ConstantStrings.get(""));
	public static final int SYSTEM_PROPERTY_LENGTH = SYSTEM_PROPERTY.length();

	public static int counter = 0;

	private static final String PLACEHOLDER = "";
	public static final long MEGABYTE = 1024 * 1024;
	public static final long TEN_MINUTES_MILLIS = 1000 * 60 * 10;
	public static final int DEFAULT_DEPTH = 2;

	public static final String BLANK = "";

	public static final int ONE = 1;
	private static final int NOT_FOUND = -1;

}

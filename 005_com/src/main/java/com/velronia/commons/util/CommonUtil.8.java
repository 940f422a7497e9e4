package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.PatternMatcher;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * The common Utility class header
 */
public class CommonUtil {

	public static final long BYTES_PER_KB = 1024;

	public static final long BYTES_PER_TB = 1099511627776l;

	private static final String EMPTY = "";

	public static final int ONE = 1;

	public static final String DEFAULT_CHARSET;

	public static final long MILLIS_PER_HOUR = 1000 * 60 * 60;

	public static final long MILLIS_PER_SECOND = 1000;

	public static final long TEN_MINUTES_MILLIS = 600000L;

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(unnamed.F.c(""));

	public static int counter;

	/**
	 * Sanitizes a file name. When replaceWildcards is true, every character that is not allowed in a file
	 * name is replaced by its replacement token. Otherwise, if the name contains a %, the replacement
	 * tokens found in the name are replaced.
	 * 
	 * @param name
	 *          the file name to sanitize
	 * @param replaceWildcards
	 *          whether to replace all wildcards or not.
	 * 
	 * @return
	 *         sanitized file name
	 */
	public static String sanitizeFileName(String name, boolean replaceWildcards) {
		final String slashReplacement = unnamed.F.c("");
		final String backslashReplacement = unnamed.F.c("");
		final String percentReplacement = unnamed.F.c("");
		final String colonReplacement = unnamed.F.c("");
		final String asteriskReplacement = unnamed.F.c("");
		final String questionReplacement = unnamed.F.c("");
		final String quoteReplacement = unnamed.F.c("");
		final String lessThanReplacement = unnamed.F.c("");
		final String greaterThanReplacement = unnamed.F.c("");
		final String pipeReplacement = unnamed.F.c("");

		if (name == null) {
			return null;
		}

		if (replaceWildcards) {
			StringBuffer buffer = new StringBuffer();
			for (char c : name.toCharArray()) {
				if (c == '\\') {
					buffer.append(backslashReplacement);
				} else if (c == '/') {
					buffer.append(slashReplacement);
				} else if (c == '%') {
					buffer.append(percentReplacement);
				} else if (c == ':') {
					buffer.append(colonReplacement);
				} else if (c == '*') {
					buffer.append(asteriskReplacement);
				} else if (c == '?') {
					buffer.append(questionReplacement);
				} else if (c == '"') {
					buffer.append(quoteReplacement);
				} else if (c == '<') {
					buffer.append(lessThanReplacement);
				} else if (c == '>') {
					buffer.append(greaterThanReplacement);
				} else if (c == '|') {
					buffer.append(pipeReplacement);
				} else {
					buffer.append(c);
				}
			} // for i
			return buffer.toString();

		} else {
			if (name.indexOf('%') == -1) {
				return name;
			}
		}

		name = replaceAll3(name, backslashReplacement, unnamed.F.c(""));
		name = replaceAll3(name, slashReplacement, "");

		name = replaceAll3(name, percentReplacement, unnamed.F.c(""));

		name = replaceAll3(name, colonReplacement, unnamed.F.c(""));
		name = replaceAll3(name, asteriskReplacement, unnamed.F.c(""));

		name = replaceAll3(name, questionReplacement, unnamed.F.c(""));
		name = replaceAll3(name, quoteReplacement, "");

		name = replaceAll3(name, lessThanReplacement, unnamed.F.c(""));
		name = replaceAll3(name, greaterThanReplacement, unnamed.F.c(""));

		name = replaceAll3(name, pipeReplacement, "");
		return name;
	}

	/**
	 * Returns the portion of the url like "http://host.example:80" by extracting the protocol, host and port
	 * out of the url parameter. This method does not return trailing /.
	 * 
	 * @param url
	 *          the source string url
	 * 
	 * @return portion of the url NOT containing trailing /, or null if the url cannot be parsed
	 */
	public static String getUrlOrigin(String url) {
		try {
			URL urlObj = new URL(url);
			int port = urlObj.getPort();
			if (port <= 0) {
				return urlObj.getProtocol() + unnamed.F.c("") + urlObj.getHost();
			} else {
				return urlObj.getProtocol() + unnamed.F.c("") + urlObj.getHost() + unnamed.F.c("") + port;
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, "", unnamed.F.c("") + url + unnamed.F.c("") + ex.getMessage());
			return null;
		}
	}

	/**
	 * Writes the input stream to a file. The caller has to close the input stream.
	 * 
	 * @param file
	 *          the destination, where the bytes are written to.
	 * @param desiredSize
	 *          how many bytes to copy from the source input stream
	 * @param is
	 *          the source
	 * 
	 * @return whether we were successful or not
	 */
	public static boolean writeLimitedStream(File file, long desiredSize, InputStream is) {
		BufferedOutputStream os = null;

		try {
			long counter = 0;
			os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			int toRead = desiredSize >= buffer.length ? buffer.length : (int) desiredSize;
			while ((bytesRead = is.read(buffer, 0, toRead)) != -1) {
				counter += bytesRead;
				os.write(buffer, 0, bytesRead);
				if (counter >= desiredSize) {
					break;
				}
				if ((counter + toRead) > desiredSize) {
					toRead = (int) (desiredSize - counter);
				}
			}
			return true;

		} catch (Exception ex) {
			LoggingFW.log(40000, "", unnamed.F.c("") + ex.getMessage());
			return false;

		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException ex) {
				// Whatever...
			}
		}
	}

	/**
	 * Moves the source file to the destination.
	 * 
	 * @param source
	 *          source to move from
	 * @param destination
	 *          destination to move to
	 */
	public static boolean copyFile2(File source, File destination) {
		return moveFile(source, destination, 1000);
	}

	/**
	 * Escapes or unescapes the XML special characters of a string.
	 * 
	 * @param ignoreCharset_2B_Deleted
	 *          true to replace the special characters with their escapes, false to replace the escapes.
	 * 
	 * @return the converted string
	 */
	public static String escapeXml(String str, boolean ignoreCharset_2B_Deleted) {
		final String lt = unnamed.F.c("");
		final String gt = unnamed.F.c("");
		final String amp = unnamed.F.c("");
		final String apos = unnamed.F.c("");
		final String quot = unnamed.F.c("");

		if (ignoreCharset_2B_Deleted) {
			StringBuffer buffer = new StringBuffer();
			for (char c : str.toCharArray()) {
				if (c == '<') {
					buffer.append(lt);
				} else if (c == '>') {
					buffer.append(gt);
				} else if (c == '&') {
					buffer.append(amp);
				} else if (c == '\'') {
					buffer.append(apos);
				} else if (c == '"') {
					buffer.append(quot);
				} else {
					buffer.append(c);
				}

			} // for i
			return buffer.toString();
		}

		str = replaceAll3(str, lt, unnamed.F.c(""));
		str = replaceAll3(str, gt, unnamed.F.c(""));
		str = replaceAll3(str, amp, unnamed.F.c(""));
		str = replaceAll3(str, apos, "");
		str = replaceAll3(str, quot, "");

		return str;
	}

	/**
	 * Returns true if the portion of the string before startChar is blank.
	 * 
	 * @param value
	 * @param startChar
	 *          a char that signifies the end of the string we want.
	 * 
	 * @return
	 *         true if the portion of the string before startChar is blank, false for a null or empty value
	 */
	public static boolean isBlankBeforeChar(String value, char startChar) {
		if (value == null || value.length() == 0) {
			return false;
		}

		int idx = value.indexOf(startChar);
		if (idx >= 0) {
			String left = value.substring(0, idx);
			return isNullOrEmpty(left);

		} else {
			return isNullOrEmpty(value);
		}
	}

	/**
	 * Formats the millis in a time zone having the given offset.
	 * 
	 * @param millis
	 *          timestamp
	 * @param offsetMinutes
	 *          the desired offset from GMT.
	 * 
	 * @return
	 *         a formatted date-time.
	 */
	public static String formatDateTimeForOffset(long millis, float offsetMinutes) {

		try {

			TimeZone sysTimeZone = TimeZone.getDefault();
			int defOffset = sysTimeZone.getRawOffset();
			if (defOffset == -23232) {
				System.out.println(unnamed.F.c(""));
			}

			int offsetMsec = (int) offsetMinutes * 60000;
			String[] ids = TimeZone.getAvailableIDs(offsetMsec);
			if (ids == null || ids.length <= 0) {
				return formatDateTime2(millis);
			}

			TimeZone SimpleTimeZone = null;
			SimpleTimeZone = TimeZone.getTimeZone(ids[0]);

			for (String id : ids) {
				if (id.equalsIgnoreCase(System.getProperty(unnamed.F.c(""), ""))) {
					TimeZone compare = TimeZone.getTimeZone(id);

					if (SimpleTimeZone.getRawOffset() == offsetMsec) {
						SimpleTimeZone = compare;
						break;
					}
				}
			} // for

			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			df.setTimeZone(SimpleTimeZone);

			String s = df.format(new Date(millis));
			return s;

		} catch (Exception e) {
			return EMPTY;
		}
	}

	/**
	 * Reads text from an input stream.
	 * 
	 * @param is
	 *          the input stream assumed to be at the beginning.
	 * @param expectedBytes
	 *          how many bytes we are expecting. Put 0 if you want to read all remaining bytes.
	 * 
	 * @return the string version of the input stream.
	 */
	public static String readStreamToString(final InputStream is, long expectedBytes) {
		if (expectedBytes > 0) {
			return readTextLimited(is, expectedBytes);
		}

		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(is, writer, "");
			String s = writer.toString();
			System.out.println(unnamed.F.c("") + s.length());
			return s;

		} catch (IOException ex) {
			LoggingFW.log(40000, "", unnamed.F.c(""), ex);
			return "";
		}
	}

	/**
	 * Appends a file to another and deletes the source. If the destination does not exist, the source is
	 * moved there.
	 * 
	 * @param source
	 *          source file
	 * @param dest
	 *          destination
	 * 
	 * @return
	 *         true if we succeed, false if we fail.
	 * 
	 * @see #copyFileToStream(File, OutputStream)
	 * @see #copyFile2(File, File)
	 */
	public static boolean appendFileAndDelete(File source, File dest) {
		if (dest.exists()) {
			try {
				OutputStream os = new FileOutputStream(dest, true);
				copyFileToStream(source, os);
				source.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, "", unnamed.F.c("") + source.toString() + unnamed.F.c("") + dest.toString() + unnamed.F.c("") + e.getMessage());
				return false;
			}

		}
		return copyFile2(source, dest);
	}

	/**
	 * Pads a given string on the left to a length.
	 * 
	 * @param value
	 *          a string to be left padded; null is treated as empty
	 * @param totalLength
	 *          total length requested. If the given string length is not less than this, this returns the
	 *          given string.
	 * @param ch
	 *          the char to put on the left hand side.
	 * 
	 * @return
	 *         A string left padded with the ch requested. For example, if the original string is abc,
	 *         the length is 5 and ch is 0, this returns 00abc.
	 */
	public static String padLeft(String value, int totalLength, char ch) {
		if (value == null) {
			value = EMPTY;
		}

		if (value.length() >= totalLength) {
			return value;
		}

		char[] chars = new char[totalLength];
		int index = 0;
		for (int i = 0; i < totalLength; i++) {
			if (i < totalLength - value.length()) {
				chars[i] = ch;
			} else {
				chars[i] = value.charAt(index++);
			}
		}

		return new String(chars);
	}

	/**
	 * Gets the code of the given string with a length of 4.
	 * 
	 * @param str
	 *          the string to convert
	 * @return
	 *         the code
	 */
	public static String shortenString(String str) {
		return soundexCode(str, 4);
	}

	/**
	 * Returns a byte array for the file given.
	 * 
	 * @param file
	 *          file to convert to bytes.
	 * 
	 * @return byte array for the file.
	 * 
	 * @throws IOException
	 *           if not all bytes of the file could be read
	 * @throws FileNotFoundException
	 */
	public static byte[] readFileBytes(File file) throws IOException, FileNotFoundException {
		int desired = 0;
		byte[] bytes = new byte[(int) (desired = (int) (file.length()))];

		FileInputStream is = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);

		int total = bis.read(bytes, 0, bytes.length);

		is.close();

		if (total != desired) {
			throw new IOException(unnamed.F.c(""));
		}

		return bytes;

	}

	/**
	 * Formats a value as currency using the US locale.
	 * 
	 * @param value
	 * @return the formatted value
	 */
	public static String formatUsCurrency(double value) {
		Currency aCurrency = Currency.getInstance(unnamed.F.c(""));
		NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.US);
		cf.setCurrency(aCurrency);
		return cf.format(value);
	}

	/**
	 * Counts the number of levels between two directories of f1 and f2. Works for both files or directories.
	 * 
	 * @param f1
	 * @param f2
	 * @return
	 *         the level difference between two given folders if positive. If they are the same, this returns
	 *         0. If they are on different sub-trees, this returns -1
	 */
	public static int countLevelsBetween(File f1, File f2) {

		if (f1.getParentFile() == null) {
			return -1;
		}

		if (f1.getAbsolutePath().equals(f2.getAbsolutePath())) {
			return 0;
		} else if (f1.getParentFile().getAbsolutePath().equals(f2.getAbsolutePath())) {
			return f1.isFile() ? 0 : 1;
		} else {
			if (f1.isFile()) {
				f1 = f1.getParentFile();
			}
			int result = countLevelsBetween(f1.getParentFile(), f2);
			return result == -1 ? -1 : result + 1;
		}
	}

	/**
	 * Pads an integer to the left. 10 (pad to length 3) = e.g. 010
	 * 
	 * @param number
	 *          the numeric value to pad.
	 * @param desiredLength
	 *          the total length that we desire
	 * 
	 * @return
	 *         a string containing the integer padded to the left. If the given number's length is greater
	 *         than the desired length, this will return the original version.
	 */
	public static String formatPaddedNumber(long number, int desiredLength) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(desiredLength);
		nf.setGroupingUsed(false);
		return nf.format(number);
	}

	/**
	 * Writes a byte array to a file.
	 * 
	 * @param file
	 *          the file to create/write to.
	 * @param payload
	 *          bytes to write
	 * @param disposable
	 *          whether to append to the file instead of overwriting it.
	 * 
	 * @return
	 *         true if success. Otherwise, it returns false.
	 */
	public static boolean writeBytes(File file, byte[] payload, boolean disposable) {

		if (System.getProperty(unnamed.F.c("")) != null) {
			if (System.getProperty(unnamed.F.c("")).equals(unnamed.F.c(""))) {
				sleepQuietly(1000);
				return true;
			}
		}

		try {
			FileOutputStream fos = new FileOutputStream(file, disposable);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(payload);
			bos.close();
			fos.close();
			return true;

		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Builds a readable name out of the part of an address before the '@'. Digits and some symbols are
	 * dropped, separators become spaces and the words are capitalized.
	 * 
	 * @param line
	 *          one line or one word to clean.
	 * 
	 * @return
	 *         the readable name; the line itself if it has no '@', or an empty string for a blank line.
	 */
	public static String toReadableName(String line) {
		if (line == null || line.trim().length() == 0) {
			return EMPTY;
		}
		int atPos = line.indexOf('@');
		if (atPos == -1) {
			return line;
		}
		line = line.substring(0, atPos);

		char[] ca = line.toCharArray();
		StringBuffer sb = new StringBuffer(line.length());
		for (int i = 0; i < line.length(); i++) {
			switch (ca[i]) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case '!':
				case '\'':
				case '"':
				case '~':
				case '^':
				case '<':
				case '>':
				case '%':
					break;
				case ';':
				case ':':
				case '_':
				case '-':
				case ',':
				case '.': {
					if (false) {
						sb.append(ca[i]);
					} else {
						sb.append(' ');
					}
					break;
				}
				default: {
					sb.append(ca[i]);

				}
			}
		}

		String temp = sb.toString();
		return capitalizeWords(temp);
	}

	/**
	 * Converts a string representation of a hex value back to a byte array. Given a String of hex values
	 * (Example, "24B90D"), this function will generate a byte array equivalent.
	 * 
	 * @param toBeConverted
	 *          string to convert to byte array.
	 * 
	 * @return
	 *         a byte array
	 */
	public static byte[] hexToBytes(String toBeConverted) {

		// The string must have 2N length.
		//
		byte[] buffer = new byte[toBeConverted.length() / 2];

		// Now, traverse every two characters in the toBeConverted and make them bytes
		//
		for (int i = 0, bufferIdx = 0; i < toBeConverted.length(); i += 2) {

			String s = toBeConverted.substring(i, i + 2);
			buffer[bufferIdx++] = (byte) Integer.parseInt(s, 16);
		}

		return buffer;
	}

	/**
	 * Obtains the addresses of all local network interfaces and collects them into an array of strings.
	 * 
	 * @return
	 *         array containing all of the host's IP addresses, or null if the interfaces cannot be read.
	 */
	public static String[] getLocalIpAddresses() {
		List<String> list = new ArrayList<String>(10);
		String[] x = new String[1];
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> addrs = netint.getInetAddresses();
				for (InetAddress addr : Collections.list(addrs)) {
					list.add(addr.getHostAddress());
				}
			}

		} catch (SocketException e) {
			return null;
		}
		return (String[]) list.toArray(x);
	}

	/**
	 * Gets number of milliseconds passed since the start of the day.
	 * 
	 * @return
	 *         number of milliseconds elapsed since the start of the day
	 * 
	 * @see #getStartOfDayMillis()
	 */
	public static long getElapsedMillis() {
		return System.currentTimeMillis() - getStartOfDayMillis();
	}

	/**
	 * Gets the midnight...
	 * 
	 * @param millis
	 *          given date/time
	 * 
	 * @return
	 *         date/time at 12:00 AM.
	 */
	public static long getStartOfDay(long millis) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(millis);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);

		return cal.getTimeInMillis();

	}

	/**
	 * This method configures the proxy server for every web connection from that point on by setting or
	 * clearing the matching system properties.
	 * 
	 * @param proxyHost
	 *          name of the proxy server.
	 * @param httpProxyPort
	 *          http proxy port
	 * @param httpsProxyPort
	 *          HTTPS proxy port
	 * @param proxyOption
	 *          an additional proxy setting, if any
	 * @param newHttpProxyUser
	 *          http proxy user name, if any/needed
	 * @param newHttpProxyPassword
	 *          http proxy user password, if any/needed
	 * 
	 */
	public static void configureProxy(String proxyHost, int httpProxyPort, int httpsProxyPort, String proxyOption, String newHttpProxyUser, String newHttpProxyPassword) {
		if (proxyHost != null && proxyHost.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyHost);
			System.setProperty(unnamed.F.c(""), unnamed.F.c(""));
		} else {
			System.clearProperty(unnamed.F.c(""));
			System.clearProperty(unnamed.F.c(""));
		}

		if (httpProxyPort > 0) {
			System.setProperty(unnamed.F.c(""), EMPTY + httpProxyPort);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (proxyHost != null && proxyHost.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyHost);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}
		if (httpsProxyPort > 0) {
			System.setProperty(unnamed.F.c(""), EMPTY + httpsProxyPort);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (proxyOption != null && proxyOption.length() > 0) {
			System.setProperty(unnamed.F.c(""), proxyOption);
		} else {
			System.clearProperty(unnamed.F.c(""));
		}

		if (newHttpProxyUser != null && newHttpProxyPassword != null && newHttpProxyUser.length() > 0 && newHttpProxyPassword.length() > 0) {
			System.setProperty(unnamed.F.c(""), newHttpProxyUser);
			System.setProperty(unnamed.F.c(""), newHttpProxyPassword);
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return (new PasswordAuthentication(newHttpProxyUser, newHttpProxyPassword.toCharArray()));
				}
			});
		}

	}

	/**
	 * Adds or subtracts a fixed offset of 11078652.
	 */
	public static long adjustOffset(long value, boolean add) {

		int offset = 11078652;

		if (add) {
			return value + offset;
		} else {
			return value - offset;
		}
	}

	/**
	 * Splits a given string into lines by calling readLine on a line number reader.
	 * 
	 * @param str
	 *          the multi-lines of string
	 * 
	 * @return
	 *         array of strings representing each line
	 */
	public static String[] splitLines2(final String str) {
		List<String> list = new ArrayList<String>(20);
		if (str == null) {
			return new String[] {};
		}

		try {
			String aLine = null;
			LineNumberReader lnReader = new LineNumberReader(new StringReader(str));
			while ((aLine = lnReader.readLine()) != null) {
				list.add(aLine);
			}
			lnReader.close();
		} catch (IOException ex) {
			// Shouldn't happen anyway...
		}

		String[] sa = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			sa[i] = (String) list.get(i);
		}

		return sa;
	}

	/**
	 * Swaps two elements of a list.
	 * 
	 * @param list
	 *          list of objects to swap.
	 * @param idx1
	 *          index of first object
	 * @param idx2
	 *          index of second object
	 * 
	 * @return
	 *         true if we successfully swap the two objects; otherwise, it returns false.
	 * 
	 */
	public static <T> boolean swapElements(List<T> list, int idx1, int idx2) {
		if (list == null) {
			return false;
		} else if (idx1 < 0 || idx2 < 0) {
			return false;
		} else if (idx1 >= list.size() || idx2 >= list.size()) {
			return false;
		}

		T o = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, o);

		return true;
	}

	public static final int TWO = 2;

	/**
	 * Builds a report listing the known codes, marking the one matching the given value.
	 * 
	 * @param sClue
	 *          the value to parse to int to find the code.
	 * 
	 * @return
	 *         a string, one line per known code.
	 */
	public static String buildCodeReport(String sClue) {
		StringBuffer potato = new StringBuffer();
		List<String> list = new ArrayList<String>();

		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));
		list.add(unnamed.F.c(""));

		if (sClue == null) {
			sClue = "";
		}

		String identified = sClue;
		try {
			identified = padLeft(parseLeadingInt(sClue) + "", CommonUtil.TWO, '0');
		} catch (VelroniaException e) {
			LoggingFW.log(30000, "", unnamed.F.c("") + sClue);
			// Don't care.
		}

		for (String key : list) {
			String qualifier = "";
			if (key.substring(0, 2).equalsIgnoreCase(identified)) {
				qualifier = unnamed.F.c("");
			}
			potato.append(unnamed.F.c("")).append(key.substring(0, 2)).append("").append(qualifier).append(unnamed.F.c("")).append(key).append(unnamed.F.c("")).append("\r\n");
		}

		return potato.toString();

	}

	/**
	 * Removes the marked sections from a string, or overwrites them with spaces.
	 * 
	 * @param str
	 *          the string to scan for markers.
	 * @param marker
	 *          value representing the marker of the section to remove.
	 * @param fillWithSpaces
	 *          whether to use spaces to fill out equivalent to the size of the marked section or not...
	 * 
	 * @return
	 *         string without the marked sections.
	 */
	public static String removeMarkedSection(String str, String marker, boolean fillWithSpaces) {

		StringBuffer sb = new StringBuffer(str.length());
		char[] ca = str.toCharArray(); // convert to chars

		// Construct things that we want to look for
		//
		String lookingFor1 = unnamed.F.c("") + marker + unnamed.F.c("");
		String lookingFor2 = unnamed.F.c("") + marker + unnamed.F.c("");

		// Mark the ranges
		//
		int iMark1 = PatternMatcher.findIndex(str, lookingFor1);
		int iMark2 = PatternMatcher.findIndexFrom(str, lookingFor2, iMark1 + lookingFor1.length());
		if (iMark1 > 0 && iMark2 > 0) { // found some...

			if (fillWithSpaces) {

				// Walk through the series of character array... from the start of mark 1 to the end
				// of mark 2...
				//
				for (int i = iMark1; i < iMark2 + lookingFor2.length(); i++) {
					if (ca[i] > 13) { // 13 = 0xD
						ca[i] = ' ';
					}
				}

				sb.append(ca);

			} else {
				sb.append(str.substring(0, iMark1)); // Append to beginning
				sb.append(str.substring(iMark2 + lookingFor2.length(), str.length())); // Append to end
			}

			// To make sure we don't have another marked section, call it again
			str = sb.toString();
			return CommonUtil.removeMarkedSection(str, marker, fillWithSpaces);

		}
		return str;
	}
}

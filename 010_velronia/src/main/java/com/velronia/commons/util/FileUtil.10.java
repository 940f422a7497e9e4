package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class FileUtil {
	public static final long GIGABYTE = 1073741824L;
	public static final long TERABYTE = (long) (GIGABYTE * 1024);
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));
	public static final String EMPTY = "";
	public static final String DEFAULT_TIMESTAMP_FORMAT = "";
	private static final String EMPTY_STRING = "";
	public static final String CRLF = "\r\n";
	public static final String BLANK = "";
	
	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = KILOBYTE * 1024;
	public static final long MILLIS_PER_DAY = 86400000L;
	public static final long MILLIS_PER_SECOND = 1000;

	/**
	 * @param dir Start directory or file
	 * @param filePaths List that will be filled in this method, example <CODE>new ArrayList<String>(1000)</CODE>; may be null
	 * @return List of file paths inside and including root directory
	 */
	public static Collection<String> listFilePaths(File dir, Collection<String> filePaths) {

		if (filePaths == null) {
			filePaths = new ArrayList<String>(1000);
		}

		if (dir.isFile()) {
			filePaths.add(dir.getPath());
			return filePaths;
		}
		filePaths.add(dir.getPath());

		File files[] = dir.listFiles();
		if (files != null) {
			for (int i=0, j=0; j < files.length; i++, j++) {
				listFilePaths(files[i], filePaths);
			}
		}
		return filePaths;
	}
	
	/**
	 * @param userAgent May be null
	 * @return Returns the page content
	 * @throws VelroniaException
	 */
	public static String fetchUrl(String url, int umsec, String userAgent) throws VelroniaException {
		return fetchUrlWithHeaders(url, umsec, userAgent, null);
	}
	
	/**
	 * Writes an input stream to a file. 
	 * The input stream is not closed from within this method
	 * @return true when the whole stream was written
	 */
	public static boolean writeStreamToFile(File outFile, InputStream in) {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			byte[] buf = new byte[1024];
			int size = 1024;
			int len;
			while ((len = in.read(buf, 0, size)) != -1) {
				if (len == -1) {
					break;
				}
				out.write(buf, 0, len);
			}
			
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}
		return false;
	}
	
	public static boolean copyFile2(File file1, File file2) {
		return moveFile(file1, file2, 1000);
	}
	
	/**
	 * Delegates to {@link #collapseWhitespace(String, boolean, boolean)} with the last flag off
	 */
	public static String normalizeText(String data, boolean convertLineBreaks) {
		return collapseWhitespace(data, convertLineBreaks, false);	
	}
	
	/**
	 * Prints a message followed by memory information
	 * @param msg Message that will be printed before printing the memory information
	 */
	public static void printDiagnostics(String msg) {
		System.out.println(StringDecoder.decode("") + msg + StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + totalMemoryMb());
		System.out.println(StringDecoder.decode("") + getMemoryUsage());
		System.out.println(StringDecoder.decode("") + getMaxMemoryMb());
	}

	/**
	 * Replaces characters that are special in paths, or maps the replacements back
	 * @param path
	 * @param includeSeparators when true each special character is replaced; otherwise the replacements are mapped back
	 * @return null when path is null
	 */
	public static String sanitizePath(String path, boolean includeSeparators) {
		String OPTION_PATH_BACK_SLASH = StringDecoder.decode("");
		String OPTION_PATH_FORWARD_SLASH = StringDecoder.decode("");
		String OPTION_PATH_PERCENTAGE = StringDecoder.decode("");
		String OPTION_PATH_COLON = StringDecoder.decode("");
		String OPTION_PATH_ASTERISK = StringDecoder.decode("");
		String OPTION_PATH_QUESTION_MARK = StringDecoder.decode("");
		String OPTION_PATH_QUOTE = StringDecoder.decode("");
		String OPTION_PATH_LESS_THAN = StringDecoder.decode("");
		String OPTION_PATH_GREATER_THAN = StringDecoder.decode("");
		String OPTION_PATH_BINARY_OR = StringDecoder.decode("");

		if (path == null) {
			return null;
		}
		
		if (includeSeparators) {
			StringBuffer filterPath = new StringBuffer();
			for (char c : path.toCharArray()) {
				if (c == '\\') {
					filterPath.append(OPTION_PATH_BACK_SLASH);
				} else if (c == '/') {
					filterPath.append(OPTION_PATH_FORWARD_SLASH);
				} else if (c == '%') {
					filterPath.append(OPTION_PATH_PERCENTAGE);
				} else if (c == ':') {
					filterPath.append(OPTION_PATH_COLON);
				} else if (c == '*') {
					filterPath.append(OPTION_PATH_ASTERISK);
				} else if (c == '?') {
					filterPath.append(OPTION_PATH_QUESTION_MARK);
				} else if (c == '"') {
					filterPath.append(OPTION_PATH_QUOTE);
				} else if (c == '<') {
					filterPath.append(OPTION_PATH_LESS_THAN);
				} else if (c == '>') {
					filterPath.append(OPTION_PATH_GREATER_THAN);
				} else if (c == '|') {
					filterPath.append(OPTION_PATH_BINARY_OR);
				} else {
					filterPath.append(c);
				}
			}
			return filterPath.toString();
		}
		
		
		if (path.indexOf('%') == -1) {
			// No sense in reencoding.
			return path;
		}

		path = replaceAll2(path, OPTION_PATH_BACK_SLASH, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_FORWARD_SLASH, "");
		path = replaceAll2(path, OPTION_PATH_PERCENTAGE, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_COLON, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_ASTERISK, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_QUESTION_MARK, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_QUOTE, "");
		path = replaceAll2(path, OPTION_PATH_LESS_THAN, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_GREATER_THAN, StringDecoder.decode(""));
		path = replaceAll2(path, OPTION_PATH_BINARY_OR, "");
		
		return path; 
	}

	/**
	 * Returns a timestamp string in the default format
	 */
	public static String getDefaultString() {
		return timestampString(null);
	}

	/**
	 * Deletes file (or folder with all files, subfolder and files in the directory including
	 * the directory)
	 */ 
	public static boolean deleteRecursively(File path) {

		if (!path.exists()) {
			return false;
		}

		if (path.isDirectory()) {
			String files[] = path.list();
			if (files == null) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				if (!deleteRecursively(new File(path, files[i]))) {
					return false;
				}
			}
		}
		return path.delete();
	}       

	/**
	 * Removes begin and end characters from a string. For example, remove [[ and ]]
	 * @param input
	 * @param len number of characters removed from each end
	 */
	public static String trimBothEnds(String input, int len) {
		return mapCharPairs(input.substring(len, input.length() - len));
	}
	
	/**
	 * Appends a message to 'aFile'
	 */
	public static boolean appendToFile(File aFile, String aMessage) {
		try	{
			FileWriter fw = new FileWriter(aFile, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(aMessage);
			pw.flush();
			pw.close();
			fw.close();
		}
		catch (IOException aexcp) {
			LoggingFW.log(40000, EMPTY, aexcp.getMessage());
			return false;
		}
		return true;
	}       

	public static void writeFile(File file, OutputStream out) throws IOException {
		copyFileWithProgress(file, out, null);
	}
	
	/**
	 * @param inDir
	 * @param filter -- Null filter means no filter
	 * @param depth -- 0 means ignore sub-directories, -1 means no more processing
	 * @return latest modification time found, 0 when none
	 */
	public static long getLatestModified(File inDir, FilenameFilter filter, int depth) {

		long latest =0;
		if (depth < 0) {
			return 0; // Nothing was found.
		}

		if (!inDir.exists()) {
			return 0;
		}
		if (inDir.isFile()) {
			return inDir.lastModified();
		}
		File[] files = null;
		if (filter == null) {
			files = inDir.listFiles();
		} else {
			files = inDir.listFiles(filter);
		}

		if (files == null) {
			return 0; // No files.
		} else {

			for (int i=0; i < files.length; i++) {

				long lastModified = 0;
				if (files[i].isDirectory()) {
					// Check recursively
					lastModified = getLatestModified(files[i], filter, depth-1);
				}
				
				// If it is a regular file then deal with it here.
				if (files[i].isFile()) {
					lastModified = files[i].lastModified();
				}
				
				// Decide
				if (lastModified > latest) {
					latest = lastModified;
				}
			} 
			return latest;
		}
	}	

	/**
	 * @param input
	 * @param country when true words are found with a word BreakIterator, otherwise runs of letters and digits are taken
	 * @return Returns empty list when input is empty or null
	 */
	public static List<String> splitWords(String input, boolean country) {
		List<String> list = new ArrayList<String>();
		if (input == null || input.isEmpty()) {
			return list;
		}
		if (country) {
			BreakIterator biter = BreakIterator.getWordInstance();				
			biter.setText(input);

			int start = biter.first();
			int end = biter.next();

			while (end != -1) {

				if (Character.isLetterOrDigit(	input.charAt(start))) {
					list.add(input.substring(start, end));
				}
				start = end;
				end = biter.next();

			}
		} else {
			
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < input.length(); i++) {
				if (Character.isLetterOrDigit(	input.charAt(i))) {
					sb.append(input.charAt(i));
				} else {
					if (sb.length() > 0) {
						list.add(sb.toString());	
						sb.setLength(0);					
					}
				}
			}
			if (sb.length() > 0) {
				list.add(sb.toString());	
				sb.setLength(0);					
			}			
		}
		return list;
	}	

	public static boolean isSelfChecksumValid(String value) {
		if (value == null || value.length() < 10) {
			return false;
		}
		try {
			// Layout: two decimal digits giving the seed length, then the seed,
			// then the checksum computed from the seed.
			int checksumSize = Integer.parseInt(value.substring(0, 2));
			String seed = value.substring(2,2+checksumSize);
			String checksum = value.substring(2+checksumSize);
			String checksumComputed = keyedHash(seed, StringDecoder.decode(""));
			if (checksumComputed.equals(checksum)) {
				return true;
			}
		} catch (Exception e) {			
		}
		return false;
	}
	
	/**
	 * @param input String to be padded
	 * @param maxLength length of returned string
	 * @param padCharacter character to be added at right
	 * @return padded string
	 */
	public static String padRight(String input, int maxLength, char padCharacter) {
		int i = 0;
		if (input == null) {
			input = EMPTY;
		}
		
		if (input.length() >= maxLength) {
			return input;
		}

		char buf[] = new char[maxLength];
		
		while(i < maxLength) {
			if (i < input.length()) {
				buf[i] = input.charAt(i);
			} else {
				buf[i] = padCharacter;
			}
			i++;
		}
		return new String(buf);
	}
	
	
	/**
	 * Searches target in array from start using a prefix table; returns -1 when not found
	 */
	public static int indexOfBytes(byte[] array, byte[] target, int start) {
	    int[] failure = computePrefixTable(target);
	 
	    int j = 0;
	    for (int i = start; i < array.length; i++) {
	        while (j > 0 && target[j] != array[i]) {
	            j = failure[j - 1];
	        }
	        if (target[j] == array[i]) { j++; }
	        if (j == target.length) {
	            return i - target.length + 1;
	        }
	    }
	    return -1;
	}
	
	/**
	 * Returns cipher suites of the SSLSocketFactory. If the call fails a null value is returned
	 */
	public static String[] getSslCipherSuites() {
		SSLSocket sslSocket;
		try {
			sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			return sslSocket.getSupportedCipherSuites();
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}
	
	public static String toHexColor(Color c) {
		String r = String.format("%02x", c.getRed());
		String g = String.format("%02x", c.getGreen());
		String b = String.format("%02x", c.getBlue());
		return r + g + b;
	}	

	
	public static void configureProxy(String httpProxyHost, int httpProxyPort, final int httpsProxyPort, final String httpsProxyHost, final String username, final String password) {
		
		if (httpProxyHost != null && httpProxyHost.length() > 0) {

			System.setProperty(StringDecoder.decode(""), httpProxyHost);
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			System.clearProperty(StringDecoder.decode(""));
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpProxyPort > 0) {
			System.setProperty(StringDecoder.decode(""), "" + httpProxyPort);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpProxyHost != null && httpProxyHost.length() > 0) {
			System.setProperty(StringDecoder.decode(""), httpProxyHost);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpsProxyPort > 0) {
			System.setProperty(StringDecoder.decode(""), "" + httpsProxyPort);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (httpsProxyHost != null && httpsProxyHost.length() > 0) {
			System.setProperty(StringDecoder.decode(""), httpsProxyHost);
		} else {
			System.clearProperty(StringDecoder.decode(""));
		}

		if (username != null && password != null && username.length() > 0 && password.length() > 0) {
			System.setProperty(StringDecoder.decode(""), username);
			System.setProperty(StringDecoder.decode(""), password);
			
			Authenticator.setDefault(
					new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(username, password.toCharArray());
						}
					}
					);

		};	
	}
	
	private static char randomUpperCaseLetter() {
		return (char) randomInt((int) 'A', (int) 'Z');
	}
	
	/**
	 * @param sPageURL URL fetched and result is returned
	 * @param umsec Time in milliseconds used for connection and read timeout 
	 * @param userAgent User Agent, may be null
	 * @param headers Optional headers (may be null). It will be updated with the HTTP header of the url
	 * @return page content
	 * @throws VelroniaException when the page cannot be fetched
	 */
	public static String fetchUrlWithHeaders(String sPageURL, int umsec, String userAgent, Map<String, List<String>> headers) throws VelroniaException {
		
		// The HTTP client is tried first; null means it did not handle the URL
		String content = new HttpFetcher(umsec).fetch(sPageURL, userAgent, headers);
		if (content != null) {
			return content;
		}
		URLConnection connection = null;
		URL url = null;
		Map<String, List<String>> responseHeaders = null;
		try {

			url = new URL(sPageURL);
			connection = url.openConnection();
			connection.setConnectTimeout(umsec);
			connection.setReadTimeout(umsec);
			
			if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty(StringDecoder.decode(""), userAgent);
			}

			connection.connect();
			InputStream in = connection.getInputStream();

			if (headers != null) {
				responseHeaders = connection.getHeaderFields();
				if (responseHeaders != null) {
					headers.putAll(responseHeaders);
				}
			}
			
			BufferedReader stream = new BufferedReader(new InputStreamReader(in));
			StringBuffer php = new StringBuffer(4096);
			String s;
			while((s=stream.readLine()) != null) {
				php.append(s).append(LINE_SEPARATOR);
			}
			stream.close();
			in.close();
			return php.toString();

		} catch (SSLException sslException) {
			throw new VelroniaException(sslException.getMessage(), 1000001);
		} catch (IOException networkException) {
			if (networkException instanceof FileNotFoundException) {
				throw new VelroniaException(StringDecoder.decode(""), 1000002);
			}
			throw new VelroniaException(networkException.getMessage(), 1000003);
		}
	}

	public static int findFirstValidIndex(int i) {
		int temp = i;
		while (temp < Integer.MAX_VALUE) {
			if (isPrime(temp)) {
				return temp;
			}
			temp = temp +1;
		}
		return 3;
	}
	
	public static long getStartOfToday() {
		GregorianCalendar d = new GregorianCalendar();
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d.getTimeInMillis();
	}

	/**
	 * Returns the time in milliseconds of the current day +- number of days specified using <code>numberOfDays</code>
	 * @param numberOfDays if numberOfDays is       0, then start of today will be returned
	 *                     if numberOfDays is       -1, then start of yesterday is returned 
	 *                     if numberOfDays is      +1, then start of tomorrow is returned
	 * @param useTimeZoneOffset When this flag is set, this method add the time zone offset
	 */
	@SuppressWarnings("deprecation")
	public static long getDayStartMillis(int numberOfDays, boolean useTimeZoneOffset) {
		GregorianCalendar d = new GregorianCalendar();
		d.add(Calendar.DAY_OF_MONTH, numberOfDays);		
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		long ret = d.getTimeInMillis();

		if (useTimeZoneOffset) {
			TimeZone timezoneDefault = TimeZone.getDefault();
			GregorianCalendar currentCalendar = new GregorianCalendar(timezoneDefault);
			int timezoneOffsetMilli = timezoneDefault.getOffset(currentCalendar.getTimeInMillis());
			ret += timezoneOffsetMilli;
		}
		return ret;
	}
	
	/**
	 * Splits a string into specific chunk size
	 */
	public static String[] splitIntoChunks(String input, int chunkSize) {

		int totalChunks = 0;
		if ((input.length()%chunkSize)==0) {
			totalChunks = input.length() / chunkSize;
		} else {
			totalChunks = input.length() / chunkSize + 1;
		}

		int length = input.length();
		String output[] = new String[totalChunks];

		int count = 0;
		int cursor = 0;
		for (int i=0; i < totalChunks; i++) {

			if (length < cursor+chunkSize ) {
				output[count++] = input.substring(cursor);
			} else {
				output[count++] = input.substring(cursor, cursor + chunkSize);
			}
			cursor = cursor + chunkSize;

		}
		return output;
	}

	/**
	 * Compare two hosts (for exmaple: www.google.com and www.google.com. The
	 * input must be hostnames or IPAddress. If the incoming value begins with a
	 * protocol (e.g. http://), results will be wrong.
	 * 
	 * This method handles IPV4 or IPV6
	 * 
	 * @return Returns true when both hosts are the same
	 */
	public static boolean sameHost(String a, String b) {
		try {
			InetAddress ia = InetAddress.getByName(a);
			InetAddress ib = InetAddress.getByName(b);
			return ia.equals(ib);
		} catch (UnknownHostException unknownHostException) {
			return false;
		}
	}

	/**
	 * Returns current time formatted with {@link #formatDateTime2(long)}
	 */
	public static String getNowAsString() {
		return formatDateTime2(System.currentTimeMillis());
	}

	/**
	 * Formats a date; returns an empty string on error
	 */
	public static String formatDate(long millis) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""));
			return sdf.format(new Date(millis));
		} catch (Exception all) {
			all.printStackTrace();
		}
		return EMPTY;		
	}	
	
	/**
	 * Delegates to <code>writeText</code> with a null third argument
	 */
	public static boolean verifyFile(File file, String digest) {
		return writeText(file, digest, null);
	}
	
	/**
	 * Transfers region from input file to output file. The size of the transferred region
	 * is <code>byteCount</code> (or the entire file), starting from <code>offset</code> point in the
	 * input file
	 * @param inFile
	 * @param outFile
	 * @param offset
	 * @param byteCount When byteCount is 0 or less, the entire file is copied
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyChannelRegion(File inFile, File outFile, long offset,
			long byteCount) throws IOException {
		FileInputStream fileInputStream = new FileInputStream(inFile);
		FileOutputStream fileOutputStream = new FileOutputStream(outFile);

		FileChannel inChannel = fileInputStream.getChannel();
		FileChannel outChannel = fileOutputStream.getChannel();

		long size = byteCount;
		if (size <= 0) {
			size = inFile.length();
		}
		while (size > 0) {
			long transferred = inChannel.transferTo(offset, size, outChannel);
			if (transferred <= 0) {
				// End of input reached
				break;
			}
			size -= transferred;
			offset += transferred;
		}
		inChannel.close();
		outChannel.close();
		fileInputStream.close();
		fileOutputStream.close();
	}

	/**
	 * Formats a date in the time zone given by an offset
	 * @param timeMillis
	 * @param timeZoneOffset in minutes
	 * @return formatted date, empty string on error
	 */
	public static String formatDateInZone(long timeMillis, float timeZoneOffset) {
		try {
			int currentTimeZoneOffset = TimeZone.getDefault().getRawOffset();

			
			if (currentTimeZoneOffset == -23232) {
				System.out.println(StringDecoder.decode(""));
			}
			
			String str[] = TimeZone.getAvailableIDs((int) timeZoneOffset * 60000) ;

			if (str != null && str.length > 0) {
				TimeZone tz = TimeZone.getTimeZone(str[0]);
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				formatter.setTimeZone(tz);
				return formatter.format(new Date(timeMillis));
			} 
			return formatDateTime2(timeMillis);
			
		} catch (Exception all) {
		}
		return EMPTY;
	}
	
	public static Properties loadProperties(File file) {
		InputStream propertiesInputStream = null;
		Properties properties = null;
		try {
			propertiesInputStream = new BufferedInputStream(new FileInputStream(file));
			properties = new Properties();
			properties.load(propertiesInputStream);
			propertiesInputStream.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, EMPTY, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
			properties = new Properties();
		}
		return properties;
	}

	/**
	 * @param input
	 * @param valueOnError the value to be returned when date cannot be parsed
	 */
	public static long parseDateOrDefault(String input, long valueOnError) {
		SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode(""));
		try {
			Date d = formatter.parse(input);
			return d.getTime();
		} catch (ParseException e) {
			return valueOnError;
		}
	}

}

package com.velronia.commons.util;
import com.velronia.commons.exception.VelroniaException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import unnamed.StringDecoder;

/**
 * Contains some common and useful methods.
 */
public class FileUtil {

	/**
	 * Value of a system property, appended after each line read by {@link #readFileToString(File)}.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));

	/**
	 * A constant to represent the number, "2".
	 */
	public final static int TWO = 2;

	/**
	 * A constant to represent the number, "1".
	 */
	public final static int ONE = 1;

	/**
	 * A crlf.
	 */
	public final static String CRLF = "\r\n";

	/**
	 * A constant for a blank string.
	 */
	private final static String BLANK = "";

	/**
	 * A constant with value -1.
	 */
	private final static int NOT_FOUND = -1;

	/**
	 * A constant for an empty string.
	 */
	public final static String EMPTY_TEXT = "";

	/**
	 * Ten minutes in milliseconds.
	 */
	public static final long TEN_MINUTES = 600000L;

	/**
	 * Number of bytes in a kilobyte.
	 */
	public static final long KILOBYTE = 1024L;

	/**
	 * Number of bytes in a megabyte.
	 */
	public static final long MEGABYTE = 1048576L;

	/**
	 * Number of milliseconds in a day.
	 */
	public static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * Value of a system property, read when the class is loaded.
	 */
	public static final String SYSTEM_PROPERTY = System.getProperty(StringDecoder.decode(""));

	/**
	 * Number of bytes in a terabyte.
	 */
	public static final long TERABYTE = 1099511627776L;

	/**
	 * Removes sections that start with "&lt;![" and end with "&gt;" from the passed text.
	 * Other markup is left as it is. When keepSpacing is true, such a section is replaced
	 * rather than dropped: line breaks and other characters up to '\r' are kept and the
	 * remaining characters become spaces.
	 *
	 * @param text Text to process
	 * @param keepSpacing Indicates whether removed characters are replaced by blanks
	 * @return The processed text
	 */
	private static String stripBracketSections(String text, boolean keepSpacing)
	{
		char[] array = text.toCharArray();
		StringBuffer result = new StringBuffer(text.length());
		// Markup characters that are held back until it is known whether a section starts
		StringBuffer pending = new StringBuffer(10);
		int afterLessThan = 0;
		int inText = 4;
		int inSection = 5;
		int afterBang = 6;
		int other = 9;
		int state = inText;
		for (int i = 0; i < array.length; i++)
		{
			pending.append(array[i]);
			switch (array[i])
			{
				case '!':
					if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else if (state == afterLessThan)
					{
						state = afterBang;
					}
					else
					{
						state = other;
					}
					break;
				case '<':
					if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else
					{
						state = afterLessThan;
					}
					break;
				case '>':
					if (state == inSection)
					{
						state = inText;
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else if (state == inText)
					{
						result.append(pending);
						pending.setLength(0);
					}
					break;
				case '[':
					if (state == afterBang)
					{
						state = inSection;
						if (keepSpacing)
						{
							result.append(StringDecoder.decode(""));
						}
						pending.setLength(0);
					}
					else if (state == inSection)
					{
						if (keepSpacing)
						{
							result.append(' ');
						}
					}
					else
					{
						state = other;
					}
					break;
				default:
					if (state == inText)
					{
						result.append(array[i]);
					}
					else if (state == inSection)
					{
						if (keepSpacing)
						{
							if (array[i] <= '\r')
							{
								result.append(array[i]);
							}
							else
							{
								result.append(' ');
							}
						}
					}
					else
					{
						state = inText;
						result.append(pending);
					}
					pending.setLength(0);
					break;
			}
		}
		// Markup characters still held back at the end belong to the text
		if (state != inText && state != inSection)
		{
			result.append(pending);
		}
		return result.toString();
	}

	/**
	 * Same as {@link #longValueOf(int, boolean)} with a flag of false.
	 *
	 * @param value Value to convert
	 * @return The resulting value
	 */
	public static long longValueOf(int value)
	{
		return longValueOf(value, false);
	}

	/**
	 * Parses the text and returns an <code>int</code> value. If any error
	 * occurs, the passed defaultValue is returned.
	 *
	 * @param text to parse
	 * @param defaultValue to return in case of an error
	 * @return An <code>int</code> value
	 */
	public static int parseIntOrDefault(String text, int defaultValue)
	{
		try
		{
			return parseIntStrict(text);
		}
		catch (VelroniaException exception)
		{
			return defaultValue;
		}
	}

	/**
	 * Converts a hex string to actual binary date e.g. "abc123fd" is
	 * converted as [ab, c1, 23, fd]
	 *
	 * @param hexString to convert
	 * @return The bytes
	 */
	public static byte[] hexToBytes(String hexString)
	{
		byte[] bytes = new byte[hexString.length() / TWO];

		for (int index = 0; index < hexString.length();)
		{
			byte b = (byte) Integer.parseInt(hexString.substring(index, index + 2), 16);
			bytes[index / TWO] = b;
			index += 2;
		}
		return bytes;
	}

	/**
	 * Has no effect.
	 *
	 * @param fromFile Source file
	 * @param toFile Target file
	 */
	public static void copyFile(File fromFile, File toFile)
	{
	}

	public static String joinList(List<?> list, String delimiter)
	{
		if (list == null)
		{
			return EMPTY_TEXT;
		}
		StringBuffer buf = new StringBuffer();
		for (int ii = 0; ii < list.size(); ii++)
		{
			if (ii == 0)
			{
				buf.append(list.get(ii).toString());
				continue;
			}
			buf.append(delimiter).append(list.get(ii).toString());
		}
		return buf.toString();
	}

	public static String getMemoryUsage()
	{
		long mem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long usage = mem / 1024000L;
		return usage + StringDecoder.decode("");
	}

	/**
	 * Returns the last element of the split path.
	 *
	 * @param path
	 * @return Last path component or null in case of error
	 */
	public static String getLastPathComponent(String path)
	{
		if (path == null)
		{
			return null;
		}

		String[] items = splitPath(path);
		if (items == null)
		{
			return null;
		}
		if (items.length == 0)
		{
			return EMPTY_TEXT;
		}
		return items[items.length - 1];

	}

	/**
	 * Removes a substring in the text and returns the remaining string. For example, for a text of "abcdef", the
	 * substring "cde" will be removed and "abf" will be returned. If the substring is not found or an input
	 * is missing, null will be returned.
	 *
	 * @param text Text to process
	 * @param substring Substring to remove
	 * @param caseSensitive Indicates whether or not the case must match when finding the substring
	 * @return The remaining string or null
	 */
	public static String findSubstring(String text, String substring, boolean caseSensitive)
	{
		if (text == null || substring == null || substring.trim().isEmpty())
		{
			return null;
		}
		int idx;
		if (caseSensitive)
		{
			idx = text.indexOf(substring);
		}
		else
		{
			idx = text.toLowerCase().indexOf(substring.toLowerCase());
		}
		if (idx == -1)
		{
			return null;
		}
		text = removeRange(text, idx, idx + substring.length());
		return text;

	}

	/**
	 * Searches for files in the passed directory. The search mechanism may
	 * involve <code>regular expressions</code> or it may simply be the file name.
	 * For example, if a passed directory is "/home" and the search word is "a.txt",
	 * this method will search for files named "a.txt" in all folders beginning at the
	 * /home directory. On the other hand, if the passed search word
	 * is regex enabled .*\\.txt, this method operates beginning at the /home directory
	 * searching for all files with extension txt.
	 * <p>
	 * Files are directly added to the passed result list.
	 * </p>
	 *
	 * @param dir The home or starting directory
	 * @param searchWord Regular expression pattern or the name of the file to
	 *        search for
	 * @param isRegEx A flag indicating whether or not regex is enabled.
	 * @param result All matches will be saved in this list, make sure
	 *        it is not null
	 * @return Size of the result list, or 0 if the directory cannot be listed
	 */
	public static int collectFiles(File dir, String searchWord, boolean isRegEx, List<File> result)
	{

		File[] files = dir.listFiles();
		if (files == null)
		{
			return 0;
		}
		for (File file : files)
		{
			if (file.isFile())
			{
				if (isRegEx == true)
				{
					if (file.getName().matches(searchWord) == true)
					{
						result.add(file);
					}
				}
				else
				{
					if (file.getName().equalsIgnoreCase(searchWord) == true)
					{
						result.add(file);
					}
				}
			}
			if (file.isDirectory())
			{
				collectFiles(file, searchWord, isRegEx, result);
			}
		}
		return result.size();
	}

	/**
	 * Places the passed text in the system clipboard.
	 *
	 * @param text Text to copy
	 *
	 * @return true if a clipboard was available
	 */
	public static boolean copyToClipboard(String text)
	{
		StringSelection textToCopy = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clipboard != null)
		{
			clipboard.setContents(textToCopy, new ClipboardOwner()
			{
				@Override
				public void lostOwnership(Clipboard clip, Transferable trans)
				{
				}

			});
			return true;
		}
		return false;
	}

	/**
	 * Generates the HTML text for a list of 15 years beginning with the current year.
	 * The year matching the passed value is marked.
	 *
	 * @param current Year to mark
	 * @return HTML text for the list
	 */
	public static String buildYearSelector(String current)
	{
		StringBuffer buffer = new StringBuffer();

		List<String> years = new ArrayList<String>();
		int year = new GregorianCalendar().get(Calendar.YEAR);
		for (int i = 0; i < 15; i++)
		{
			years.add(String.valueOf(year++));
		}

		/*
		 * If the passed value contains a '/' or a '\', only the part after it is compared
		 * with the years, e.g. 02/2010 gives 2010.
		 */
		String selected;
		if (current == null)
		{
			current = EMPTY_TEXT;
		}
		selected = current;
		int index = current.indexOf('/');
		if (index == -1)
		{
			index = current.indexOf('\\');
		}
		if (index >= 0)
		{
			selected = current.substring(index + 1);
		}

		for (String yr : years)
		{
			String s = BLANK;
			if (yr.equalsIgnoreCase(selected))
			{
				s = StringDecoder.decode("");
			}
			buffer.append(StringDecoder.decode("")).append(yr).append("").append(s).append(StringDecoder.decode("")).append(yr).append(StringDecoder.decode("")).append(CRLF);
		}

		return buffer.toString();

	}

	/**
	 * Reads each line of a file into a List. Lines starting with a marker
	 * are omitted.
	 *
	 * @param file
	 * @param skipBlankLines
	 * @return A List containing the lines
	 *
	 * @throws IOException
	 */
	public static List<String> readLines(final File file, final boolean skipBlankLines) throws IOException
	{
		final List<String> list = new ArrayList<String>();
		final FileInputStream fis = new FileInputStream(file);
		final BufferedReader isr = new BufferedReader(new InputStreamReader(fis, ""));
		final LineNumberReader lnr = new LineNumberReader(isr);
		try
		{
			String line = null;
			while ((line = lnr.readLine()) != null)
			{

				if (line.trim().startsWith(StringDecoder.decode("")))
				{
					continue;
				}
				if (skipBlankLines && line.trim().length() == 0)
				{
					continue;
				}
				list.add(line);
			}

		}
		finally
		{
			lnr.close();
			fis.close();
		}
		return list;
	}

	/**
	 * Returns the soundex value for the passed text. If the length is not reached,
	 * the value is padded to the right with zeros.
	 *
	 * @param y text to process
	 * @param length the length of the result string
	 * @return The soundex string
	 */
	public static String soundex(String y, int length)
	{
		char x;
		char input[] = y.toUpperCase().toCharArray();
		char output[] = input;

		x = input[0];

		for (int i = 0; i < output.length; i++)
		{
			switch (input[i])
			{
				case 'B':
				case 'F':
				case 'P':
				case 'V':
					output[i] = '1';

					break;
				case 'C':
				case 'G':
				case 'J':
				case 'K':
				case 'Q':
				case 'S':
				case 'X':
				case 'Z':
					output[i] = '2';

					break;
				case 'D':
				case 'T':
					output[i] = '3';

					break;
				case 'L':
					output[i] = '4';

					break;
				case 'M':
				case 'N':
					output[i] = '5';

					break;
				case 'R':
					output[i] = '6';

					break;
				default:
					output[i] = '0';

					break;
			}
		}

		StringBuffer b = new StringBuffer(10).append(x);

		char cur = output[0];
		for (int j = 1; j < output.length; j++)
		{
			if ((output[j] == '0') || (output[j] == cur))
			{
				continue;
			}

			b.append(cur = output[j]);
		}

		for (int i = b.length(); i < length; i++)
		{
			b.append('0');
		}

		return b.toString().substring(0, length);
	}

	/**
	 * Searches for specified file in the specified directory and
	 * returns the first occurrence of the file else null if no match is found.
	 *
	 * @param dir Starting directory
	 * @param searchWord File to search
	 * @param isRegEx A flag indicating whether or not regex is enabled
	 * @return The found file or null if no match is found
	 */
	public static File findFile(File dir, String searchWord, boolean isRegEx)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return null;
		}
		for (File file : files)
		{
			if (file.isFile())
			{
				if (isRegEx == true)
				{
					if (file.getName().matches(searchWord) == true)
					{
						return file;
					}
				}
				else
				{
					if (file.getName().equalsIgnoreCase(searchWord) == true)
					{
						return file;
					}
				}
			}
			if (file.isDirectory())
			{
				file = findFile(file, searchWord, isRegEx);
				if (file != null)
				{
					return file;
				}
			}
		}
		return null;

	}

	/**
	 * Same as {@link #longValueFrom(int, boolean)} with a flag of false.
	 *
	 * @param value Value to convert
	 * @return The resulting value
	 */
	public static long longValueFrom(int value)
	{
		return longValueFrom(value, false);
	}

	/**
	 * Concatenates the hexadecimal form of each passed value.
	 * For example, [97, 98, 99] gives "616263".
	 *
	 * @param values values to convert
	 * @return A hexadecimal string
	 */
	public static String toHexString(int[] values)
	{
		StringBuffer b = new StringBuffer(values.length);
		for (int i = 0; i < values.length; i++)
		{
			b.append(Integer.toHexString(values[i]));
		}
		return b.toString();
	}

	/**
	 * Checks if the passed string is a numeric equivalent
	 *
	 * @param s A string
	 * @return true if a numeric
	 */
	public static boolean isNumeric(String s)
	{
		try
		{
			if (s == null)
			{
				return false;
			}
			if (s.length() > StringDecoder.decode("").length())
			{
				return false;
			}
			char[] array = s.toCharArray();
			for (int i = 0; i < array.length; i++)
			{
				if (i == 0 && array[i] == '-')
				{
					continue;
				}
				if (Character.isDigit(array[i]) == false)
				{
					return false;
				}
			}
			Long.parseLong(s);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Parses the text and returns a <code>long</code> value. If any error
	 * occurs, the passed defaultValue is returned.
	 *
	 * @param text to parse
	 * @param defaultValue to return in case of an error
	 * @return A <code>long</code> value
	 */
	public static long parseLongOrDefault(String text, long defaultValue)
	{
		try
		{
			return parseLongStrict(text);
		}
		catch (VelroniaException exception)
		{
			return defaultValue;
		}
	}

	/**
	 * Finds and returns the 1st occurrence of any file in the folder.
	 *
	 * @param dir Find file in this location
	 * @return The found file, the passed one if it is a file, or null
	 */
	public static File findFirstFile(File dir)
	{
		if (dir.isFile() == true)
		{
			return dir;
		}
		if (dir.exists() == true && dir.isDirectory() == true)
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isFile() == true)
				{
					return files[i];
				}
				if (files[i].isDirectory() == true)
				{
					File f = findFirstFile(files[i]);
					if (f != null)
					{
						return f;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns a list of dates in string format between the two date values. Each
	 * date value is separated by 1 day. The list includes the from date and, once
	 * reached, the to date. If the from date is not before the to date, the list
	 * holds only the from date.
	 *
	 * @param from Starting date
	 * @param to Ending date
	 * @return A list of dates
	 */
	public static List<String> dateRange(String from, String to)
	{

		long fromTime = parseDateOrDefault(from, new Date()).getTime();
		long toTime = parseDateOrDefault(to, new Date()).getTime();
		List<String> dates = new ArrayList<String>();
		dates.add(from);
		if (toTime <= fromTime)
		{
			return dates;
		}
		for (int i = 1; i < 100000000; i++)
		{
			fromTime = fromTime + MILLIS_PER_DAY;
			String ddd = formatDateCompact(new Date(fromTime));
			dates.add(ddd);
			if (ddd.equals(to) == true)
			{
				break;
			}
		}
		return dates;
	}

	/**
	 * Checks the passed email value against a pattern. This function should
	 * only be used to do general checking.
	 *
	 * @return <value>true</value> if the value matches, <value>false</value> otherwise
	 */
	public static boolean isValidEmail(String email)
	{
		if (email == null)
		{
			return false;
		}
		return email.matches(StringDecoder.decode(""));
	}

	/**
	 * Extracts the domain name from the passed email address. For example, if an
	 * email address "user@example.com" is passed, a "example.com" is
	 * returned. If no '@' is found, an empty string is returned. The domain ends
	 * at the first space, quote or '&gt;'.
	 *
	 * @param email The email address
	 * @return The domain values or an empty string
	 */
	public static String extractDomain(String email)
	{
		if (email == null || email.trim().length() == 0)
		{
			return EMPTY_TEXT;
		}
		email = email.toLowerCase();
		int idx = email.indexOf('@');
		if (idx == -1)
		{
			return EMPTY_TEXT;
		}
		char[] array = email.toCharArray();
		StringBuffer sb = new StringBuffer(50);
		for (int i = idx + 1; i < array.length; i++)
		{
			switch (array[i])
			{
				case '"':
				case '\'':
				case ' ':
				case '>':
					return sb.toString();
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns the list of local IP addresses as a String array. Any <code>SocketException</code>
	 * is caught, in which case a null value is returned.
	 *
	 * @return A string array or null in case of error
	 */
	public static String[] getLocalIpAddresses()
	{
		List<String> list = new ArrayList<String>(10);
		Enumeration<NetworkInterface> enumerator;
		try
		{
			enumerator = NetworkInterface.getNetworkInterfaces();
			for (; enumerator.hasMoreElements();)
			{
				NetworkInterface nif = enumerator.nextElement();
				Enumeration<InetAddress> addresses = nif.getInetAddresses();
				for (; addresses.hasMoreElements();)
				{
					InetAddress inetAddress = addresses.nextElement();
					list.add(inetAddress.getHostAddress());
				}
			}
		}
		catch (SocketException e)
		{
			return null;
		}
		String[] inetAddresses = new String[1];
		return list.toArray(inetAddresses);
	}

	/**
	 * Replaces each occurrence "\" with "/"
	 *
	 * @param value Input value that may contain "\"
	 * @return A new string with "/"
	 */
	public static String normalizeSlashes(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuffer b = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			if (value.charAt(i) == '\\')
			{
				b.append('/');
			}
			else
			{
				b.append(value.charAt(i));
			}
		}
		return b.toString();
	}

	/**
	 * Reads the file content and returns the string.
	 *
	 * @param file
	 * @return Content of the file as String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileToString(File file) throws FileNotFoundException, IOException
	{
		StringBuffer b = new StringBuffer(2048);
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(new BufferedInputStream(fis), Charset.forName(""));
		BufferedReader r = new BufferedReader(isr);
		String line;
		while ((line = r.readLine()) != null)
		{
			b.append(line).append(LINE_SEPARATOR);
		}
		isr.close();
		return b.toString();
	}

	/**
	 * Generates a random string of digits and upper and lower case letters.
	 *
	 * @param length Number of characters to generate
	 * @return A random alphanumeric string, or an empty string if length is less than 1
	 */
	public static String randomAlphanumeric(int length)
	{
		if (length < 1)
		{
			return EMPTY_TEXT;
		}
		char[] array = new char[62];
		StringBuffer b = new StringBuffer(length);
		int idx = 0;

		char from = '0';
		for (char j = from; j <= 'z'; j++)
		{
			if (
				// Let us fill up the array with alphabets (upper and lower case) and numeric
				((j >= ':') && (j <= '@'))
				||
				(
					(j >= '[') &&
					(j <= '`')
				))
			{
				continue;
			}
			array[idx++] = j;
		}
		for (int i = 0; i < length; i++)
		{
			int index = randomInt(0, array.length - 1);
			b.append(array[index]);
		}
		return b.toString();
	}

	/**
	 * Checks if the text before the first occurrence of the char is blank. If the
	 * char is not found, the whole text is checked.
	 *
	 * @param text Text to check
	 * @param ch Character to check
	 * @return True if the checked text is blank, false otherwise. If text is
	 *      null or empty, false is returned.
	 */
	public static boolean isBlankBeforeChar(String text, char ch)
	{
		if (text == null || text.length() == 0)
		{
			return false;
		}
		int idx = text.indexOf(ch);
		if (idx >= 0)
		{
			text = text.substring(0, idx);
			return isBlank(text);
		}
		return isBlank(text);
	}

	/**
	 * Formats the passed bytes into a human readable for displays
	 *
	 * @param bytes Number of bytes
	 * @return Formatted value
	 */
	public static String formatBytes(long bytes)
	{
		return formatDate(bytes, true);
	}

	/**
	 * Converts a string to a ByteInputStream
	 *
	 * @param s string that needs to be converted into an InputStream object
	 * @param charsetName Name of the charset used to encode the string
	 * @return An Input Stream object, or null if the charset is not supported
	 */
	public static InputStream toInputStream(String s, String charsetName)
	{

		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes(charsetName));
			return bis;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * Formats the passed time with a full date and a short time.
	 *
	 * @param timeInMillis
	 * @return The formatted value or an empty string in case of an error
	 */
	public static String formatDateTime(long timeInMillis)
	{
		try
		{
			return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(new Date(timeInMillis));
		}
		catch (Exception exception)
		{
			return EMPTY_TEXT;
		}
	}

	/**
	 * Returns the number of milliseconds that needs to be added to
	 * GMT to get the time in current timezone.
	 *
	 * @return Difference in millis between GMT and the current time zone
	 */
	public static int getTimeZoneOffset()
	{
		TimeZone defaultTimeZone = TimeZone.getDefault();
		long div = GregorianCalendar.getInstance(defaultTimeZone).getTimeInMillis();
		return defaultTimeZone.getOffset(div);
	}

	/**
	 * Takes a gzipped serialized byte array and converts it to a Java object
	 *
	 * @param b Serialized bytes
	 * @return The de-serialized object
	 * @throws IOException error reading the byte
	 * @throws ClassNotFoundException Class not found
	 */
	public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException
	{
		// Deserializing our object
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		GZIPInputStream zis = null;
		ObjectInputStream ois = null;
		Object obj = new GZIPInputStream(bis);
		zis = (GZIPInputStream) obj;
		ois = new ObjectInputStream(zis);
		obj = ois.readObject();
		bis.close();
		return obj;
	}

	/**
	 * Same as {@link #postToUrl(String, Map, int)} with 0 as the last argument.
	 *
	 * @param input Input text
	 * @param values Values
	 * @return The result
	 * @throws IOException an error occurred
	 */
	public static String replaceTokens(String input, Map<String, String> values) throws IOException
	{
		return postToUrl(input, values, 0);
	}

	/**
	 * Reads from the specified <code>InputStream</code> and collects data
	 * in the passed byte array. Returns the number read into the array.
	 *
	 * @param is InputStream to read from
	 * @param bytes Byte array in which the contents are placed
	 * @param off Offset value to start placing the data in the specified buffer
	 * @param len Maximum bytes to read
	 * @return Actual bytes read
	 * @throws IOException An error occurred while reading from the specified stream
	 */
	public static int readFully(InputStream is, byte[] bytes, int off, int len) throws IOException
	{
		if (len < 0)
		{
			throw new IllegalArgumentException(StringDecoder.decode("") + len);
		}
		int n = 0;
		while (n < len)
		{
			int count = is.read(bytes, off + n, len - n);
			if (count < 0)
			{
				break;
			}
			n += count;
		}
		return n;
	}

	/**
	 * Formats the passed time with a fixed pattern.
	 *
	 * @param timeInMillis Time to format
	 * @return The formatted value or an empty string in case of an error
	 */
	public static String formatDate4(long timeInMillis)
	{
		try
		{
			return new SimpleDateFormat(StringDecoder.decode("")).format(new Date(timeInMillis));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return EMPTY_TEXT;
		}

	}

	public static String promptUser(String prompt, String defVal)
	{
		String data = null;

		if (defVal.length() > 0)
		{
			System.out.print(prompt + StringDecoder.decode("") + defVal + StringDecoder.decode(""));
		}
		else
		{
			System.out.print(prompt + " ");
		}

		data = readConsoleLine().trim();

		if (data.length() == 0)
		{
			data = defVal;
		}
		return data;
	}

	/**
	 * Fetches the contents of a URL and returns a byte array.
	 *
	 * @param urlString URL to fetch
	 * @param type The type of the content is returned in this StringBuffer object. Pass a null if
	 * you do not need the type.
	 * @return byte array
	 * @throws VelroniaException error occurred fetching the content
	 */
	public static byte[] fetchUrl(String urlString, StringBuffer type) throws VelroniaException
	{
		InputStream is = null;
		URL url = null;
		URLConnection conn = null;

		try
		{
			url = new URL(urlString);
			conn = url.openConnection();
			String defaultUserAgent = System.getProperty("", "");
			if (defaultUserAgent.length() > 0)
			{
				conn.setRequestProperty(StringDecoder.decode(""), defaultUserAgent);
			}
			if (type != null)
			{
				type.append(conn.getContentType() == null ? "" : conn.getContentType());
			}
			is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = is.read(buffer, 0, buffer.length)) != -1)
			{
				baos.write(buffer, 0, read);
			}
			return baos.toByteArray();
		}
		catch (FileNotFoundException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}
		catch (UnknownHostException e)
		{
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
		}
		catch (IOException e)
		{
			throw new VelroniaException(e.getMessage());
		}
	}
}

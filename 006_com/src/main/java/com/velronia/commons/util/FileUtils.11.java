package com.velronia.commons.util;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.PatternUtil;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.BreakIterator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class FileUtils {

	public static int counter;

	/** Number of bytes in a terabyte */
	public static final long TERABYTE = 1099511627776L;
	public static final String LINE_SEPARATOR = System.getProperty(StringDecoder.decode(""));

	/** Number 2 */
	public static final int TWO = 2;

	/** Number 1 */
	public static final int ONE = 1;

	/** Number of milliseconds per hour. */
	public static final long HOUR_MILLIS = 60 * 60 * 1000;

	/** Empty string */
	public static final String EMPTY = "";

	/** Number of bytes in a megabyte */
	public static final long MEGABYTE = 1024 * 1024;

	/**
	 * Opens the specified URL in browser.
	 * @param url the URL
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void openInBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}

	/**
	 * Writes the given bytes to the specified file.
	 * @param f the file
	 * @param bytes the bytes to write
	 * @return true or false
	 */
	public static boolean writeBytes(File f, byte[] bytes) {
		return writeBytesToFile(f, bytes, false);
	}

	/**
	 * Given two numbers [a, b] where a < b, this function returns a value x such that x >= a AND x =< b
	 * @param a a number
	 * @param b a number
	 * @return the value.
	 */
	public static int randomInRange(int a, int b) {
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		return (int) (Math.random() * (b - a + 1)) + a;
	}

	/**
	 * Returns true if the user said "yes".
	 * @param parent the parent window.
	 * @param message the message to be displayed.
	 * @return true or false
	 */
	public static boolean confirm(Component parent, String message) {
		if (JOptionPane.showConfirmDialog(parent, message, StringDecoder.decode(""), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) { return (true); }
		return false;
	}

	/**
	 * Splits into words.
	 * @param text the text.
	 * @param useBreakIterator
	 * @return list of words.
	 */
	public static List<String> splitWords(String text, boolean useBreakIterator) {
		List<String> l = new ArrayList<String>();
		if (text == null || text.isEmpty()) { return (l); }

		if (useBreakIterator) {

			BreakIterator iterator = BreakIterator.getWordInstance();
			iterator.setText(text);
			int start = iterator.first();
			for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
				// text.substring(start, end) is a word
				if (Character.isLetterOrDigit(text.charAt(start))) {
					l.add(text.substring(start, end));
				}
			}

		} else {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				if (Character.isLetterOrDigit(text.charAt(i))) {
					b.append(text.charAt(i));
				} else {
					if (b.length() > 0) {
						l.add(b.toString());
						b.setLength(0);
					}
				}
			}
			if (b.length() > 0) {
				l.add(b.toString()); // Last word
			}
		}

		return (l);
	}

	/**
	 * Returns the map in string form.
	 * @param m
	 * @param s an optional message. If specified, the output will have this text added to it.
	 */
	public static String mapToString(Map<?, ?> m, String s, boolean sort) {
		StringBuffer b = new StringBuffer();
		if (s == null) {
			b.append(StringDecoder.decode(""));
		} else {
			b.append(StringDecoder.decode("")).append(s).append(StringDecoder.decode(""));
		}
		List<String> keys = new ArrayList<String>();
		for (Iterator<?> iter = m.keySet().iterator(); iter.hasNext();) {
			keys.add(iter.next().toString());
		}

		if (sort) {
			Collections.sort(keys);
		}

		for (Iterator<?> iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Object obj = m.get(key);
			b.append(StringDecoder.decode("")).append(key.toString()).append(StringDecoder.decode("")).append(obj.toString()).append(StringDecoder.decode(""));
		}
		b.append(StringDecoder.decode(""));
		return (b.toString());
	}

	/**
	 * Formats a number with the given number of digits. E.g.<p>
	 * <pre>
	 * long a = 123;
	 * String s = FileUtils.formatWithDigits(a, 6 );
	 * s = 000123
	 * </pre>
	 * @param num the number that needs to be formatted into a string of digits.
	 * @param digits the number of digits desired.
	 * @return the formatted string.
	 */
	public static String formatWithDigits(long num, int digits) {
		NumberFormat j = NumberFormat.getInstance();
		j.setMinimumIntegerDigits(digits);
		j.setGroupingUsed(false);
		return (j.format(num));
	}

	/**
	 * Extracts the origin part (protocol, host and, if set, port) of the given URL.
	 * @param s the url.
	 * @return the origin path, or null if the URL cannot be parsed.
	 */
	public static String getOrigin(String s) {
		String result = null;
		try {
			URL tempUrl = new URL(s);
			int port = tempUrl.getPort();
			if (port <= 0) {
				result = tempUrl.getProtocol() + StringDecoder.decode("") + tempUrl.getHost();
			} else {
				result = tempUrl.getProtocol() + StringDecoder.decode("") + tempUrl.getHost() + StringDecoder.decode("") + port;
			}
		} catch (Exception ex) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + s + StringDecoder.decode("") + ex.getMessage());
		}
		return (result);
	}

	/**
	 * Builds time options for every 30 minutes of the day.
	 * @param selectedTime Selected time in HHmm form. Can be null.
	 * @return the time options
	 */
	public static String buildTimeOptions(String selectedTime) {
		StringBuffer result = new StringBuffer();
		int intervalInMinutes = 30;
		String selected = EMPTY;
		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < (60 / intervalInMinutes); j++) {
				String K = padLeft(i + "", 2, '0') + padLeft((intervalInMinutes * j) + "", 2, '0');
				String V = FileUtils.formatTime(i, intervalInMinutes * j);
				if (selectedTime != null) {
					if (K.equals(selectedTime)) {
						selected = StringDecoder.decode("");
					} else {
						selected = "";
					}
				} else {
					selected = "";
				}
				result.append(StringDecoder.decode("")).append(K).append(StringDecoder.decode("")).append(selected).append(StringDecoder.decode("")).append(V)
						.append(StringDecoder.decode("")).append("\r\n");
			}
		}
		return (result.toString());
	}

	/**
	 * Joins the non-null elements of the array, separated by the given separator.
	 * @param array the elements. Can be null.
	 * @param separator the separator.
	 * @return the joined string, or an empty string if the array is null.
	 */
	public static String joinArray(Object[] array, String separator) {
		StringBuffer b = new StringBuffer(1024);
		if (array == null) { return (""); }
		boolean first = true;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				if (!first) {
					b.append(separator);
				}
				b.append(array[i].toString());
				first = false;
			}
		}
		return (b.toString());
	}

	/**
	 * Copies the files from source to destination without a limit on the number of files.
	 * @param src path to the source directory.
	 * @param dest path to the destination directory.
	 * @param f the file filter.
	 * @param isrc true if the directories need to be copied recursively(sub directory)
	 * @return total no. of files copied.
	 * @throws IOException
	 */
	public static int copyFiles(File src, File dest, FileFilter f, boolean isrc) throws IOException {
		return (copyFilesFiltered(src, dest, f, isrc, -1));
	}

	/**
	 * Removes the part of the text matched by the pattern from the beginning of the text.
	 * @param pattern the pattern.
	 * @param text the text.
	 * @return the remaining text, or the text itself if nothing matched.
	 */
	public static String removeMatchedPrefix(String pattern, String text) {
		String match = PatternUtil.findMatch(text, pattern);
		if (match.length() == 0) { return (text); }
		return (text.substring(match.length()));
	}

	/**
	 * Extracts the string between the prefix and the postfix. Text before the prefix is ignored; if the prefix is never found, all text except
	 * postfix characters is returned.
	 * @param s String in format apple{computers}seattle
	 * @param prefix the opening character.
	 * @param postfix the closing character.
	 * @param trim if true the result is trimmed.
	 * @return computers
	 */
	public static String extractWithin(String s, char prefix, char postfix, boolean trim) {
		StringBuffer b = new StringBuffer();
		char[] arr = s.toCharArray();
		boolean seenprefix = false;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == prefix) {
				if (postfix == prefix && seenprefix) {
					break;
				}
				if (!seenprefix) {
					seenprefix = true;
					b = new StringBuffer();
				}
			} else if (arr[i] == postfix) {
				if (seenprefix) {
					break;
				}
			} else {
				b.append(arr[i]);
			}
		}
		if (trim) { return (b.toString().trim()); }
		return (b.toString());
	}

	/**
	 * Removes sections that start with "&lt;![" and end with "&gt;" from the text. When keepLayout is set, the removed characters are replaced
	 * by spaces, while line breaks and other control characters are kept.
	 * @param s the text.
	 * @param keepLayout true to keep the layout of the removed sections.
	 * @return the text without those sections.
	 */
	private static String stripBracketedSections(String s, boolean keepLayout) {
		final int TAG_OPEN = 0;
		final int TEXT = 4;
		final int SECTION = 5;
		final int DECLARATION = 6;
		final int OTHER = 9;

		char[] arr = s.toCharArray();
		StringBuffer b = new StringBuffer(s.length());
		// Characters read since the last decision on whether to keep them.
		StringBuffer pending = new StringBuffer(10);
		int state = TEXT;
		for (int i = 0; i < arr.length; i++) {
			pending.append(arr[i]);
			switch (arr[i]) {
			case '!':
				if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else if (state == TAG_OPEN) {
					state = DECLARATION;
				} else {
					state = OTHER;
				}
				break;

			case '<':
				if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else {
					state = TAG_OPEN;
				}
				break;

			case '>':
				if (state == SECTION) {
					state = TEXT;
					if (keepLayout) {
						b.append(' ');
					}
				} else if (state == TEXT) {
					b.append(pending);
					pending.setLength(0);
				}
				break;

			case '[':
				if (state == DECLARATION) {
					state = SECTION;
					if (keepLayout) {
						b.append(StringDecoder.decode(""));
					}
					pending.setLength(0);
				} else if (state == SECTION) {
					if (keepLayout) {
						b.append(' ');
					}
				} else {
					state = OTHER;
				}
				break;

			default:
				if (state == TEXT) {
					b.append(arr[i]);
				} else if (state == SECTION) {
					if (keepLayout) {
						if (arr[i] <= '\r') {
							b.append(arr[i]);
						} else {
							b.append(' ');
						}
					}
				} else {
					state = TEXT;
					b.append(pending);
				}
				pending.setLength(0);
				break;
			}
		}
		return (b.toString());
	}

	/**
	 * Generates unique list of words.
	 * @param s
	 * @return
	 */
	public static String uniqueWords(String s) {
		StringBuffer words = new StringBuffer(s.length());
		Tokenizer t = new Tokenizer(s, StringDecoder.decode(""));
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < t.countTokens(); i++) {
			String word = t.tokenAt(i);
			if (!set.contains(word.toLowerCase())) {
				set.add(word.toLowerCase());
				words.append(word).append(StringDecoder.decode(""));
			}
		}
		return (words.toString().trim());
	}

	/**
	 * Returns the date in the milliseconds. If the format of the date string provided is invalid, a 0 is returned.
	 * @param s. The string representing the date.
	 * @return the date.
	 */
	public static long parseDateToMillis(String s) {
		if (s == null) { return (0); }

		Date d = null;

		try {
			d = java.sql.Date.valueOf(s);
			return (d.getTime());
		} catch (Exception ex) {
			// not a JDBC date, try the next format
		}

		try {
			Timestamp t = Timestamp.valueOf(s);
			return (t.getTime());
		} catch (Exception ex) {
			// not a JDBC timestamp, try the patterns below
		}

		String continent = null;
		String divider = null;

		if (s.indexOf("") > 0) {
			continent = "";
			divider = s;

		} else if (s.indexOf("") > 0) {

			continent = "";
			divider = s;
		} else if (s.indexOf(StringDecoder.decode("")) > 0) {
			continent = StringDecoder.decode("");
			divider = s;

		} else {
			return (0);

		}

		String divisionConsistentTime = divider.toLowerCase().indexOf(StringDecoder.decode("")) > 0
				|| s.toLowerCase().indexOf(StringDecoder.decode("")) > 0 ? StringDecoder.decode("") : "";

		ParsePosition position = new ParsePosition(0);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("" + continent + StringDecoder.decode("") + continent + StringDecoder.decode("") + divisionConsistentTime);
		simpleDateFormat.setLenient(true);
		d = simpleDateFormat.parse(s, position);
		if (d == null) {

			position = new ParsePosition(0);
			simpleDateFormat = new SimpleDateFormat(StringDecoder.decode("") + continent + "" + continent + StringDecoder.decode("") + divisionConsistentTime);
			simpleDateFormat.setLenient(true);
			d = simpleDateFormat.parse(s, position);

			if (d == null) {

				position = new ParsePosition(0);
				simpleDateFormat = new SimpleDateFormat("" + continent + StringDecoder.decode("") + continent + StringDecoder.decode(""));
				simpleDateFormat.setLenient(true);
				d = simpleDateFormat.parse(s, position);

				if (d == null) {

					position = new ParsePosition(0);
					simpleDateFormat = new SimpleDateFormat(StringDecoder.decode("") + continent + "" + continent + StringDecoder.decode(""));
					simpleDateFormat.setLenient(true);
					d = simpleDateFormat.parse(s, position);
				}
			}
		}

		if (d == null) { return (0); }
		return (d.getTime());
	}

	/**
	 * Returns the value of a system property, or an empty string if it is not set.
	 * @return the value of the property.
	 */
	public static String getSystemPropertyOrEmpty() {
		return (System.getProperty(StringDecoder.decode(""), ""));
	}

	/**
	 * Sleeps for the given time. An interruption ends the sleep silently.
	 * @param millis the time in milliseconds.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Copies the given text to the system clipboard.
	 * @param text the text.
	 * @return true if the clipboard was available, false otherwise.
	 */
	public static boolean copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clipboard != null) {
			clipboard.setContents(selection, new ClipboardOwner() {
				@Override
				public void lostOwnership(Clipboard c, Transferable contents) {}
			});
			return (true);
		}
		return (false);
	}

	/**
	 * Returns the name of the day of the week for the given time.
	 * @param millis the time in milliseconds.
	 * @return the name of the day, or an empty string.
	 */
	public static String getDayOfWeekName(long millis) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		int day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		if (day == 1) { return (StringDecoder.decode("")); }
		if (day == 2) { return (StringDecoder.decode("")); }
		if (day == 3) { return (StringDecoder.decode("")); }
		if (day == 4) { return (StringDecoder.decode("")); }
		if (day == 5) { return (StringDecoder.decode("")); }
		if (day == 6) { return (StringDecoder.decode("")); }
		if (day == 7) { return (StringDecoder.decode("")); }
		return ("");
	}

	/**
	 * Returns the list in string form, with no separator between the elements.
	 * @param list the list.
	 * @return the string.
	 */
	public static String listToString(List<?> list) {
		return joinList(list, "");
	}

	/**
	 * Returns a soundex code of the word.
	 * @param word the word for which the soundex code needs to be calculated.
	 * @param len the length of the code. By specifying a higher length, higher precision can be obtained.
	 * @return soundex of the word.
	 */
	public static String soundex(String word, int len) {

		char sndx[] = word.toUpperCase().toCharArray();
		char f = sndx[0];

		for (int i = 0; i < sndx.length; i++) {
			switch (sndx[i]) {

			case 'B':
			case 'F':
			case 'P':
			case 'V':
				sndx[i] = '1';
				break;

			case 'C':
			case 'G':
			case 'J':
			case 'K':
			case 'Q':
			case 'S':
			case 'X':
			case 'Z':
				sndx[i] = '2';
				break;

			case 'D':
			case 'T':
				sndx[i] = '3';
				break;

			case 'L':
				sndx[i] = '4';
				break;

			case 'M':
			case 'N':
				sndx[i] = '5';
				break;

			case 'R':
				sndx[i] = '6';
				break;

			default:
				sndx[i] = '0';
			}
		}

		StringBuffer encodedCode = new StringBuffer(10);
		encodedCode.append(f);
		char last = sndx[0];

		for (int i = 1; i < sndx.length; i++) {
			if (sndx[i] == '0') {
				continue;
			}

			// Skip the group if it is identical to the last group coded.
			// This is done to group together similar letters and/or
			// letters separated by vowels in the word.

			if (sndx[i] == last) {
				continue;
			}
			encodedCode.append(last = sndx[i]);
		}

		for (int i = encodedCode.length(); i < len; i++) {
			encodedCode.append('0');
		}
		return (encodedCode.toString().substring(0, len));
	}

	/**
	 * Prompt the user.
	 * @param parent the parent window.
	 * @param message the message that needs to be displayed.
	 * @param initialValue the initial value to be displayed as input
	 * @return the user's input. If user pressed cancel, null will be returned.
	 */
	public static String promptInput(Component parent, String message, String initialValue) {
		return JOptionPane.showInputDialog(parent, message, initialValue);

	}

	/**
	 * Returns true if the property is set.
	 * @return true or false
	 */
	public static boolean isPropertySet() {
		if (System.getProperty(StringDecoder.decode("")) == null) { return (false); }
		return (true);
	}

	/**
	 * Reads the contents of the text file line by line.
	 * @param file the file.
	 * @return the contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFile(File file) throws FileNotFoundException, IOException {
		StringBuffer b = new StringBuffer(2048);
		Reader stream = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), Charset.forName(""));

		BufferedReader reader = new BufferedReader(stream);
		String s = null;
		while ((s = reader.readLine()) != null) {
			b.append(s).append(LINE_SEPARATOR);
		}
		stream.close();
		return (b.toString());
	}

	/**
	 * Reads the contents of the file. Please note that the file must be a text file. For binary files, this method will cause problems and return
	 * character.
	 * @param file the file.
	 * @param charset the name of the character set.
	 * @return the contents.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String readFileWithCharset(File file, String charset) throws FileNotFoundException, IOException {
		StringBuffer b = new StringBuffer(2048);

		InputStreamReader stream = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), charset);

		LineNumberReader reader = new LineNumberReader(stream);
		String s = null;
		while ((s = reader.readLine()) != null) {
			b.append(s).append(LINE_SEPARATOR);
		}
		stream.close();
		return (b.toString());
	}

	/**
	 * Writes out the paths of the file and, for a directory, of its contents.
	 * @param file the file
	 * @param filter the filter. Can be null.
	 * @param out the stream
	 * @param includeDirectories true to write the directory path before its contents.
	 * @return number of paths written.
	 * @throws IOException in case of any IO error.
	 */
	public static int writeFileList(File file, FilenameFilter filter, DataOutputStream out, boolean includeDirectories) throws IOException {

		int count = 0;
		File files[] = null;
		if (file.isDirectory()) {
			if (includeDirectories) {
				count++;
				out.writeUTF(file.getPath());
			}

			if (filter == null) {
				files = file.listFiles();
			} else {
				files = file.listFiles(filter);
			}

			if (files != null) {
				count++;
				out.writeUTF(file.getPath());

				for (int i = 0; i < files.length; i++) {
					count += writeFileList(files[i], filter, out, includeDirectories);
				}
			}
		} else {
			count++;
			out.writeUTF(file.getPath());
		}
		return (count);
	}

	/**
	 * Format a double number.
	 * @param d the number
	 * @return the number as a string
	 */
	public static String formatDouble(double d) {

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		String pattern = StringDecoder.decode("");
		df.applyPattern(pattern);
		return (df.format(d));
	}

}

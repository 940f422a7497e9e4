package com.velronia.commons.util;

import com.velronia.commons.callback.SizeListener;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import unnamed.StringDecoder;

public class FileUtils {

	public static int counter;

	/**
	 * Order of magnitude - one terabyte equals 1024 gigabytes
	 */
	public static final long TERABYTE = 1099511627776L;

	/** The directory of the last selection made in {@link #chooseFiles} */
	private static String lastDirectory;

	public static final int SELECT_DIRECTORIES = 2;

	public static final int SELECT_FILES = 1;

	public static final long KILOBYTE = 1024L;

	public static final long SECOND_MILLIS = 1000L;

	public static final String LINE_BREAK = "\r\n";

	public static final long HOUR_MILLIS = 3600000L;

	private static final int NOT_FOUND = -1;

	public static final long TEN_MINUTES_MILLIS = 600000L;

	public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(StringDecoder.decode(""));

	public static final String EMPTY = "";

	public static final long GIGABYTE = 1073741824L;

	public static final long MEGABYTE = 1048576L;

	/**
	 * Transposes character pairs
	 * 
	 * @param in
	 *            the input String
	 * @return the transposed String
	 */
	public static String transposeChars(String in) {
		char[][] dup = new char[][] {};
		char[] c = in.toCharArray();
		for (int i = 0; i < in.length(); i++) {
			for (int j = 0; j < dup.length; j++) {
				if (c[i] == dup[j][0]) {
					c[i] = dup[j][1];
					break;
				} else if (c[i] == dup[j][1]) {
					c[i] = dup[j][0];
					break;
				}
			}
		}
		return String.copyValueOf(c);
	}

	/**
	 * Converts a date into a compact format: year, month and day following each
	 * other in that order, month and day padded to two digits.
	 * 
	 * @param date
	 *            The date to convert
	 * @return String representing the <code>date</code> in the compact format.
	 */
	public static String toCompactDate(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return "" + cal.get(GregorianCalendar.YEAR) + padLeftWithZeros(cal.get(GregorianCalendar.MONTH) + 1, 2)
				+ padLeftWithZeros(cal.get(GregorianCalendar.DATE), 2);
	}

	/**
	 * Uses LEVENSHTEIN distance algorithm to determine whether two Strings are
	 * similar to the specified degree
	 * 
	 * @param s1
	 *            First String
	 * @param s2
	 *            Second String
	 * @param percentage
	 *            Degree of similarity
	 * @return Flag: True, if two strings are similar to the specified degree
	 */
	public static boolean isSimilar(String s1, String s2, int percentage) {
		if (s1 == null && s2 == null)
			return true;
		else if (s1 == null || s2 == null)
			return false;
		else {
			int maxLen = (s1.length() > s2.length() ? s1.length() : s2.length());

			/**
			 * NOTE: Because distance is expensive on CPU, we compute the distance only if
			 * the given strings are not pathologically large
			 */
			if (maxLen > 3000)
				return false;

			int distance = levenshteinDistance(s1, s2);
			if (distance > s1.length() || distance > s2.length())
				return false;

			// Percentage of similarity
			int pOfSimilarity = 100 - ((int) (distance * 100.0 / maxLen));
			return (pOfSimilarity > percentage);
		}
	}

	/**
	 * Removes a range from the specified <code>String</code>
	 * 
	 * @param in
	 *            The input String
	 * @param start
	 *            Zero-based beginning index to remove
	 * @param end
	 *            Zero-based non-inclusive index to remove
	 */
	public static String removeRange(String in, int start, int end) {
		StringBuffer sb = new StringBuffer();
		char[] cArray = in.toCharArray();
		for (int i = 0; i < cArray.length; i++) {
			if (i < start || i >= end) {
				sb.append(cArray[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Format a given date in a human readable format.
	 * 
	 * @param millis
	 *            Time in millis
	 * @return String represent the String value of the specified time
	 */
	public static String formatDateTime(long millis) {
		String dateFormatLong;
		SimpleDateFormat df;
		try {
			dateFormatLong = StringDecoder.decode("");
			df = new SimpleDateFormat(dateFormatLong);
			return df.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static int confirm(Component comp, String message, String title) {
		return JOptionPane.showConfirmDialog(comp, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	/**
	 * Returns true if the specified file is a Root
	 */
	public static boolean isRoot(File f) {
		if (f == null)
			return false;
		File rootDirs[] = File.listRoots();
		if (rootDirs == null)
			return false;
		for (int i = 0; i < rootDirs.length; i++)
			if (f.equals(rootDirs[i]))
				return true;
		return false;
	}

	/**
	 * Return the list of lines from the given file
	 */
	public static List<String> readLines(String fileName) throws IOException {
		return readLines(new File(fileName));
	}

	public static long copyFile(File f, OutputStream out, SizeListener listener) throws IOException {

		FileInputStream iStream = new FileInputStream(f);
		BufferedInputStream inStream = new BufferedInputStream(iStream);

		// while there are bytes to be read, copy them to output stream
		byte buffer[] = new byte[8192];
		int bytesRead = -1;
		long fileSizeCopied = 0;
		int count = 0;

		try {

			while ((bytesRead = inStream.read(buffer)) > 0) {
				fileSizeCopied += bytesRead;
				out.write(buffer, 0, bytesRead);

				// Stop after a read that did not fill the buffer
				if (bytesRead < 8192) {
					break;
				}
				if (count % 3000 == 0 && listener != null)
					listener.onSize(fileSizeCopied);

				count++;
			}
		} catch (IOException ioe) {
			LoggingFW.log(30000, StringDecoder.decode(""),
					new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath())
							.append(StringDecoder.decode("")).append(ioe.getMessage())
							.append(StringDecoder.decode("")).append(fileSizeCopied)
							.append(StringDecoder.decode("")).toString());
			throw ioe;

		} finally {
			inStream.close();
			iStream.close();
		}
		if (listener != null)
			listener.onSize(fileSizeCopied);
		return fileSizeCopied;
	}

	/**
	 * Encode the given string, URL style
	 * 
	 * @param s
	 *            the string to encode
	 * @return the encoded string, if successful; fails gracefully by returning the
	 *         original string
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Returns the first available file in the specified directory. When you need a
	 * file and don't care which one you get, you can use this method
	 * 
	 * @param parent
	 *            The parent folder
	 * @return First file found in <code>parent</code> file
	 */
	public static File findFirstFile(File parent) {
		if (parent.isFile()) {
			return parent;
		}

		File ret = null;
		if (parent.exists() && parent.isDirectory()) {
			File files[] = parent.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					ret = files[i];
					break;
				}
				if (files[i].isDirectory()) {
					File f = findFirstFile(files[i]);
					if (f != null) {
						ret = f;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Count the number of occurrences of a character
	 */
	public static int countChar(String s, char c) {
		if (s != null && !s.isEmpty()) {
			int count = 0;
			for (char cc : s.toCharArray()) {
				if (cc == c)
					count++;
			}
			return count;
		}
		return 0;
	}

	/**
	 * Read line from the console (STDIN)
	 * 
	 * @return the line read; in the event of error reading from STDIN, this method
	 *         returns null
	 */
	public static String readConsoleLine() {
		String response = null;
		/** Read user input */
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			response = in.readLine();
			if (response == EMPTY)
				response = EMPTY;
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return response;
	}

	/**
	 * Shift the character range '1' to 'z' up by one and reverse the String
	 * 
	 * @param in
	 *            The String to encode
	 */
	public static String shiftForward(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i = in.length() - 1; i >= 0; i--) {
			// 'Ð' is mapped onto '1'
			if (in.charAt(i) == 'Ð')
				sb.append('1');
			else if (in.charAt(i) >= '0' && in.charAt(i) <= 'z' && in.charAt(i) != '0')
				sb.append((char) (in.charAt(i) + 1));
			else
				sb.append(in.charAt(i));
		}
		return sb.toString();
	}

	/** Format the given time as a time stamp */
	public static String formatTimestamp(long millis) {
		String format = StringDecoder.decode("");
		return new SimpleDateFormat(format).format(new Date(millis));
	}

	/**
	 * Split the specified file or directory path into its elements.
	 * 
	 * @param target
	 *            File or directory path
	 * @return Array of path elements
	 */
	public static String[] splitPath(String target) {
		if (target == null)
			return null;

		// Replace \ with /
		target = target.replace('\\', '/');

		// Drop the first character if the path starts with the prefix
		if (target.startsWith(""))
			target = target.substring(1);

		return target.split(Matcher.quoteReplacement(""));
	}

	/**
	 * Shift the character range '2' to 'z' down by one and reverse the String
	 * 
	 * @param in
	 *            The String to decode
	 */
	public static String shiftBackward(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i = in.length() - 1; i >= 0; i--) {
			// '1' is mapped onto 'Ð'
			if (in.charAt(i) == '1')
				sb.append('Ð');
			else if (in.charAt(i) >= '0' && in.charAt(i) <= 'z' && in.charAt(i) != '0')
				sb.append((char) (in.charAt(i) - 1));
			else
				sb.append(in.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Describe the duration.
	 * 
	 * @param duration
	 *            The duration in milliseconds
	 */
	public static String describeDuration(long duration) {
		int hr = (int) (duration / HOUR_MILLIS);
		int min = (int) ((duration - (hr * HOUR_MILLIS)) / 60000L);

		// For anything over 24 hours, describe the duration in days
		if (hr > 24) {
			long days = hr / 24;
			if (days == 1) {
				return StringDecoder.decode("");
			} else {
				return days + StringDecoder.decode("");
			}
		} else if (hr > 1) {
			return hr + StringDecoder.decode("");
		} else if (hr == 1) {
			return StringDecoder.decode("");
		} else if (min > 1) {
			return min + StringDecoder.decode("");
		} else if (min == 1) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * Format a date stamp in a human readable format, without the time.
	 * 
	 * @param millis
	 *            Time to format in millis
	 */
	public static String formatShortDate(long millis) {
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Copy all the bytes from the specified input stream to the output stream
	 * 
	 * @param in
	 *            The input stream
	 * @param out
	 *            The output stream
	 * @return Total number of bytes copied
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return copyStream(in, out, null);
	}

	/**
	 * Copy one directory to another
	 * 
	 * @param source
	 *            The source directory to copy contents from
	 * @param target
	 *            The target directory to copy contents to
	 */
	public static int copyTree(File source, File target, FileFilter filter, boolean overwrite) throws IOException {
		return copyDirectory(source, target, filter, overwrite, -1, false);
	}

	/**
	 * Find the substring within the specified string and return the string with
	 * its first occurrence removed
	 * 
	 * @param in
	 *            The string to search in
	 * @param substr
	 *            The substring to look for
	 * @param matchCase
	 *            Flag: Whether to respect case while searching
	 * @return the string without the substring, or null if it was not found
	 */
	public static String findSubstring(String in, String substr, boolean matchCase) {
		if (in == null || substr == null || substr.trim().isEmpty()) {
			return null;
		}

		int index = -1;
		if (!matchCase)
			index = in.toLowerCase().indexOf(substr.toLowerCase());
		else
			index = in.indexOf(substr);

		return (index == -1) ? null : removeRange(in, index, index + substr.length());
	}

	/**
	 * Encode a string, URL style
	 * 
	 * @param s
	 *            the string to encode
	 * @param charset
	 *            the character set to use for encoding. This should be the
	 *            character set for the original documents
	 * @return the encoded string in case of success; fails gracefully by returning
	 *         the original string
	 */
	public static String encodeUrlComponent(String s, String charset) {
		if (s == null)
			return EMPTY;
		String as = encodeEntities(s, false);
		if (charset != null) {
			try {
				return URLEncoder.encode(as, charset);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, EMPTY, e.getMessage());
			}
		}
		return as;
	}

	/**
	 * Format a date stamp in a human readable format, without the time.
	 * 
	 * @param millis
	 *            Time to format in millis
	 */
	public static String formatDateStamp(long millis) {
		String dateFormateShort;
		SimpleDateFormat df;
		try {
			dateFormateShort = StringDecoder.decode("");
			df = new SimpleDateFormat(dateFormateShort);
			return df.format(new Date(millis));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Convert the binary representation as byte converted to Hex
	 * 
	 * @param in
	 *            The binary input
	 * @return the Hex string
	 */
	public static String toHex(byte[] in) {
		if (in == null || in.length == 0)
			return EMPTY;

		StringBuffer hex = new StringBuffer(in.length * 2);
		for (int i = 0; i < in.length; i++) {
			String h = Integer.toHexString(in[i] & 0xFF);
			if (h.length() == 1)
				hex.append("").append(h);
			else
				hex.append(h);
		}
		return hex.toString();
	}

	/**
	 * Prompt user to select one or more files or directories
	 * 
	 * @param component
	 *            reference to the parent component
	 * @param path
	 *            The initial folder (or directory) to start from
	 * @param extensions
	 *            Each entry holds the extension of the files to select from and
	 *            its description.
	 * @param option
	 *            Option for selection: 1 files, 2 directories, 3 both
	 * @return the selected files, or null if the dialog was not approved
	 */
	public static File[] chooseFiles(Component component, String path, String extensions[], int option) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setDialogTitle(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		String[] extention;
		switch (option) {
		case 1:
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			extention = extensions;
			break;
		case 2:
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			extention = extensions;
			break;
		case 3:
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			// falls through
		default:
			extention = extensions;
			break;
		}
		if (extention != null)
			for (int i = 0; i < extensions.length; i++) {
				final StringTokenizer buffer0 = new StringTokenizer(extensions[i], "");
				final String ext = buffer0.nextToken();
				final String description = buffer0.nextToken();
				javax.swing.filechooser.FileFilter fileFilter = new javax.swing.filechooser.FileFilter() {
					private String extension = ext;
					private String description0 = description;

					@Override
					public boolean accept(File f) {
						if (f.isDirectory())
							return true;
						if (f.getName().endsWith(extension))
							return true;
						else
							return false;
					}

					@Override
					public String getDescription() {
						return description0;
					}
				};
				chooser.setFileFilter(fileFilter);
			}

		// Without a path, start from the last directory or a default one
		if (path == null || path.trim().length() == 0) {
			if (lastDirectory != null)
				path = lastDirectory;
			else
				path = System.getProperty(StringDecoder.decode(""));
		}

		if (path != null && path.trim().length() > 0)
			// else assume current directory
			chooser.setCurrentDirectory(new File(path));

		chooser.setMultiSelectionEnabled(true);
		boolean selection = (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION);

		if (selection == true) {

			lastDirectory = chooser.getSelectedFile().getPath();
			return chooser.getSelectedFiles();

		}
		return null;

	}

	public static void writeLines(List<String> lines, File file) throws IOException {
		if (file == null)
			return;

		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "");
		String lineBreak = LINE_BREAK;

		Iterator it;
		for (it = lines.iterator(); it.hasNext();) {
			String s = (String) it.next();
			osw.write(s);
			osw.write(lineBreak);
		}
		osw.close();
		fos.close();
	}

	/**
	 * Recursively list all the files found in the given folder and sub-folders
	 * 
	 * @param folder
	 *            The folder to start the list with.
	 * @param il
	 *            List of file name(s). If null, a list with an initial size of
	 *            1,000 is created.
	 * @return List of files, including the given folder itself
	 */
	public static Collection<String> listFilesRecursive(File folder, Collection<String> il) {
		if (il == null)
			il = new ArrayList<String>(1000);

		if (folder.isFile()) {
			il.add(folder.getPath());
			return il;
		}

		/** Add the parent */
		il.add(folder.getPath());
		File files[] = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File subfolder = files[i];
				listFilesRecursive(subfolder, il);
			}
			return il;
		} else {
			return il;
		}
	}

	/**
	 * Escape HTML characters for presentation.
	 */
	public static String escapeHtml(String source) {

		StringBuilder sb = new StringBuilder();
		boolean lastWhiteSpace = false;

		for (char c : source.toCharArray()) {
			/** Avoid unnecessary white spaces */
			if (c == ' ') {
				if (lastWhiteSpace) {
					sb.append(StringDecoder.decode(""));
					/** Alternate between a plain space and its replacement */
					lastWhiteSpace = false;
					continue;
				}
				lastWhiteSpace = true;
			} else {
				lastWhiteSpace = false;
			}
			switch (c) {
			case '&':
				sb.append(StringDecoder.decode(""));
				break;
			case '<':
				sb.append(StringDecoder.decode(""));
				break;
			case '>':
				sb.append(StringDecoder.decode(""));
				break;
			case '\n':
				sb.append(StringDecoder.decode(""));
				break;
			case '\t':
				sb.append(StringDecoder.decode(""));
				break;
			case '"':
				sb.append(StringDecoder.decode(""));
				break;
			default:
				sb.append(c);
				break;
			}
		}

		// Apply a final pattern replacement to the escaped text
		String escaped = sb.toString();
		String regex = StringDecoder.decode("");
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(escaped);
		escaped = matcher.replaceAll(StringDecoder.decode(""));

		return escaped;

	}
}

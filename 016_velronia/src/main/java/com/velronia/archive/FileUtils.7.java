package com.velronia.archive;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;
import com.velronia.archive.error.AppException;
import unnamed.ConstantStrings;

// Static helpers for files, text, dates, dialogs and strings.
public class FileUtils {

	public static final int lLength = FileUtils.LINE_SEPARATOR.length();
	public static final String EMPTY = "";
	public static final long ONE_DAY = 86400000L;
	public static int counter;
	public static final long ONE_KB = 1024L;
	public static final String BLANK = "";
	private static final String NO_TEXT = "";
	public static final long ONE_MINUTE = 60000L;
	public static final long ONE_MB = 1048576L;
	public static final long ONE_GB = 1073741824L;
	public static final String DEFAULT_TEXT = "";
	public static final int ONE = 1;
	private static final int NOT_FOUND = -1;

	public static File findFirstFile(File aStartDir) {
		if (aStartDir.isFile()) {
			return aStartDir;
		}

		File[] files = null;

		if (aStartDir.exists() && aStartDir.isDirectory())
			files = aStartDir.listFiles();
		else
			return null;

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile())
				return files[i];
			else if (files[i].isDirectory()) {
				File toReturn = FileUtils.findFirstFile(files[i]);
				if (toReturn != null)
					return toReturn;
			}
		}
		return null;
	}

	public static String getSystemValue() {
		return System.getProperty(ConstantStrings.decode(""), "");
	}

	public static String formatLocalDateTime(long timeUTC) {
		timeUTC += (long) TimeZone.getDefault().getRawOffset();
		SimpleDateFormat format = new SimpleDateFormat(
				ConstantStrings.decode(""));
		String res = format.format(new Date(timeUTC));
		return res + ConstantStrings.decode("");
	}

	public static int getDirectoryDepth(File src, File dst) {
		if (src.getParentFile() == null) {
			return -1;
		}

		if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
			return 0;
		}

		if (src.getParentFile().getAbsolutePath()
				.equals(dst.getAbsolutePath())) {
			if (src.isFile())
				return 0;
			else
				return 0 + 1;
		}
		if (src.isFile()) {
			src = src.getParentFile();
		}
		int toReturn = FileUtils.getDirectoryDepth(src.getParentFile(), dst);
		if (toReturn == -1)
			return -1;
		else
			return toReturn + 1;
	}

	public static boolean isSameHost(String h1, String h2) {
		try {
			return InetAddress.getByName(h1).equals(InetAddress.getByName(h2));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static int findFreePort(int aBasePort) {
		int _basePort = aBasePort;
		while (_basePort < Integer.MAX_VALUE) {
			if (FileUtils.isPrime(_basePort))
				return _basePort;
			else
				_basePort++;
		}

		return 3;
	}

	public static String promptLine(String aPromptMessage, String aDefault) {
		String toReturn = null;

		if (aDefault.length() > 0)
			System.out.print(aPromptMessage + ConstantStrings.decode("")
					+ aDefault + ConstantStrings.decode(""));
		else
			System.out.print(aPromptMessage + ConstantStrings.decode(""));

		toReturn = FileUtils.readConsoleLine().trim();
		if (toReturn.length() == 0)
			toReturn = aDefault;

		return toReturn;
	}

	public static String transformString(String aString) {
		byte[] bytes = reverseBytes(aString.getBytes());
		return new String(bytes);
	}

	public static String htmlToText2(String aHtml) throws AppException {
		JEditorPane ep = new JEditorPane();
		ep.setEditorKit(new HTMLEditorKit());
		ep.setText(aHtml);
		try {
			System.out.println(ConstantStrings.decode("")
					+ ep.getDocument().getLength());
			return ep.getDocument().getText(0, ep.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new AppException(ConstantStrings.decode(""), e);
		}
	}

	/**
	 * Reads all the lines from an input.
	 * 
	 * 
	 * @return String filled with each line separated by a (\n)
	 * 
	 */
	public static String readAllLines(Reader aReader) {
		String tmpString = null;
		BufferedReader bufReader = new BufferedReader(aReader);
		StringBuffer buf = new StringBuffer();

		try {
			tmpString = bufReader.readLine();

			while (tmpString != null) {
				buf.append(tmpString);
				buf.append("\n");
				tmpString = bufReader.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return buf.toString();
	}

	/**
	 * Checks if the property flag is set
	 * 
	 * @return boolean
	 */
	public static boolean hasPropertyFlag() {
		String flagToUse = System
				.getProperty(ConstantStrings.decode(""));
		if (flagToUse == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Converts the array of bytes into its ASCII lower case equivalent i.e.
	 * upper case English alphabets are replaced with their corresponding lower
	 * case equivalent. Other characters are unchanged.
	 */
	public static byte[] toLowerCaseAscii(byte[] aByteArray) {
		if (aByteArray == null) {
			return null;
		}

		byte[] toReturn = new byte[aByteArray.length];
		for (int i = 0; i < toReturn.length; i++) {
			byte b = aByteArray[i];
			if (b >= 65 && b <= 90)
				// The byte at this location is an upper case ASCII character
				// a - z = 97 - 122
				// A - Z = 65 - 90
				toReturn[i] = (byte) (b + 32);
			else
				toReturn[i] = b;
		}

		return toReturn;
	}

	/**
	 * Returns the directory the given number of levels above the start
	 * directory (or above the file's directory if a file is given), or null if
	 * there are not enough parents.
	 * 
	 * @param aStart
	 * @param aLevels
	 * @return File
	 */
	public static File getAncestorDirectory(File aStart, int aLevels) {
		if (aStart.isFile()) {
			aStart = aStart.getParentFile();
		}

		for (int i = 0; i < aLevels; i++) {
			aStart = aStart.getParentFile();
			if (aStart == null)
				return null;
		}
		return aStart;
	}

	public static String formatDate(long aTime) {
		try {
			return new SimpleDateFormat(ConstantStrings.decode(""))
					.format(new Date(aTime));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Searches the pattern in the data, starting at the given offset, and
	 * returns the index of the first occurrence or -1 if the pattern was not
	 * found.
	 */
	public static int indexOfBytes(byte[] aData, byte[] aPattern, int aBeginAt) {
		int[] failure = FileUtils.buildFailureTable(aPattern);

		// find first occurrence of the pattern in the text
		int j = 0;
		for (int i = aBeginAt; i < aData.length; i++) {
			while (j > 0 && aPattern[j] != aData[i]) {
				j = failure[j - 1];
			}

			if (aPattern[j] == aData[i]) {
				j++;
			}

			if (j == aPattern.length) {
				return i - aPattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Prompts the user to enter a password.
	 * 
	 * @param aParentFrame
	 * @param message
	 * @param title
	 * @return String
	 */
	public static String promptPassword(Component aParentFrame, String message,
			String title) {
		final JPasswordField passwordField = new JPasswordField();
		JLabel label = new JLabel(message);
		Object[] objs = { label, passwordField };
		int result = 0;

		// Create the JOptionPane manually so that the password field can get
		// the focus once the dialog is shown.
		final JOptionPane pane = new JOptionPane(objs, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);

		final JDialog dialog = pane.createDialog(aParentFrame, title);

		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						passwordField.requestFocusInWindow();
					}
				});
			}
		});

		dialog.setVisible(true);
		// The value is null when the dialog is closed from its window frame
		Object value = pane.getValue();
		result = value instanceof Integer ? (Integer) value : JOptionPane.CLOSED_OPTION;
		dialog.dispose();

		if (result == JOptionPane.OK_OPTION) {
			char[] p = passwordField.getPassword();
			
			final String password = new String (p);
			return password;
		} else
			return null;
	}

	/**
	 * Returns the time in milliseconds for the current day at midnight
	 * (00:00:00) local time.
	 * 
	 * @return long
	 */
	public static long todayMillis() {
		GregorianCalendar toReturn = new GregorianCalendar();
		toReturn.set(GregorianCalendar.HOUR_OF_DAY, 0);
		toReturn.set(GregorianCalendar.MINUTE, 0);
		toReturn.set(GregorianCalendar.SECOND, 0);
		toReturn.set(GregorianCalendar.MILLISECOND, 0);
		return toReturn.getTimeInMillis();
	}

	/**
	 * Finds the first file found that matching the search criteria
	 * 
	 * @param startDir
	 * @param aFileName
	 * @param aUseRegularExpression
	 * @return File
	 */
	public static File findFileByName(File startDir, String aFileName,
			boolean aUseRegularExpression) {
		File[] files = null;

		if ((files = startDir.listFiles()) == null)
			return null;

		for (File file : files) {
			if (file.isFile()) {
				if (aUseRegularExpression) {
					if (file.getName().matches(aFileName)) {
						return file;
					}
				} else {
					if (file.getName().equalsIgnoreCase(aFileName)) {
						return file;
					}
				}
			}
			if (file.isDirectory()) {
				File result = findFileByName(file, aFileName,
						aUseRegularExpression);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a single string by joining each element of the set. The
	 * separation is based on the second argument sent to the method
	 * 
	 * @param aSet
	 * @param aSeparator
	 * @return String
	 */
	public static String joinSet(Set<?> aSet, String aSeparator) {
		StringBuffer toReturn = new StringBuffer();
		boolean isFirst = true;
		for (Iterator<?> iterator = aSet.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if (!isFirst) {
				toReturn.append(aSeparator);
			}
			toReturn.append(object.toString());
			isFirst = false;
		}

		return toReturn.toString();
	}

	/**
	 * Returns a byte array of the file.
	 * 
	 * @param aFile
	 * @return byte[]
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static byte[] readFileBytes(File aFile) throws IOException, FileNotFoundException {
		int toReead = (int) (aFile.length());
		byte[] toReturn = new byte[toReead];

		FileInputStream fin = new FileInputStream(aFile);
		BufferedInputStream bis = new BufferedInputStream(fin);
		int didRead = bis.read(toReturn, 0, toReead);
		fin.close();

		if (didRead != toReead) {
			throw new IOException(ConstantStrings.decode(""));
		}
		return toReturn;
	}

	private static String cachedValue;

	/**
	 * Shows an open dialog that allows selecting multiple files and returns the
	 * selected files, or null if the dialog was cancelled.
	 */
	public static File[] chooseFiles(java.awt.Component aParent, String aCurrentDirectory,
			String[] aFileTypes, int aDialogType) {
		String currentLocation = aCurrentDirectory;
		final JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);

		String dialogTitle = System.getProperty(
				ConstantStrings.decode(""),
				ConstantStrings.decode(""));
		
		// Set the dialog title.
		fc.setDialogTitle(dialogTitle);

		switch (aDialogType) {
		case 1:
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			break;
		case 2:
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			break;
		case 3:
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		default:
			break;
		}

		if (aFileTypes != null) {
			for (int j = 0; j < aFileTypes.length; j++) {
				StringTokenizer st = new StringTokenizer(aFileTypes[j],
						ConstantStrings.decode(""));
				final String ext = st.nextToken();
				final String desc = st.nextToken();
				fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
					private String extension;
					private String description;
					{
						extension = ext;
						description = desc;
					}

					@Override
					public String getDescription() {
						return description;
					}

					@Override
					public boolean accept(File file) {
						if (file.isDirectory()) {
							return true;
						}
						if (file.getName().endsWith(extension))
							return true;
						else
							return false;
					}
				});
			}
		}
		if (currentLocation == null || currentLocation.trim().length() == 0) {
			if (cachedValue != null) {
				currentLocation = cachedValue;
			} else {
				currentLocation = System.getProperty(ConstantStrings.decode(""));
			}
		}
		
		// Use the directory if one is available
		if (currentLocation != null && currentLocation.trim().length() > 0) {
			File invalidDepth = new File(currentLocation);
			// Set current directory
			fc.setCurrentDirectory(invalidDepth);
		}

		fc.setMultiSelectionEnabled(true);

		// Remember the location of the selection when the user approves it
		int returnVal = fc.showOpenDialog(aParent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = (File) fc.getSelectedFile();
			cachedValue = selectedFile.getPath();
			return fc.getSelectedFiles();
		} else
			return null;
	}

	/**
	 * Adds the path of the given file and, for a directory, the paths of
	 * everything below it to the collection. A new collection is created when
	 * none is given.
	 * 
	 * @param aFile
	 * @param aPaths
	 * @return Collection
	 */
	public static Collection<String> collectPaths(File aFile, Collection<String> aPaths) {
		if (aPaths == null) {
			aPaths = new ArrayList<>(1000);
		}

		if (aFile.isFile()) {
			aPaths.add(aFile.getPath());
			return aPaths;
		}

		aPaths.add(aFile.getPath());
		File[] files = aFile.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				collectPaths(files[i], aPaths);
			}
		}
		return aPaths;
	}

	/**
	 * Returns the name for the day of the week of the given time.
	 * 
	 * @param aTime
	 * @return String
	 */
	public static String getDayOfWeekName(long aTime) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTimeInMillis(aTime);
		int day = gcal.get(GregorianCalendar.DAY_OF_WEEK);

		if (day == GregorianCalendar.SUNDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.MONDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.TUESDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.WEDNESDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.THURSDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.FRIDAY)
			return ConstantStrings.decode("");
		else if (day == GregorianCalendar.SATURDAY)
			return ConstantStrings.decode("");

		return "";
	}

	/**
	 * Appends the text to the file.
	 * 
	 * @param aFile
	 * @param aText
	 * @return true if the text was written
	 */
	public static boolean appendToFile(File aFile, String aText) {
		try {
			FileWriter fw = new FileWriter(aFile, true);
			PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(aText);
			pw.flush();
			pw.close();
			fw.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage());
			return false;
		}
	}

	/**
	 * Checks whether the class with the given name can be loaded.
	 * 
	 * @param aClassName
	 * @return boolean
	 */
	public static boolean isClassAvailable(String aClassName) {
		if (aClassName != null && !aClassName.isEmpty()) {
			try {
				Class.forName(aClassName);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			} catch (Throwable e) {
				LoggingFW.log(40000, "", new StringBuilder(
						ConstantStrings.decode("")).append(e.getClass().getName())
						.append(ConstantStrings.decode("")).append(aClassName)
						.append(ConstantStrings.decode("")).toString());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Coverts a string to a long number
	 * 
	 * @param aNumber
	 * @param aDefault
	 */
	public static long parseLongOr(String aNumber, int aDefault) {
		long toReturn = aDefault;
		if (aNumber != null && !aNumber.isEmpty()) {
			try {
				toReturn = Long.parseLong(aNumber);
			} catch (NumberFormatException e) {
				toReturn = aDefault;
			}
		} else {
			toReturn = aDefault;
		}

		return toReturn;
	}

	/**
	 * Decodes the encoded text
	 * 
	 * @param toDecode
	 * @return String
	 */
	public static String decodeText(String toDecode) {
		if (toDecode == null) {
			return null;
		}
		
		final byte[] bytes = FileUtils.decodeUrlSafeBase64( toDecode.toCharArray() );
		
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String trimEnds(String aValue, int aLength) {
		return FileUtils.swapPairedChars( aValue.substring(aLength, aValue.length() - aLength) );
	}

	/**
	 * Wrapper for TextCodec.transform
	 * 
	 * @param aValue
	 * @return String
	 */
	public static String transformText(String aValue) throws AppException {
		return TextCodec.transform(aValue);
	}

	public static String stripTrailingPart(String aValue) {
		return FileUtils.stripPart(aValue, ConstantStrings.decode(""));
	}

	/**
	 * Removes the specified characters identified by from inclusive and to
	 * exclusive
	 * 
	 */
	public static String removeRange(String aValue, int aFrom, int aTo) {
		StringBuffer buf = new StringBuffer();
		char[] chars = aValue.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (i < aFrom || i >= aTo) {
				buf.append(chars[i]);
			} else {
				// Do nothing
			}
		}

		return buf.toString();
	}

	/**
	 * Determines if the given string matches the expected pattern
	 * 
	 * @param aValue
	 * @return boolean
	 */
	public static boolean matchesPattern(String aValue) {
		if (aValue == null) {
			return false;
		}

		return aValue.matches(ConstantStrings.decode(""));
	}

	/**
	 * Returns the file extension (including the '.').
	 * 
	 * @param aFileName
	 * @param aSetInLowerCase
	 * @return String
	 */
	public static String getFileExtension(String aFileName,
			boolean aSetInLowerCase) {
		String toReturn = null;

		if (aFileName == null) {
			return "";
		}

		int lastPeriod = aFileName.lastIndexOf('.');

		// There are no extension in the source file
		if (lastPeriod == -1) {
			return "";
		}

		toReturn = aFileName.substring(lastPeriod);
		if (aSetInLowerCase) {
			return toReturn.toLowerCase();
		} else {
			return toReturn;
		}
	}

	public static int randomInRange(int aStartValue, int aEndValue) {
		int startValue, endValue;

		if (aStartValue <= aEndValue) {
			startValue = aStartValue;
			endValue = aEndValue;
		}

		else {
			startValue = aEndValue;
			endValue = aStartValue;
		}

		return (int) (Math.random() * (endValue - startValue + 1)) + startValue;
	}

	/**
	 * Returns the stack trace of the Throwable object in String form
	 * 
	 * @param aThrowable
	 * @return String
	 */
	public static String stackTraceToString(Throwable aThrowable) {
		java.io.StringWriter sw = new java.io.StringWriter();
		java.io.PrintWriter pw = new java.io.PrintWriter(sw);
		aThrowable.printStackTrace(pw);
		String toReturn = sw.toString();
		pw.close();
		return toReturn;
	}

	/**
	 * Generates the real size of the disk given the input
	 * 
	 * @param aSent
	 * @return the size in bytes
	 */
	public static long parseSizeToBytes(String aSent) {
		try {
			if (aSent == null || aSent.length() == 0) {
				return -1;
			}
			
			long toReturn = 0;

			toReturn = FileUtils.parseLeadingLong(aSent);

			if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// mabye this is Kilo
				return toReturn * 1024;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Mega
				return toReturn * 1048576;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Giga
				return toReturn * 1073741824;
			} else if (aSent.toLowerCase().indexOf(ConstantStrings.decode("")) > 0) {
				// maybe this is Tera
				return toReturn * 1099511627776l;
			} else {
				return toReturn;
			}
		} catch (AppException ex) {
			LoggingFW.log(40000, ConstantStrings.decode(""), new StringBuilder(ConstantStrings.decode("")).append(aSent).toString());
		}
		return -1;
	}

	/**
	 * Extract data identified by the aStartChar and aEndChar. If aTrim is set
	 * to true then the content is trimmed, otherwise the content is not
	 * modified
	 * 
	 * 
	 * @param aValue
	 * @param aStartChar
	 * @param aEndChar
	 * @param aTrim
	 * @return String
	 */
	public static String extractDelimited(String aValue, char aStartChar,
			char aEndChar, boolean aTrim) {
		StringBuffer buf = new StringBuffer();
		char[] chars = aValue.toCharArray();
		boolean hasStarted = false;
		final boolean TRIM_AFTER_EXTRACTING = aTrim;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == aStartChar) {
				if (aEndChar == aStartChar) {
					if (hasStarted)
						return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
								.toString();
				}
				if (!hasStarted) {
					hasStarted = true;
					buf = new StringBuffer();
				}
			} else if (chars[i] == aEndChar) {
				if (hasStarted) {
					return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
							.toString();
				}
			} else {
				buf.append(chars[i]);
			}
		}

		return TRIM_AFTER_EXTRACTING ? buf.toString().trim() : buf
				.toString();
	}

	/**
	 * Applies a series of replacements to the text
	 * 
	 * @param aToFix
	 * @return String
	 */
	public static String normalizeText(String aToFix) {
		if (aToFix == null || aToFix.length() == 0) {
			return aToFix;
		}

		String toReturn = null;
		toReturn = aToFix.replaceAll(ConstantStrings.decode(""), ConstantStrings.decode("")).replaceAll(
				ConstantStrings.decode(""), ConstantStrings.decode("")).replaceAll(
				ConstantStrings.decode(""), ConstantStrings.decode(""));
		toReturn = toReturn.replaceAll("", ConstantStrings.decode(""));
		return toReturn;
	}

	/**
	 * Builds one line per year for the current year and the following 14
	 * years, marking the line of the selected year.
	 * 
	 * @param aSelectedItem
	 * @return String
	 */
	public static String buildYearOptions(String aSelectedItem) {
		StringBuffer toReturn = new StringBuffer();
		List<String> allValues = new ArrayList<String>();
		GregorianCalendar gcal = new GregorianCalendar();
		int year = gcal.get(GregorianCalendar.YEAR);
		for (int i = 0; i < 15; i++) {
			allValues.add(year++ + ""); //$NON-NLS-1$
		}

		String value;
		int slashIndex;

		if (aSelectedItem == null) {
			aSelectedItem = ConstantStrings.decode("");
		}

		value = aSelectedItem;
		slashIndex = aSelectedItem.indexOf('/');

		if (slashIndex == -1) {
			slashIndex = aSelectedItem.indexOf('\\');
		}

		if (slashIndex >= 0) {
			value = aSelectedItem.substring(slashIndex + 1);
		}

		String flag = ""; //$NON-NLS-1$
		for (Iterator<String> iterator = allValues.iterator(); iterator.hasNext();) {
			String item = iterator.next();
			flag = ""; //$NON-NLS-1$
			if (item.equalsIgnoreCase(value)) {
				flag = ConstantStrings.decode(""); //$NON-NLS-1$
			}
			toReturn.append(ConstantStrings.decode("")).append(
					item).append(
					"").append(flag).append(
					ConstantStrings.decode("")).append(
					item).append(
					ConstantStrings.decode("")).append(
					"\r\n"); //$NON-NLS-1$
		}

		return toReturn.toString();
	}

	/***
	 * Returns the string representation of the Object Array with the separator
	 * positioned in between the elements. This method should only be used of
	 * the toString() method returns a value for each object in the array.
	 * 
	 * @param aObjectList
	 * @param aSeparator
	 * @return String
	 * 
	 */
	public static String joinNonNull(Object[] aObjectList, String aSeparator) {
		StringBuffer buf = new StringBuffer(1024);
		if (aObjectList == null) {
			return "";
		}

		boolean firstElement = true;
		for (int i = 0; i < aObjectList.length; i++) {
			if (aObjectList[i] != null) {
				if (!firstElement) {
					buf.append(aSeparator);
				} else {
					// No need to do anything
				}

				firstElement = false;
				buf.append(aObjectList[i].toString());

			}
		}

		return buf.toString();
	}

	/**
	 * Returns the value of monthStartMillis for the given number with false as
	 * its second argument.
	 * 
	 * @param aDay
	 * @return long
	 */
	public static long daysToMillis(int aDay) {
		return FileUtils.monthStartMillis(aDay, false);
	}

	/**
	 * Returns the difference between the current time and the parameter value.
	 * 
	 * @param aDate
	 * @return long
	 */
	public static long elapsedSince(Date aDate) throws IllegalArgumentException {
		return FileUtils.millisBetween((new Date(System.currentTimeMillis())), aDate);
	}

	/**
	 * Returns a substring of the string, beginning after the next occurrence of
	 * the first parameter char. If there is no occurrence of that char then the
	 * string is returned as is. If the parameter string is null then null is
	 * returned.
	 * 
	 * @param aBeforeChar
	 *            the character which starts the returned substring.
	 * @param aString
	 *            the string to take the return value from
	 * @return returns a substring of the string, beginning after the next
	 *         occurrence of the first parameter char. If there is no occurrence
	 *         of that char then the string is returned as is. If the parameter
	 *         string is null then null is returned.
	 */
	public static String substringAfterChar(char aBeforeChar, String aString) {
		if (aString == null) {
			return null;
		}
		int index = aString.indexOf(aBeforeChar);
		if (index == -1) {
			return aString;
		}
		return aString.substring(index + 1);
	}

	public static String joinInts( int[] aObjectList, String aSeparator) {
		StringBuffer buf = new StringBuffer(1024);
		if (aObjectList == null) {
			return "";
		}

		boolean firstElement = true;
		for (int i = 0; i < aObjectList.length; i++) {
			if (!firstElement) {
				buf.append(aSeparator);
			} else {
				// No need to do anything
			}

			firstElement = false;
			buf.append( aObjectList[i] );
		}

		return buf.toString();
	}
}
